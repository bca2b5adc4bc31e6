/*
 * Drives both plugins end to end on a Robolectric device: a paired printer and an installed
 * payment app are set up first, then both plugins are added to the engine before it is attached to
 * the activity, since FlutterEngine.add does not hand the activity binding to plugins added later.
 * Each engine.call returns the ResultCallback the plugin replied into, and print reads it after
 * the call returns. The connect and writeBytes replies are printed only after
 * Device.settle(printer); the other printer calls are printed at once. The payment reply is
 * printed only after an activity result has been passed back through engine.activityBinding.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bluetooth.BluetoothPrinterPlugin;
import bluetooth.MercadoPagoPointPlugin;
import plugins.FlutterEngine;
import results.ResultCallback;

/**
 * The example: does the Flutter engine's part through the stand-in in stubs/. It attaches both
 * plugins, sends calls to each channel by name and prints the replies. Run it with
 * mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String PRINTER = "cl.parkcontrol.app/bluetooth_printer";
    private static final String PAYMENT = "cl.parkcontrol.app/mercadopago_point";

    @Test
    public void run() throws Exception {
        Device.pairedPrinter();
        Device.installPaymentApp("com.mercadopago.point", true);
        Activity activity = Device.activity();

        BluetoothPrinterPlugin printer = new BluetoothPrinterPlugin();
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.add(printer);
        engine.add(new MercadoPagoPointPlugin());
        // Must come after both add calls: attachToActivity only reaches the plugins already in the
        // engine's list.
        engine.attachToActivity(activity);

        print(PRINTER, "getBondedDevices", engine.call(PRINTER, "getBondedDevices", null));
        ResultCallback connect = engine.call(PRINTER, "connect", Map.of("macAddress", Device.PRINTER_MAC));
        Device.settle(printer);
        print(PRINTER, "connect", connect);
        byte[] ticket = "Ticket 0042\n".getBytes(StandardCharsets.UTF_8);
        ResultCallback write = engine.call(PRINTER, "writeBytes", Map.of("bytes", ticket));
        Device.settle(printer);
        print(PRINTER, "writeBytes", write);
        // Reads back the bytes the plugin wrote to the printer socket's shadow output stream,
        // which should hold the ticket text.
        System.out.println("printer received: " + Device.received(shadowOf(printer.socket).getOutputStreamSink()));
        print(PRINTER, "isConnected", engine.call(PRINTER, "isConnected", null));
        print(PRINTER, "disconnect", engine.call(PRINTER, "disconnect", null));

        print(PAYMENT, "isPointAvailable", engine.call(PAYMENT, "isPointAvailable", null));
        // The reply object is read only after the activity result is delivered below.
        ResultCallback payment = engine.call(PAYMENT, "launchPointPayment", Map.of("amount", 1500, "description", "AB-CD-12"));
        // Robolectric gives null here if launchPointPayment started no activity for result, and
        // the next line would then throw.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("payment app started with " + started.getAction() + " " + started.getExtras());
        Intent approved = new Intent().putExtra("payment_id", "123456").putExtra("card_brand", "visa").putExtra("card_last_digits", "4242");
        // Passes the approved intent to every activity-result listener registered on the binding;
        // launchPointPayment's reply is printed only after this.
        engine.activityBinding.onActivityResult(4422, Activity.RESULT_OK, approved);
        print(PAYMENT, "launchPointPayment", payment);
        // Only calls onDetachedFromEngine on each plugin; the activity is not detached first.
        engine.destroy();
    }

    private static void print(String channel, String method, ResultCallback reply) {
        // An error code wins over notImplemented, and otherwise the result is printed. A success
        // with true prints "-> true", and a callback that got no reply prints "-> null".
        String answer = reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage
                : reply.notImplemented ? "not implemented" : String.valueOf(reply.result);
        System.out.println(channel + " " + method + " -> " + answer);
    }
}
