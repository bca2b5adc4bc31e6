/*
 * Tests the point-of-sale payment plugin by calling its method channel through the engine test
 * double. The tests check how it finds a payment app, which Intent it launches, and how the
 * activity result becomes the reply. Outcomes come back as maps with a success flag and an error
 * or message, not as channel errors. launch() always sends the same amount and description, and
 * result() launches and then feeds an activity result with REQUEST_CODE so that the pending reply
 * is answered. Installed packages, activities and intent filters come from the Device helpers.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.Device;
import plugins.FlutterEngine;
import results.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class MercadoPagoPointPluginTest {
    private static final String CHANNEL = "cl.parkcontrol.app/mercadopago_point";
    /**
     * The request code the plugin launches with; results that carry any other code are left for
     * other listeners.
     */
    private static final int REQUEST_CODE = 4422;

    private final MercadoPagoPointPlugin plugin = new MercadoPagoPointPlugin();
    private FlutterEngine engine;
    private Activity activity;

    @Before
    public void attach() {
        activity = Device.activity();
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.add(plugin);
        engine.attachToActivity(activity);
    }

    /**
     * Reads the result right after the call, since these tests expect the plugin to answer without
     * a worker thread.
     */
    private Map<?, ?> answer(String method, Map<String, Object> arguments) {
        return (Map<?, ?>) engine.call(CHANNEL, method, arguments).result;
    }

    private ResultCallback launch() {
        Map<String, Object> arguments = new HashMap<>();
        // The fraction is there to show how amounts are converted: 1500.75 is echoed as 1500L,
        // sent as 150000 amount_cents (1500 × 100, not 150075), and appears as amount=1500 in the
        // deep link.
        arguments.put("amount", 1500.75);
        arguments.put("description", "AB-CD-12");
        return engine.call(CHANNEL, "launchPointPayment", arguments);
    }

    private Map<?, ?> result(int resultCode, Intent data) {
        ResultCallback reply = launch();
        // True shows that the plugin claimed the result; the reply is then read without waiting.
        assertTrue(engine.activityBinding.onActivityResult(REQUEST_CODE, resultCode, data));
        return (Map<?, ?>) reply.result;
    }

    @Test
    public void attachAndEachDetachAddAndRemoveTheResultListener() {
        // Attaching registers the plugin as an activity-result listener, a config-change detach
        // removes it, reattaching adds it back, and a full detach removes it again.
        assertTrue(engine.activityBinding.activityResultListeners.contains(plugin));
        plugin.onDetachedFromActivityForConfigChanges();
        assertFalse(engine.activityBinding.activityResultListeners.contains(plugin));
        plugin.onReattachedToActivityForConfigChanges(engine.activityBinding);
        assertTrue(engine.activityBinding.activityResultListeners.contains(plugin));
        // Held so that the binding the plugin was attached to can still be checked after the
        // engine detaches.
        app.task.ActivityBinding binding = engine.activityBinding;
        engine.detachFromActivity();
        assertFalse(binding.activityResultListeners.contains(plugin));
        engine.destroy();
        // After destroy the channel no longer reaches the plugin.
        assertTrue(engine.call(CHANNEL, "isPointAvailable", null).notImplemented);
    }

    @Test
    public void isPointAvailableFindsAPaymentPackage() {
        Map<?, ?> none = answer("isPointAvailable", null);
        // Arrays.asList is used because Map.of rejects null values, and with nothing installed
        // "package" is null.
        assertEquals(Arrays.asList(false, null, false), Arrays.asList(none.get("available"), none.get("package"), none.get("isSmartPos")));
        Device.installPaymentApp("com.mercadolibre", false);
        assertEquals(Map.of("available", true, "package", "com.mercadolibre", "isSmartPos", false), answer("isPointAvailable", null));
        Device.installPaymentApp("com.mercadopago.smartpos", false);
        // With both packages installed the smartpos one wins and is flagged as isSmartPos.
        assertEquals(Map.of("available", true, "package", "com.mercadopago.smartpos", "isSmartPos", true), answer("isPointAvailable", null));
    }

    @Test
    public void isPointAvailableFindsTheHandlerOfTheDeepLink() {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("mercadopago://point/payment?amount=100"));
        // Both handlers resolve the deep link, and the answer names the payment package rather
        // than the first handler in the list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(deepLink,
                Arrays.asList(handler("com.other.app"), handler("com.mercadopago.wallet")));
        assertEquals(Map.of("available", true, "package", "com.mercadopago.wallet", "isSmartPos", false), answer("isPointAvailable", null));
    }

    /**
     * The lookup only needs activityInfo.packageName, so nothing else is filled in.
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return info;
    }

    @Test
    public void launchPointPaymentErrors() {
        // With no payment app installed the reply echoes the truncated amount and the description
        // next to the error.
        assertEquals(Map.of("success", false, "error", "POINT_NOT_INSTALLED", "message", "La aplicación de Mercado Pago Point no está instalada en este dispositivo.",
                "amount", 1500L, "description", "AB-CD-12"), launch().result);

        Device.installPaymentApp("com.mercadopago.point", true);
        ResultCallback pending = launch();
        assertFalse(pending.replied);
        // While the first launch is still waiting for a result, a second launch is refused at once
        // with BUSY.
        assertEquals("BUSY", ((Map<?, ?>) launch().result).get("error"));

        engine.detachFromActivity();
        // Without an activity nothing can be started, which gives NO_ACTIVITY even though a launch
        // is still pending.
        assertEquals("NO_ACTIVITY", ((Map<?, ?>) launch().result).get("error"));
    }

    /** An activity whose start of another activity throws, as for a target that isn't exported. */
    public static class RefusingActivity extends Activity {
        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Thrown on every launch attempt, so the plugin's handling of a failed start can be
            // tested.
            throw new SecurityException("not exported");
        }
    }

    @Test
    public void aLaunchThatThrowsLeavesNoPaymentPending() {
        Device.installPaymentApp("com.mercadopago.point", true);
        engine.detachFromActivity();
        engine.attachToActivity(Robolectric.buildActivity(RefusingActivity.class).setup().get());
        assertEquals("POINT_NOT_INSTALLED", ((Map<?, ?>) launch().result).get("error"));
        // The second launch also gets POINT_NOT_INSTALLED and not BUSY, which proves the failed
        // start did not leave a payment pending.
        assertEquals("POINT_NOT_INSTALLED", ((Map<?, ?>) launch().result).get("error"));
    }

    @Test
    public void launchPointPaymentStartsTheIntegrationActionWithItsExtras() {
        Device.installPaymentApp("com.mercadopago.point", true);
        launch();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.mercadopago.point.INTEGRATION", intent.getAction());
        assertEquals("com.mercadopago.point", intent.getPackage());
        assertEquals(1500.75, intent.getDoubleExtra("amount", 0), 0);
        assertEquals(150000L, intent.getLongExtra("amount_cents", 0));
        assertEquals("AB-CD-12", intent.getStringExtra("description"));
        // The integration Intent targets the installed package explicitly and carries the amount
        // both as a double and in cents, along with the description and a fixed caller id.
        assertEquals("lotwise", intent.getStringExtra("caller_id"));

        // Cancelling clears the pending payment; without it the next launch would be answered
        // BUSY.
        engine.activityBinding.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        engine.call(CHANNEL, "launchPointPayment", Map.of("externalReference", "REF-1", "paymentType", "credit_card"));
        Intent defaults = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no amount or description given, the amount defaults to 0.0 and a default
        // description is used, while paymentType and externalReference pass through unchanged.
        assertEquals(0.0, defaults.getDoubleExtra("amount", -1), 0);
        assertEquals("Cobro Estacionamiento Lotwise", defaults.getStringExtra("description"));
        assertEquals("credit_card", defaults.getStringExtra("payment_type"));
        assertEquals("REF-1", defaults.getStringExtra("external_reference"));

        engine.activityBinding.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        engine.call(CHANNEL, "launchPointPayment", null);
        Intent generated = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Null arguments fall back to debit_card and a generated reference made of a fixed prefix
        // and digits.
        assertEquals("debit_card", generated.getStringExtra("payment_type"));
        assertTrue(generated.getStringExtra("external_reference").matches("LOTWISE-\\d+"));
    }

    @Test
    public void launchPointPaymentFallsBackToTheDeepLink() {
        Device.installPaymentApp("com.mercadopago.point", false);
        IntentFilter deepLink = new IntentFilter(Intent.ACTION_VIEW);
        deepLink.addCategory(Intent.CATEGORY_DEFAULT);
        deepLink.addDataScheme("mercadopago");
        // The package has no integration activity, only one that handles VIEW on the deep-link
        // scheme, so the launch must use the deep link.
        Device.addActivity("com.mercadopago.point", "DeepLink", deepLink);
        ResultCallback reply = launch();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(reply.replied);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URI carries the truncated amount, the description and the default payment type, and
        // the reply stays pending until the result arrives.
        assertTrue(intent.getDataString().startsWith("mercadopago://point/payment?amount=1500&description=AB-CD-12&payment_type=debit_card"));
    }

    @Test
    public void anApprovedPaymentAnswersItsFields() {
        Device.installPaymentApp("com.mercadopago.point", true);
        // payment_id is sent as a long and comes back as the string "77", and it takes priority
        // over "id".
        Map<?, ?> approved = result(Activity.RESULT_OK, new Intent().putExtra("payment_id", 77L).putExtra("id", "other")
                .putExtra("status", "accredited").putExtra("payment_method_id", "master").putExtra("last_four_digits", "1234")
                .putExtra("authorization_code", "A1"));
        assertEquals(true, approved.get("success"));
        assertEquals("77", approved.get("paymentId"));
        assertEquals("accredited", approved.get("status"));
        assertEquals("master", approved.get("cardBrand"));
        assertEquals("1234", approved.get("cardLastDigits"));
        assertEquals("A1", approved.get("authorizationCode"));

        // These two show the order: an int "id" 9 wins over collection_id, and collection_id is
        // used only when nothing else is present.
        assertEquals("9", result(Activity.RESULT_OK, new Intent().putExtra("id", 9).putExtra("collection_id", "c")).get("paymentId"));
        assertEquals("c", result(Activity.RESULT_OK, new Intent().putExtra("collection_id", "c")).get("paymentId"));
        // With no data at all, the id is generated as "MP-" plus digits, and every other field
        // takes a fixed default.
        Map<?, ?> bare = result(Activity.RESULT_OK, null);
        assertTrue(((String) bare.get("paymentId")).matches("MP-\\d+"));
        assertEquals(Map.of("success", true, "status", "approved", "paymentType", "debit_card", "cardBrand", "Tarjeta", "cardLastDigits", "",
                "authorizationCode", "", "message", "Pago con tarjeta aprobado exitosamente en POS Mercado Pago."),
                withoutKey(bare, "paymentId"));
    }

    /**
     * Works on a copy so the reply map itself is left untouched, and removes the generated id so
     * the rest can be compared exactly.
     */
    private static Map<?, ?> withoutKey(Map<?, ?> map, String key) {
        Map<Object, Object> copy = new HashMap<>(map);
        copy.remove(key);
        return copy;
    }

    @Test
    public void aCancelledOrIncompletePaymentAnswersItsMessage() {
        Device.installPaymentApp("com.mercadopago.point", true);
        // A cancel that carries an "error" extra uses it as the message; with no data a default
        // cancel message is used.
        assertEquals(Map.of("success", false, "cancelled", true, "message", "sin saldo"),
                result(Activity.RESULT_CANCELED, new Intent().putExtra("error", "sin saldo")));
        assertEquals("Operación cancelada en el POS.", result(Activity.RESULT_CANCELED, null).get("message"));
        // RESULT_FIRST_USER is neither OK nor CANCELED, so the transaction counts as not
        // completed, whatever the extras hold.
        assertEquals(Map.of("success", false, "error", "NOT_COMPLETED", "message", "El dispositivo POS no completó la transacción."),
                result(Activity.RESULT_FIRST_USER, new Intent().putExtras(new Bundle())));
    }

    @Test
    public void aResultForAnotherRequestIsNotTaken() {
        Device.installPaymentApp("com.mercadopago.point", true);
        ResultCallback reply = launch();
        // Code 1 is not claimed, and the pending reply stays open until the matching code arrives.
        assertFalse(engine.activityBinding.onActivityResult(1, Activity.RESULT_OK, null));
        assertFalse(reply.replied);
        assertTrue(engine.activityBinding.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null));
        assertTrue(reply.replied);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        assertTrue(engine.call(CHANNEL, "refund", null).notImplemented);
    }
}
