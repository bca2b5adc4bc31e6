/*
 * Relays Bluetooth discovery broadcasts to the app. Each found device becomes an onDeviceFound
 * call carrying the plugin's device info and whether it is bonded, and the end of the scan becomes
 * onDiscoveryFinished. Any other action is ignored.
 */
package receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bluetooth.BluetoothPrinterPlugin;
import common.MethodChannel;

/**
 * Registered by startDiscovery: sends each device that the scan finds, and the end of the scan, to
 * the app over the plugin's channel.
 */
public final class DiscoveryReceiver extends BroadcastReceiver {
    public final int kind;
    public final BluetoothPrinterPlugin plugin;

    public DiscoveryReceiver(int kind, BluetoothPrinterPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A found broadcast without the device extra is dropped.
            if (device != null) {
                onDeviceFound(device);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            onDiscoveryFinished();
        }
    }

    public void onDeviceFound(BluetoothDevice device) {
        // Read once into a local, so the null check and the call use the same reference; with no
        // channel the event is dropped.
        MethodChannel channel = plugin.channel;
        if (channel != null) {
            // Bonded is true only for BOND_BONDED; a device still bonding counts as false.
            channel.invokeMethod("onDeviceFound", BluetoothPrinterPlugin.deviceInfo(device, device.getBondState() == BluetoothDevice.BOND_BONDED));
        }
    }

    public void onDiscoveryFinished() {
        MethodChannel channel = plugin.channel;
        if (channel != null) {
            // The finished event carries no arguments.
            channel.invokeMethod("onDiscoveryFinished", null);
        }
    }
}
