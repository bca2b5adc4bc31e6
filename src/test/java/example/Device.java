/*
 * Static helpers that build the Robolectric device the plugin tests run on: the Bluetooth adapter
 * and devices, granted permissions, installed packages and activities with intent filters. There
 * are also helpers that wait for the printer plugin's worker and read what a socket received. All
 * state lives in the application that RuntimeEnvironment returns for the current test, so each
 * call acts on that test's device.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import bluetooth.BluetoothPrinterPlugin;

/** The device that the example and the tests set up through Robolectric's shadows. */
public final class Device {
    public static final String PRINTER_MAC = "00:11:22:33:44:55";
    /**
     * The action that installPaymentApp registers an activity for, matching the action the payment
     * test expects the plugin to launch.
     */
    public static final String INTEGRATION = "com.mercadopago.point.INTEGRATION";

    private Device() {
    }

    public static BluetoothAdapter adapter() {
        Application app = RuntimeEnvironment.getApplication();
        // Gets the adapter from the BluetoothManager system service, so the tests and the plugin
        // see the same shadowed adapter.
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth on, one paired printer, and the Bluetooth permissions granted. */
    public static BluetoothDevice pairedPrinter() {
        // Replaces any bonded set with this single printer, and grants CONNECT and SCAN but not
        // ADVERTISE; the permission tests show these two are enough for the checks to pass.
        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice printer = device(PRINTER_MAC, "Printer", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED);
        shadowOf(adapter()).setBondedDevices(Collections.singleton(printer));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return printer;
    }

    public static BluetoothDevice device(String mac, String name, int type, int bondState) {
        // The shadow setters fill in the name, type and bond state, which the plugin reads when it
        // reports the device.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** Installs the package; with an activity for the integration action when asked. */
    public static void installPaymentApp(String packageName, boolean integrationActivity) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes the package visible to package-manager lookups; the integration activity is added
        // only when asked, so tests can also cover the deep-link fallback.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        if (integrationActivity) {
            IntentFilter filter = new IntentFilter(INTEGRATION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            addActivity(packageName, "IntegrationActivity", filter);
        }
    }

    public static void addActivity(String packageName, String name, IntentFilter filter) {
        // The class name is the package plus the given name, for example
        // com.mercadopago.point.IntegrationActivity.
        ComponentName component = new ComponentName(packageName, packageName + "." + name);
        // The activity is registered first so that the filter has an activity to attach to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Lets the plugin's worker finish its tasks, then runs what they posted to the main thread. */
    public static void settle(BluetoothPrinterPlugin printer) throws Exception {
        // get() throws TimeoutException after 10 seconds, so a stuck worker fails the test instead
        // of hanging it; idling the looper then runs the replies the worker posted.
        printer.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the printer has received on the socket so far. */
    public static String received(java.io.PipedInputStream sink) throws Exception {
        // Reads only the bytes already buffered in the pipe, so it returns an empty string when
        // nothing was written and never blocks waiting for more.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "UTF-8");
    }

    public static Activity activity() {
        // setup() takes the activity through create, start and resume, so it can start activities
        // and request permissions.
        return org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    }
}
