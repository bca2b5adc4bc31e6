/*
 * Swaps the plugin's Bluetooth connection: the old one is closed first, then a socket to
 * macAddress is opened, and on success the socket and its output stream are stored on the plugin
 * for later writes. Every outcome answers the result exactly once, posted through the plugin's
 * main handler.
 */
package connection;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import bluetooth.BluetoothPrinterPlugin;
import common.MethodResult;

/**
 * Runs on the plugin's executor: replaces the current connection with a new one to macAddress and
 * replies on the main thread.
 */
public final class ConnectTask implements Runnable {
    public final String macAddress;
    public final BluetoothPrinterPlugin plugin;
    public final MethodResult result;
    public final int kind;

    public ConnectTask(String macAddress, BluetoothPrinterPlugin plugin, MethodResult result, int kind) {
        this.macAddress = macAddress;
        this.plugin = plugin;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        plugin.closeConnection();
        BluetoothSocket socket = plugin.openSocket(macAddress);
        if (socket != null) {
            // Stored before the stream is fetched, so it is already on the plugin when the catch
            // calls closeConnection.
            plugin.socket = socket;
            try {
                plugin.outputStream = socket.getOutputStream();
                plugin.mainHandler.post(() -> result.success(true));
                // Returns so that the failure reply below is not also sent.
                return;
            } catch (IOException e) {
                plugin.closeConnection();
            }
        }
        // Reached when openSocket gave null or the stream could not be obtained; both cases reply
        // CONNECTION_FAILED, with the address in the message.
        plugin.mainHandler.post(() -> result.error("CONNECTION_FAILED", "No se pudo conectar con la impresora " + macAddress, null));
    }
}
