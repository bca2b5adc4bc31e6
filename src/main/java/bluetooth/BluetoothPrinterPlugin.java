/*
 * Bridges a Flutter method channel to Android's Bluetooth stack for classic (RFCOMM) printers:
 * onMethodCall dispatches each named call to permission checks, adapter queries, bonded-device
 * listing, active discovery, or connect and print work. The plugin keeps one shared connection in
 * the public socket and outputStream fields, which closeConnection clears and the isConnected,
 * writeBytes and disconnect calls read. Blocking connect and print work runs on a single-thread
 * executor through ConnectTask and PrintTask, and discovery results go through a
 * DiscoveryReceiver; all three are given this plugin instance. The engine must attach first,
 * because that sets the context and adapter. An activity must also be attached before permissions
 * can be requested, and the grant comes back through onRequestPermissionsResult, which answers the
 * stored pendingResult.
 */
package bluetooth;

import app.task.ActivityBinding;
import app.task.PermissionUtil;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import printing.PrintTask;

import connection.ConnectTask;

import receivers.DiscoveryReceiver;

import text.StringUtils;

import common.RequestPermissionsResultListener;
import common.MethodCall;
import common.MethodCallHandler;
import common.MethodChannel;
import common.MethodResult;

import strings.StringChecks;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tuples.Pair;

import util.IoUtils;

import collections.CollectionHelper;
import collections.EmptyCollections;
import collections.JoinHelper;
import collections.MapHelper;

import plugins.FlutterPlugin;
import plugins.FlutterPluginBinding;

import activity.ActivityAware;
import activity.ActivityPluginBinding;

/**
 * Plugin nativo para comunicación directa con impresoras Bluetooth Clásicas (SPP) en Android.
 */
public final class BluetoothPrinterPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler, RequestPermissionsResultListener {

    /**
     * Service UUID used by the first two connection attempts in openSocket; the third attempt
     * opens a channel without it.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Matched in onRequestPermissionsResult so that only this plugin's request is consumed;
     * callbacks with any other code return false and are left for other listeners.
     */
    private static final int PERMISSION_REQUEST_CODE = 1042;

    /**
     * These fields are public and mutable because ConnectTask, PrintTask and DiscoveryReceiver get
     * this instance; the socket and stream pair is the single shared connection.
     */
    public MethodChannel channel;
    public Context context;
    public Activity activity;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothSocket socket;
    public OutputStream outputStream;

    /**
     * A single thread means connect and print tasks run one at a time in submission order, so a
     * print queued after a connect starts only after that connect task ends.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Variables para el descubrimiento activo
    public DiscoveryReceiver discoveryReceiver;
    /**
     * Tracks whether discoveryReceiver is currently registered, because unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    public boolean receiverRegistered = false;

    // Referencia temporal para la respuesta de solicitud de permisos
    public MethodResult pendingResult;

    /**
     * Each close has its own try, so a failure closing the stream still lets the socket close. The
     * fields are nulled in every case, so isConnected reports false afterwards. Calling this with
     * nothing open does nothing but log.
     */
    public final void closeConnection() {
        try {
            OutputStream out = this.outputStream;
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            // Se ignoran los errores al cerrar el flujo
        }
        try {
            BluetoothSocket activeSocket = this.socket;
            if (activeSocket != null) {
                activeSocket.close();
            }
        } catch (Exception e) {
            // Se ignoran los errores al cerrar el socket
        }
        this.outputStream = null;
        this.socket = null;
        Log.d("ParkControl-BT", "Socket desconectado y recursos liberados.");
    }

    /**
     * From Android 12 (API S) Bluetooth uses the runtime permissions CONNECT and SCAN; older
     * versions use BLUETOOTH and BLUETOOTH_ADMIN. With no context, for example after detaching
     * from the engine, this reports false.
     */
    public final boolean hasBluetoothPermissions() {
        // Reads the field once so the null check and the permission calls use the same context.
        Context ctx = this.context;
        if (ctx == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionUtil.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && PermissionUtil.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return PermissionUtil.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && PermissionUtil.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a connected socket, or null when the adapter is missing or off, the address is
     * rejected, or all three attempts fail; callers must treat null as failure. Blocks during
     * connect(), so it belongs on the executor, not the main thread.
     */
    public final BluetoothSocket openSocket(String macAddress) {
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter == null) {
            return null;
        }
        if (!adapter.isEnabled()) {
            return null;
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the outer
            // catch turns that into a null return.
            BluetoothDevice remoteDevice = adapter.getRemoteDevice(macAddress);
            if (remoteDevice == null) {
                return null;
            }
            Log.d("ParkControl-BT", "openSocket: Dispositivo remoto " + macAddress + " obtenido. Intentando RFCOMM...");
            // A failed attempt closes its socket before the next one is tried.
            BluetoothSocket candidate = null;
            try {
                Log.d("ParkControl-BT", " -> Intento 1: createRfcommSocketToServiceRecord(SPP_UUID)");
                // First attempt: a secure (authenticated) RFCOMM socket found through the service
                // record for SPP_UUID.
                candidate = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                candidate.connect();
                if (candidate.isConnected()) {
                    Log.d("ParkControl-BT", " -> Intento 1 exitoso!");
                    return candidate;
                }
            } catch (Exception e) {
                Log.w("ParkControl-BT", " -> Intento 1 fallo: " + e.getMessage());
                IoUtils.closeQuietly(candidate);
            }
            try {
                Log.d("ParkControl-BT", " -> Intento 2: createInsecureRfcommSocketToServiceRecord(SPP_UUID)");
                // Second attempt: the same service lookup but without authentication or
                // encryption, which some printers need when secure pairing fails.
                candidate = remoteDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                candidate.connect();
                if (candidate.isConnected()) {
                    Log.d("ParkControl-BT", " -> Intento 2 exitoso!");
                    return candidate;
                }
            } catch (Exception e) {
                Log.w("ParkControl-BT", " -> Intento 2 fallo: " + e.getMessage());
                IoUtils.closeQuietly(candidate);
            }
            try {
                Log.d("ParkControl-BT", " -> Intento 3: Reflexión createRfcommSocket(1)");
                // Último recurso: canal RFCOMM 1 mediante el método oculto de BluetoothDevice
                Object created = remoteDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(remoteDevice, 1);
                candidate = (BluetoothSocket) created;
                candidate.connect();
                if (candidate.isConnected()) {
                    Log.d("ParkControl-BT", " -> Intento 3 exitoso!");
                    return candidate;
                }
            } catch (Exception e) {
                Log.w("ParkControl-BT", " -> Intento 3 fallo: " + e.getMessage());
                IoUtils.closeQuietly(candidate);
            }
        } catch (Exception e) {
            Log.e("ParkControl-BT", "Excepción general en openSocket: " + e.getMessage());
        }
        return null;
    }

    /**
     * Cancels any running scan first, then unregisters the receiver. If the context is already
     * null, the flags are still cleared, so a later startDiscovery begins from a clean state.
     * Errors are swallowed, which lets this run from catch blocks and during detach.
     */
    public final void stopDiscovery() {
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            if (receiverRegistered && discoveryReceiver != null) {
                if (context != null) {
                    context.unregisterReceiver(discoveryReceiver);
                }
                receiverRegistered = false;
                discoveryReceiver = null;
            }
        } catch (Exception e) {
            // Se ignoran los errores al detener el descubrimiento
        }
    }

    /**
     * The map the app receives for a device, from getBondedDevices and from the discovery receiver.
     * isBonded is always true for getBondedDevices because every entry comes from the bonded set.
     */
    public static Map<String, Object> deviceInfo(BluetoothDevice device, boolean isBonded) {
        // getName can return null, for example when a discovered device has not yet reported a
        // name, so a fixed label replaces it.
        String deviceNameStr = device.getName();
        if (deviceNameStr == null) {
            deviceNameStr = "Impresora Desconocida";
        }

        // Any other value, including DEVICE_TYPE_UNKNOWN, keeps the label "Desconocido"; for
        // example, a device reporting DEVICE_TYPE_DUAL is labelled "Dual".
        int deviceType = device.getType();
        String typeStr = "Desconocido";
        if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            typeStr = "Classic";
        } else if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
            typeStr = "BLE";
        } else if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
            typeStr = "Dual";
        }
        return MapHelper.mapOf(
                new Pair<>("name", deviceNameStr),
                new Pair<>("macAddress", device.getAddress()),
                new Pair<>("type", typeStr),
                new Pair<>("isBonded", isBonded)
        );
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context outlives activities, so it is used for services and receivers,
        // while the activity field is kept only for permission requests.
        this.context = binding.applicationContext;
        // Calls arrive only on a channel with this exact name, so the Dart side must use the same
        // string.
        this.channel = new MethodChannel(binding.binaryMessenger, "cl.parkcontrol.app/bluetooth_printer");
        this.channel.setMethodCallHandler(this);

        // The adapter comes from BluetoothManager, with getDefaultAdapter as a fallback. It stays
        // null on hardware without Bluetooth, which isBluetoothAvailable reports as false.
        Object systemService = context != null ? context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        BluetoothManager bluetoothManager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        this.bluetoothAdapter = adapter;

        Log.d("ParkControl-BT", "Plugin inicializado. Adapter disponible: " + (bluetoothAdapter != null) + ", Habilitado: " + (bluetoothAdapter != null && bluetoothAdapter.isEnabled()));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handler is removed first so no new calls arrive while teardown runs.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        // shutdown lets tasks already queued finish but rejects new ones. Discovery is stopped
        // before context is cleared, because unregistering the receiver needs the context.
        executor.shutdown();
        stopDiscovery();
        closeConnection();
        context = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The activity is needed to show the permission dialog, and registering this listener
        // routes its result back to onRequestPermissionsResult.
        this.activity = ((ActivityBinding) binding).activity;
        ((ActivityBinding) binding).addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The listener is re-added on reattach; meanwhile requestPermissions just reports the
        // current state because activity is null.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // A recreated activity gives a new binding, so both the activity and the listener are set
        // again.
        this.activity = ((ActivityBinding) binding).activity;
        ((ActivityBinding) binding).addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning true marks the callback as handled; other request codes fall through to false.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Solo se considera concedido si hay resultados y todos fueron otorgados
            boolean granted = false;
            // An empty grantResults, as when the dialog is interrupted, is treated as denied.
            if (grantResults.length != 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            Log.d("ParkControl-BT", "Resultado de solicitud de permisos: granted=" + granted);
            if (pendingResult != null) {
                // The reply also checks the permissions actually held. For example, on Android 12
                // with BLUETOOTH_ADVERTISE denied but SCAN and CONNECT granted, granted is false
                // but hasBluetoothPermissions is true, so the reply is true. Clearing
                // pendingResult stops a result from being answered twice.
                pendingResult.success(granted || hasBluetoothPermissions());
                pendingResult = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        switch (call.method) {
            case "requestPermissions":
                // With no activity no dialog can be shown, so the caller gets the current state
                // instead of waiting.
                if (this.activity == null) {
                    result.success(hasBluetoothPermissions());
                    return;
                }

                // Before Android 12 the legacy permissions are granted at install, but discovery
                // also needs location, so it is asked for until granted.
                if (hasBluetoothPermissions() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        || PermissionUtil.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    result.success(true);
                    return;
                }

                // This result is not answered here; it is stored and answered once the grant
                // callback arrives. A second request made before that replaces the stored one.
                pendingResult = result;
                String[] permissionsToRequest;
                // Android 12 and later ask for the three new Bluetooth permissions; older versions
                // ask for the legacy pair plus both location permissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionsToRequest = new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE
                    };
                } else {
                    permissionsToRequest = new String[] {
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                }

                Log.d("ParkControl-BT", "Solicitando permisos Bluetooth en runtime: " + JoinHelper.joinToString(permissionsToRequest, null, 63));
                PermissionUtil.requestPermissions(this.activity, permissionsToRequest, PERMISSION_REQUEST_CODE);
                break;

            case "checkPermissions": {
                boolean active = hasBluetoothPermissions();
                Log.d("ParkControl-BT", "checkPermissions: " + active);
                result.success(active);
                break;
            }

            case "isBluetoothAvailable":
                result.success(this.bluetoothAdapter != null);
                break;

            case "isBluetoothEnabled":
                result.success(this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled());
                break;

            case "getBondedDevices":
                // The checks run in a fixed order (hardware, enabled, permissions), each with its
                // own error code, so the Dart side can tell which step failed.
                if (this.bluetoothAdapter == null) {
                    Log.w("ParkControl-BT", "getBondedDevices: Adapter no disponible");
                    result.error("BLUETOOTH_NOT_AVAILABLE", "El dispositivo no cuenta con hardware Bluetooth", null);
                    return;
                }
                if (!this.bluetoothAdapter.isEnabled()) {
                    Log.w("ParkControl-BT", "getBondedDevices: Bluetooth apagado");
                    result.error("BLUETOOTH_DISABLED", "Bluetooth está apagado", null);
                    return;
                }
                if (!hasBluetoothPermissions()) {
                    Log.w("ParkControl-BT", "getBondedDevices: Faltan permisos");
                    result.error("PERMISSION_DENIED", "Faltan permisos de Bluetooth para listar dispositivos", null);
                    return;
                }

                try {
                    Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();
                    // A null set is replaced by an empty one, so the reply is an empty list rather
                    // than an error.
                    if (bondedDevices == null) {
                        bondedDevices = (Set) EmptyCollections.EMPTY_SET;
                    }
                    Log.d("ParkControl-BT", "getBondedDevices: Encontrados " + bondedDevices.size() + " dispositivos emparejados");

                    List<Object> devicesList = new ArrayList<>(CollectionHelper.collectionSizeOrDefault(bondedDevices, 10));
                    for (BluetoothDevice device : bondedDevices) {
                        // true is passed because every entry comes from the bonded set.
                        Map<String, Object> deviceInfo = deviceInfo(device, true);
                        Log.d("ParkControl-BT", " -> Emparejado: name=" + deviceInfo.get("name") + ", address=" + deviceInfo.get("macAddress") + ", type=" + deviceInfo.get("type"));
                        devicesList.add(deviceInfo);
                    }
                    result.success(devicesList);
                } catch (SecurityException se) {
                    Log.e("ParkControl-BT", "SecurityException en getBondedDevices: " + se.getMessage());
                    result.error("SECURITY_EXCEPTION", StringUtils.concat("Error de seguridad al acceder a dispositivos emparejados: ", se.getMessage()), null);
                } catch (Exception e) {
                    Log.e("ParkControl-BT", "Error en getBondedDevices: " + e.getMessage());
                    result.error("UNKNOWN_ERROR", StringUtils.concat("Error al obtener dispositivos emparejados: ", e.getMessage()), null);
                }
                break;

            case "startDiscovery":
                // A single error code covers a missing adapter, a disabled adapter and missing
                // permissions.
                if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled() || !hasBluetoothPermissions()) {
                    result.error("BLUETOOTH_UNAVAILABLE", "Bluetooth no disponible o sin permisos", null);
                    return;
                }

                if (this.context == null) {
                    result.error("CONTEXT_NULL", "Contexto no inicializado", null);
                    return;
                }

                // Cancels any running scan and unregisters the previous receiver before the field
                // is replaced; otherwise the old registration could no longer be reached to
                // unregister.
                stopDiscovery();

                Log.d("ParkControl-BT", "Iniciando escaneo activo de dispositivos Bluetooth...");
                // Found devices and the finished event are delivered to this receiver, which gets
                // this instance; this call itself only reports whether the scan started.
                discoveryReceiver = new DiscoveryReceiver(1, this);

                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                try {
                    this.context.registerReceiver(discoveryReceiver, filter);
                    // Set immediately after registering, so that if startDiscovery throws or
                    // refuses, the stopDiscovery in the catch unregisters the receiver.
                    receiverRegistered = true;

                    // startDiscovery returns false when the adapter refuses, and that case is
                    // turned into an exception so it takes the same cleanup path as a registration
                    // failure.
                    if (!this.bluetoothAdapter.startDiscovery()) {
                        throw new IllegalStateException("el adaptador rechazó el descubrimiento");
                    }
                    result.success(true);
                } catch (Exception e) {
                    Log.e("ParkControl-BT", "Fallo al registrar receiver de descubrimiento: " + e.getMessage());
                    stopDiscovery();
                    result.error("DISCOVERY_FAILED", StringUtils.concat("No se pudo iniciar la búsqueda: ", e.getMessage()), null);
                }
                break;

            case "stopDiscovery":
                stopDiscovery();
                result.success(true);
                break;

            case "connect":
                String macAddress = (String) call.argument("macAddress");
                // A null or blank address is rejected here so the task never receives one.
                if (macAddress == null || StringChecks.isBlank(macAddress)) {
                    result.error("INVALID_ARGUMENT", "macAddress no proporcionada", null);
                    return;
                }
                // Connecting blocks, so the task runs on the executor and is given the result so
                // it can answer the call itself.
                executor.execute(new ConnectTask(macAddress, this, result, 9));
                break;

            case "isConnected":
                // Reads the shared socket; after disconnect or closeConnection it is null, so this
                // reports false.
                result.success(this.socket != null && this.socket.isConnected());
                break;

            case "disconnect":
                closeConnection();
                result.success(true);
                break;

            case "writeBytes": {
                byte[] bytes = (byte[]) call.argument("bytes");
                if (bytes == null) {
                    result.error("INVALID_ARGUMENT", "bytes no proporcionados", null);
                    return;
                }

                // Both fields are copied into locals so the checks and the task use the same pair,
                // even if closeConnection clears the fields in the meantime.
                OutputStream out = this.outputStream;
                BluetoothSocket activeSocket = this.socket;

                // Writing requires an existing connection from an earlier connect; otherwise the
                // call fails at once without queueing anything.
                if (out != null && activeSocket != null && activeSocket.isConnected()) {
                    executor.execute(new PrintTask(bytes, out, this, result, 1));
                } else {
                    result.error("NOT_CONNECTED", "No hay una conexión activa con la impresora", null);
                }
                break;
            }

            case "printBytes": {
                String mac = (String) call.argument("macAddress");
                byte[] printBytes = (byte[]) call.argument("bytes");
                // Unlike writeBytes, no existing connection is checked here; the task receives the
                // address together with the bytes.
                if (mac == null || StringChecks.isBlank(mac) || printBytes == null) {
                    result.error("INVALID_ARGUMENT", "macAddress y bytes son requeridos", null);
                    return;
                }
                executor.execute(new PrintTask(mac, printBytes, this, result, 2));
                break;
            }

            default:
                // Any method name not listed above is answered as not implemented rather than left
                // unanswered.
                result.notImplemented();
                break;
        }
    }
}
