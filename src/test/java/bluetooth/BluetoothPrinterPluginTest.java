/*
 * Tests the printer plugin by sending method-channel calls through a FlutterEngine test double
 * under Robolectric, then checking replies, error codes and messages sent back to the app. Each
 * test starts with a new engine that has the plugin attached to an activity. The helper call()
 * builds the argument map, dispatches it, and then waits on the plugin's worker and the main
 * looper so that replies posted later are in place before any assertion. RecordingDevice captures
 * every RFCOMM socket the plugin opens, so a test can read the written bytes or check that a
 * socket was closed after the plugin has let go of it.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import common.MethodCall;
import example.Device;
import plugins.FlutterEngine;
import receivers.DiscoveryReceiver;
import results.ResultCallback;

/**
 * Installs RecordingDevice as the shadow of every BluetoothDevice in this class, so all sockets
 * the plugin creates are recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinterPluginTest.RecordingDevice.class)
public class BluetoothPrinterPluginTest {
    /**
     * Must equal the channel the plugin registers; a call on any other name finds no handler and
     * comes back not implemented.
     */
    private static final String CHANNEL = "cl.parkcontrol.app/bluetooth_printer";

    /** Keeps every socket that a device creates, so a test can read what the printer received. */
    @Implements(BluetoothDevice.class)
    public static class RecordingDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric makes a separate shadow instance for each device object, and
         * all of them must add to one shared list; it outlives a single test, so attach() empties
         * it.
         */
        static final List<BluetoothSocket> sockets = new ArrayList<>();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The parent shadow builds a working socket; recording it after creation means only
            // sockets that were actually handed to the plugin are listed, in the order they were
            // opened.
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            sockets.add(socket);
            return socket;
        }
    }

    /**
     * JUnit 4 makes a new instance of the test class for each test method, so every test gets its
     * own plugin with no socket, receiver or adapter left over.
     */
    private final BluetoothPrinterPlugin plugin = new BluetoothPrinterPlugin();
    private FlutterEngine engine;
    private Activity activity;

    @Before
    public void attach() {
        // Without this, sockets from earlier tests would stay in the static list and
        // sockets.get(0) would name the wrong socket.
        RecordingDevice.sockets.clear();
        activity = Device.activity();
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.add(plugin);
        engine.attachToActivity(activity);
    }

    /**
     * keysAndValues alternates key and value, for example ("connect", "macAddress", MAC) gives
     * {macAddress=MAC}; with no pairs the plugin receives an empty map rather than null, and an
     * odd count throws on keysAndValues[i + 1].
     */
    private ResultCallback call(String method, Object... keysAndValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        ResultCallback reply = engine.call(CHANNEL, method, arguments);
        // Answers produced on the plugin's worker arrive later, so reading reply before settling
        // could find it still unanswered.
        Device.settle(plugin);
        return reply;
    }

    /**
     * Counts DiscoveryReceiver instances among all receivers registered with the application, so
     * tests can see whether discovery registration and unregistration happened.
     */
    private int discoveryReceivers() {
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof DiscoveryReceiver).count();
    }

    @Test
    public void attachFindsTheAdapterAndDetachReleasesEverything() throws Exception {
        Device.pairedPrinter();
        // The adapter is looked up during attach, before any method is called.
        assertNotNull(plugin.bluetoothAdapter);
        assertEquals(true, call("connect", "macAddress", Device.PRINTER_MAC).result);
        assertEquals(true, call("startDiscovery").result);

        engine.destroy();

        // The plugin is called without settling, and the call must reach no handler after destroy.
        assertTrue(engine.call(CHANNEL, "isBluetoothAvailable", null).notImplemented);
        assertEquals(0, discoveryReceivers());
        assertFalse(Device.adapter().isDiscovering());
        assertNull(plugin.socket);
        // The plugin's own field is already null, so the socket recorded at connect is the only
        // way to check that it was closed.
        assertFalse(RecordingDevice.sockets.get(0).isConnected());
    }

    @Test
    public void requestPermissionsWithoutActivityAnswersTheCurrentState() throws Exception {
        // Detaching first leaves no activity to ask, so the reply must report the current grant
        // state: false before pairedPrinter grants the permissions, true after.
        engine.detachFromActivity();
        assertEquals(false, call("requestPermissions").result);
        Device.pairedPrinter();
        assertEquals(true, call("requestPermissions").result);
        // No permission request was ever made on the activity, which shows the answer came only
        // from checking.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionsWhenGrantedAnswersTrueWithoutAsking() throws Exception {
        Device.pairedPrinter();
        assertEquals(true, call("requestPermissions").result);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionsAsksTheActivityAndAnswersOnceFromTheResult() throws Exception {
        ResultCallback reply = call("requestPermissions");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE}, asked);
        // The reply stays open until the permission result comes back through the activity
        // binding.
        assertFalse(reply.replied);

        int granted = PackageManager.PERMISSION_GRANTED;
        // A result with a request code the plugin did not use is reported as not handled, and the
        // pending reply stays open; only 1042 is taken.
        assertFalse(engine.activityBinding.onRequestPermissionsResult(7, asked, new int[] {granted, granted, granted}));
        assertFalse(reply.replied);
        assertTrue(engine.activityBinding.onRequestPermissionsResult(1042, asked, new int[] {granted, granted, granted}));
        assertEquals(true, reply.result);
        // A second result finds no pending reply; the stand-in's reply would throw if answered twice.
        assertTrue(engine.activityBinding.onRequestPermissionsResult(1042, asked, new int[] {granted, granted, granted}));
    }

    @Test
    public void requestPermissionsBeforeAndroid12AsksForLocationThatDiscoveryNeeds() throws Exception {
        // Sets SDK_INT to API 30 through reflection so the plugin follows its branch for versions
        // before Android 12.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        // The legacy permissions are granted here and are still listed in the request, along with
        // both location permissions; the reply stays pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        ResultCallback reply = call("requestPermissions");
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(reply.replied);
    }

    @Test
    public void anEmptyPermissionResultIsDeniedUnlessTheCheckedPermissionsAreGranted() throws Exception {
        ResultCallback denied = call("requestPermissions");
        // Empty arrays carry no grant results, so the answer falls back to checking the
        // permissions: with none granted it is false; after CONNECT and SCAN are granted
        // (ADVERTISE is not) it is true.
        engine.activityBinding.onRequestPermissionsResult(1042, new String[0], new int[0]);
        assertEquals(false, denied.result);

        ResultCallback granted = call("requestPermissions");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        engine.activityBinding.onRequestPermissionsResult(1042, new String[0], new int[0]);
        assertEquals(true, granted.result);
    }

    @Test
    public void checksAnswerThePermissionsAndTheAdapter() throws Exception {
        // Robolectric provides an adapter, so Bluetooth counts as available, but the adapter is
        // off and nothing is granted until pairedPrinter runs.
        assertEquals(false, call("checkPermissions").result);
        assertEquals(true, call("isBluetoothAvailable").result);
        assertEquals(false, call("isBluetoothEnabled").result);
        Device.pairedPrinter();
        assertEquals(true, call("checkPermissions").result);
        assertEquals(true, call("isBluetoothEnabled").result);
    }

    @Test
    public void getBondedDevicesAnswersEachDeviceAsAMap() throws Exception {
        Device.pairedPrinter();
        // A LinkedHashSet keeps insertion order, so devices.get(i) matches the i-th device added
        // below.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        int bondedState = BluetoothDevice.BOND_BONDED;
        bonded.add(Device.device("00:00:00:00:00:01", "Classic printer", BluetoothDevice.DEVICE_TYPE_CLASSIC, bondedState));
        // A null name must come back as the plugin's fallback name, and DEVICE_TYPE_LE as "BLE".
        bonded.add(Device.device("00:00:00:00:00:02", null, BluetoothDevice.DEVICE_TYPE_LE, bondedState));
        bonded.add(Device.device("00:00:00:00:00:03", "Dual", BluetoothDevice.DEVICE_TYPE_DUAL, bondedState));
        bonded.add(Device.device("00:00:00:00:00:04", "Odd", BluetoothDevice.DEVICE_TYPE_UNKNOWN, bondedState));
        shadowOf(Device.adapter()).setBondedDevices(bonded);

        List<?> devices = (List<?>) call("getBondedDevices").result;

        assertEquals(Map.of("name", "Classic printer", "macAddress", "00:00:00:00:00:01", "type", "Classic", "isBonded", true), devices.get(0));
        assertEquals(Arrays.asList("Impresora Desconocida", "BLE"), Arrays.asList(((Map<?, ?>) devices.get(1)).get("name"), ((Map<?, ?>) devices.get(1)).get("type")));
        assertEquals("Dual", ((Map<?, ?>) devices.get(2)).get("type"));
        // DEVICE_TYPE_UNKNOWN maps to a fallback type label instead of failing.
        assertEquals("Desconocido", ((Map<?, ?>) devices.get(3)).get("type"));
    }

    @Test
    public void getBondedDevicesErrors() throws Exception {
        // The errors show the check order: off gives BLUETOOTH_DISABLED, on without permissions
        // gives PERMISSION_DENIED, and a null adapter gives BLUETOOTH_NOT_AVAILABLE even though
        // Bluetooth is enabled and nothing is granted.
        assertEquals("BLUETOOTH_DISABLED", call("getBondedDevices").errorCode);
        shadowOf(Device.adapter()).setEnabled(true);
        assertEquals("PERMISSION_DENIED", call("getBondedDevices").errorCode);
        plugin.bluetoothAdapter = null;
        assertEquals("BLUETOOTH_NOT_AVAILABLE", call("getBondedDevices").errorCode);
    }

    @Test
    public void discoverySendsFoundDevicesAndTheEndToTheApp() throws Exception {
        Device.pairedPrinter();
        assertEquals(true, call("startDiscovery").result);
        assertTrue(Device.adapter().isDiscovering());
        BluetoothDevice found = Device.device("00:00:00:00:00:09", "New", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_NONE);

        // Broadcasts are delivered only when the main looper is idled, so both arrive together
        // below and in the order they were sent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        List<MethodCall> sent = engine.messenger.sentToApp;
        assertEquals("onDeviceFound", sent.get(0).method);
        // BOND_NONE is reported as isBonded false, in the same map shape that getBondedDevices
        // uses.
        assertEquals(Map.of("name", "New", "macAddress", "00:00:00:00:00:09", "type", "Classic", "isBonded", false), sent.get(0).arguments);
        assertEquals("onDiscoveryFinished", sent.get(1).method);
    }

    @Test
    public void aSecondDiscoveryReplacesTheFirstReceiverAndStopUnregistersIt() throws Exception {
        Device.pairedPrinter();
        call("startDiscovery");
        DiscoveryReceiver first = plugin.discoveryReceiver;
        call("startDiscovery");
        // A new receiver replaces the first one, and a count of one proves the first was
        // unregistered rather than left next to it.
        assertTrue(first != plugin.discoveryReceiver);
        assertEquals(1, discoveryReceivers());

        assertEquals(true, call("stopDiscovery").result);
        assertEquals(0, discoveryReceivers());
        assertFalse(Device.adapter().isDiscovering());
    }

    @Test
    public void startDiscoveryWithBluetoothOffIsAnError() throws Exception {
        // Fails before registering anything, so no receiver is left behind.
        assertEquals("BLUETOOTH_UNAVAILABLE", call("startDiscovery").errorCode);
        assertEquals(0, discoveryReceivers());
    }

    @Test
    public void connectKeepsTheSocketAndWriteBytesReachesThePrinter() throws Exception {
        Device.pairedPrinter();
        assertEquals(true, call("connect", "macAddress", Device.PRINTER_MAC).result);
        assertTrue(plugin.socket.isConnected());
        assertEquals(true, call("isConnected").result);

        assertEquals(true, call("writeBytes", "bytes", "hola".getBytes("UTF-8")).result);
        // The shadow socket's output stream feeds a piped sink, so what writeBytes sent can be
        // read back as text.
        assertEquals("hola", Device.received(shadowOf(plugin.socket).getOutputStreamSink()));

        // Kept before disconnect so the closed socket can still be checked afterwards.
        BluetoothSocket socket = plugin.socket;
        assertEquals(true, call("disconnect").result);
        assertFalse(socket.isConnected());
        assertEquals(false, call("isConnected").result);
    }

    @Test
    public void connectRefusesBadAddresses() throws Exception {
        Device.pairedPrinter();
        // Missing and blank addresses are rejected as arguments, while a non-blank malformed
        // address fails only when connecting; neither leaves a socket.
        assertEquals("INVALID_ARGUMENT", call("connect").errorCode);
        assertEquals("INVALID_ARGUMENT", call("connect", "macAddress", "  ").errorCode);
        assertEquals("CONNECTION_FAILED", call("connect", "macAddress", "not-a-mac").errorCode);
        assertNull(plugin.socket);
    }

    @Test
    public void writeBytesNeedsAConnectionAndBytes() throws Exception {
        // Both calls have no connection, yet the call without bytes gives INVALID_ARGUMENT, so the
        // arguments are checked before the connection.
        assertEquals("NOT_CONNECTED", call("writeBytes", "bytes", new byte[] {1}).errorCode);
        assertEquals("INVALID_ARGUMENT", call("writeBytes").errorCode);
    }

    @Test
    public void printBytesWritesOverItsOwnSocketAndClosesIt() throws Exception {
        Device.pairedPrinter();
        // printBytes opens, writes to and closes a socket of its own without touching
        // plugin.socket, which is why the socket is read from the recorded list.
        assertEquals(true, call("printBytes", "macAddress", Device.PRINTER_MAC, "bytes", "ticket".getBytes("UTF-8")).result);

        BluetoothSocket socket = RecordingDevice.sockets.get(0);
        assertEquals("ticket", Device.received(shadowOf(socket).getOutputStreamSink()));
        assertFalse(socket.isConnected());
        assertNull(plugin.socket);
    }

    @Test
    public void printBytesRefusesMissingArguments() throws Exception {
        // Each call lacks one of the two required arguments, and nothing else is set up, so
        // argument checking comes first.
        assertEquals("INVALID_ARGUMENT", call("printBytes", "bytes", new byte[] {1}).errorCode);
        assertEquals("INVALID_ARGUMENT", call("printBytes", "macAddress", Device.PRINTER_MAC).errorCode);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() throws Exception {
        // A method name the plugin does not handle must answer not implemented rather than an
        // error.
        assertTrue(call("feedPaper").notImplemented);
    }
}
