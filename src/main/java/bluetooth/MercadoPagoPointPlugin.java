/*
 * Connects a Flutter method channel to an external card-payment app on the device.
 * "isPointAvailable" reports which package from a fixed list is installed. "launchPointPayment"
 * starts that app for a result and answers the call later. The channel and application context
 * come from engine attachment, while the activity and the result-listener registration come from
 * activity attachment, so a launch needs both. A launch parks the caller's MethodResult in
 * pendingResult, and onActivityResult completes and clears it, so only one payment can be
 * outstanding at a time.
 */
package bluetooth;

import app.task.ActivityBinding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import common.ActivityResultListener;
import common.MethodCall;
import common.MethodCallHandler;
import common.MethodChannel;
import common.MethodResult;

import collections.MapHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tuples.Pair;

import plugins.FlutterPlugin;
import plugins.FlutterPluginBinding;

import activity.ActivityAware;
import activity.ActivityPluginBinding;

public final class MercadoPagoPointPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler, ActivityResultListener {
    /**
     * Order matters: checkPointAvailability takes the first installed entry, so a device with both
     * the first and second packages reports the first, which is also the only one flagged as smart
     * POS.
     */
    public static final List<String> PAYMENT_PACKAGES = Collections.unmodifiableList(Arrays.asList("com.mercadopago.smartpos", "com.mercadopago.point", "com.mercadolibre", "com.mercadopago.wallet"));
    /**
     * Tags the launched payment activity; onActivityResult ignores results with any other code so
     * other listeners on the same binding can handle them.
     */
    private static final int REQUEST_CODE_POINT_PAYMENT = 4422;
    public MethodChannel channel;
    public Context context;
    public Activity activity;
    public ActivityPluginBinding activityBinding;
    /**
     * Non-null means a payment is outstanding, and new launches are answered with BUSY. It is set
     * just before startActivityForResult and cleared in onActivityResult or when both launch
     * attempts fail.
     */
    public MethodResult pendingResult;

    public MercadoPagoPointPlugin() {
    }

    @Override 
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // checkPointAvailability queries this application context, which outlives activity
        // changes; once it is nulled on engine detach, availability always reports false.
        this.context = binding.applicationContext;
        MethodChannel methodChannel = new MethodChannel(binding.binaryMessenger, "cl.parkcontrol.app/mercadopago_point");
        methodChannel.setMethodCallHandler(this);
        this.channel = methodChannel;
    }

    @Override 
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            // Unregistering stops further channel calls from reaching this instance after the
            // engine detaches.
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
        this.context = null;
    }

    @Override 
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The cast relies on the binding being an ActivityBinding, which exposes the activity
        // field and the listener list directly.
        ActivityBinding pluginBinding = (ActivityBinding) binding;
        this.activity = pluginBinding.activity;
        this.activityBinding = binding;
        // Without this registration the payment app's result cannot reach onActivityResult, so
        // pendingResult would not be completed.
        pluginBinding.addActivityResultListener(this);
    }

    @Override 
    public void onDetachedFromActivityForConfigChanges() {
        // The listener is removed but pendingResult is kept, so a payment started before a
        // configuration change can still be answered once onReattachedToActivityForConfigChanges
        // registers again.
        ActivityPluginBinding binding = this.activityBinding;
        if (binding != null) {
            ((ActivityBinding) binding).activityResultListeners.remove(this);
        }
        this.activityBinding = null;
        this.activity = null;
    }

    @Override 
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        ActivityBinding pluginBinding = (ActivityBinding) binding;
        // Re-registers with the recreated activity, mirroring onAttachedToActivity.
        this.activity = pluginBinding.activity;
        this.activityBinding = binding;
        pluginBinding.addActivityResultListener(this);
    }

    @Override 
    public void onDetachedFromActivity() {
        ActivityPluginBinding binding = this.activityBinding;
        if (binding != null) {
            ((ActivityBinding) binding).activityResultListeners.remove(this);
        }
        this.activityBinding = null;
        // With activity null, later launch calls are answered with NO_ACTIVITY.
        this.activity = null;
    }

    @Override 
    public void onMethodCall(MethodCall call, MethodResult result) {
        String method = call.method;
        // isPointAvailable falls through to the availability check at the end; names other than
        // the two supported ones get notImplemented.
        if (!method.equals("isPointAvailable")) {
            if (!method.equals("launchPointPayment")) {
                result.notImplemented();
                return;
            }
            Activity activity = this.activity;
            if (activity == null) {
                String errorMsg = "La actividad de Android no está disponible.";
                // Failures are sent through success as maps with success false and an error code,
                // so the Dart side inspects the map instead of catching a channel error.
                Map response = MapHelper.mapOf(new Pair<>("success", Boolean.FALSE), new Pair<>("error", "NO_ACTIVITY"), new Pair<>("message", errorMsg));
                result.success(response);
                return;
            }
            if (this.pendingResult != null) {
                String errorMsg = "Ya hay un cobro en curso en el POS.";
                Map response = MapHelper.mapOf(new Pair<>("success", Boolean.FALSE), new Pair<>("error", "BUSY"), new Pair<>("message", errorMsg));
                result.success(response);
                return;
            }
            Number number = (Number) call.argument("amount");
            // A missing amount becomes 0.0. The cast truncates toward zero: 1500.75 gives
            // wholeAmount 1500, sent as amount_cents 150000 and as 1500 in the deep link, while
            // the "amount" extra keeps 1500.75.
            double amount = number != null ? number.doubleValue() : 0.0d;
            long wholeAmount = (long) amount;
            String description = (String) call.argument("description");
            if (description == null) {
                description = "Cobro Estacionamiento Lotwise";
            }
            String paymentType = (String) call.argument("paymentType");
            if (paymentType == null) {
                paymentType = "debit_card";
            }
            String externalReferenceArg = (String) call.argument("externalReference");
            // Without a caller reference, one is built from a fixed prefix plus the current epoch
            // milliseconds.
            String externalReference = externalReferenceArg != null ? externalReferenceArg : "LOTWISE-" + System.currentTimeMillis();
            Log.i("Lotwise-PointPOS", "Iniciando cobro POS Mercado Pago: Monto=" + wholeAmount + ", Patente=" + description + ", Tipo=" + paymentType);
            // Availability is rechecked on every launch. When its "package" entry is null, neither
            // launch path is tried and the call ends with POINT_NOT_INSTALLED.
            Map availability = checkPointAvailability();
            Object packageValue = availability.get("package");
            String pointPackage = packageValue instanceof String ? (String) packageValue : null;
            Intent intent = new Intent("com.mercadopago.point.INTEGRATION");
            if (pointPackage != null) {
                intent.setPackage(pointPackage);
            }
            intent.putExtra("amount", amount);
            intent.putExtra("amount_cents", 100 * wholeAmount);
            intent.putExtra("description", description);
            intent.putExtra("payment_type", paymentType);
            intent.putExtra("external_reference", externalReference);
            intent.putExtra("caller_id", "lotwise");
            intent.putExtra("success_url", "lotwise://point/success");
            intent.putExtra("fail_url", "lotwise://point/fail");
            PackageManager packageManager = activity.getPackageManager();
            boolean launched = false;
            // Try the integration action first, then fall back to the deep link.
            try {
                // resolveActivity filters out intents nothing can handle. pendingResult is stored
                // before starting; if the start throws, the failure path below clears it.
                if (pointPackage != null && intent.resolveActivity(packageManager) != null) {
                    this.pendingResult = result;
                    activity.startActivityForResult(intent, REQUEST_CODE_POINT_PAYMENT);
                    launched = true;
                }
            } catch (Exception e) {
                Log.w("Lotwise-PointPOS", "Fallo al iniciar por action INTEGRATION: " + e.getMessage());
            }
            if (!launched && pointPackage != null) {
                // The deep link carries the truncated whole amount and URI-encodes the description
                // and external reference.
                String deepLink = "mercadopago://point/payment?amount=" + wholeAmount + "&description=" + Uri.encode(description) + "&payment_type=" + paymentType + "&external_reference=" + Uri.encode(externalReference) + "&caller_id=lotwise";
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                if (pointPackage != null) {
                    deepLinkIntent.setPackage(pointPackage);
                }
                try {
                    // This second attempt runs only when the integration action did not launch,
                    // for example because it did not resolve or its start threw.
                    if (deepLinkIntent.resolveActivity(packageManager) != null) {
                        this.pendingResult = result;
                        activity.startActivityForResult(deepLinkIntent, REQUEST_CODE_POINT_PAYMENT);
                        launched = true;
                    }
                } catch (Exception e) {
                    Log.w("Lotwise-PointPOS", "Fallo al iniciar por Deep Link: " + e.getMessage());
                }
            }
            if (launched) {
                // Leaves the call open; onActivityResult answers it when the payment app returns.
                return;
            }
            // Clears a result stored before a start call that then threw, so the next launch is
            // not refused as BUSY.
            this.pendingResult = null;
            String errorMsg = "La aplicación de Mercado Pago Point no está instalada en este dispositivo.";
            // The failure map echoes the truncated amount and the description that would have been
            // sent.
            Map response = MapHelper.mapOf(new Pair<>("success", Boolean.FALSE), new Pair<>("error", "POINT_NOT_INSTALLED"), new Pair<>("message", errorMsg), new Pair<>("amount", Long.valueOf(wholeAmount)), new Pair<>("description", description));
            result.success(response);
            return;
        }
        Map availability = checkPointAvailability();
        result.success(availability);
    }

    @Override 
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets other registered listeners handle results that are not for this
        // plugin, including a matching code with no pending call.
        if (requestCode != REQUEST_CODE_POINT_PAYMENT) return false;
        MethodResult channelResult = this.pendingResult;
        if (channelResult == null) return false;
        // Cleared before answering so a new launch is accepted as soon as this one is reported.
        this.pendingResult = null;
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data != null ? data.getExtras() : null;
            if (extras == null) extras = new Bundle();
            Object paymentId = extras.get("payment_id");
            // The id comes from payment_id, else id, else collection_id, else "MP-" plus current
            // milliseconds; extras holding only collection_id 123 give "123".
            String paymentIdStr = paymentId != null ? paymentId.toString() : extras.get("id") != null ? extras.get("id").toString() : extras.get("collection_id") != null ? extras.get("collection_id").toString() : "MP-" + System.currentTimeMillis();
            // A RESULT_OK without a status extra is reported as "approved". Card brand falls back
            // to payment_method_id and then a fixed word; last digits fall back to
            // last_four_digits and then an empty string.
            String status = extras.getString("status", "approved");
            String paymentType = extras.getString("payment_type", "debit_card");
            String cardBrand = extras.getString("card_brand", extras.getString("payment_method_id", "Tarjeta"));
            String cardLastDigits = extras.getString("card_last_digits", extras.getString("last_four_digits", ""));
            String authorizationCode = extras.getString("authorization_code", "");
            Log.i("Lotwise-PointPOS", "Pago POS Aprobado! ID=" + paymentIdStr + ", Tipo=" + paymentType + ", Estado=" + status);
            channelResult.success(MapHelper.mapOf(
                new Pair<>("success", Boolean.TRUE),
                new Pair<>("status", status),
                new Pair<>("paymentId", paymentIdStr),
                new Pair<>("paymentType", paymentType),
                new Pair<>("cardBrand", cardBrand),
                new Pair<>("cardLastDigits", cardLastDigits),
                new Pair<>("authorizationCode", authorizationCode),
                new Pair<>("message", "Pago con tarjeta aprobado exitosamente en POS Mercado Pago.")
            ));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancellation carries cancelled true and no error code; the message is the app's
            // "error" extra when present.
            String errorMsg = data != null ? data.getStringExtra("error") : null;
            if (errorMsg == null) errorMsg = "Operación cancelada en el POS.";
            Log.w("Lotwise-PointPOS", "Cobro POS cancelado por el usuario o terminal.");
            channelResult.success(MapHelper.mapOf(
                new Pair<>("success", Boolean.FALSE),
                new Pair<>("cancelled", Boolean.TRUE),
                new Pair<>("message", errorMsg)
            ));
        } else {
            // Any result code other than OK or CANCELED maps to NOT_COMPLETED.
            String errorMsg = data != null ? data.getStringExtra("error") : null;
            if (errorMsg == null) errorMsg = "El dispositivo POS no completó la transacción.";
            channelResult.success(MapHelper.mapOf(
                new Pair<>("success", Boolean.FALSE),
                new Pair<>("error", "NOT_COMPLETED"),
                new Pair<>("message", errorMsg)
            ));
        }
        // True marks the result as consumed by this listener.
        return true;
    }

    public Map checkPointAvailability() {
        Context ctx = this.context;
        // Without a context the method returns an unavailable map with a null package, the same
        // shape as a normal miss.
        if (ctx == null) return MapHelper.mapOf(new Pair<>("available", Boolean.FALSE), new Pair<>("package", null), new Pair<>("isSmartPos", Boolean.FALSE));
        PackageManager pm = ctx.getPackageManager();
        String packageInstalled = null;
        boolean isSmartPos = false;
        for (String pkg : PAYMENT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for packages that are not installed,
                // so the first entry that does not throw wins and the loop stops.
                pm.getPackageInfo(pkg, 0);
                packageInstalled = pkg;
                isSmartPos = "com.mercadopago.smartpos".equals(pkg);
                break;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        // No known package found by name: fall back to a known package that handles the Point deep link.
        if (packageInstalled == null) {
            // The fixed sample amount only forms a URI for querying handlers; nothing is launched
            // here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mercadopago://point/payment?amount=100"));
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo info : activities) {
                // Only handlers from PAYMENT_PACKAGES are accepted; an unlisted app handling the
                // scheme leaves the result unavailable.
                if (info.activityInfo != null && PAYMENT_PACKAGES.contains(info.activityInfo.packageName)) {
                    packageInstalled = info.activityInfo.packageName;
                    isSmartPos = "com.mercadopago.smartpos".equals(packageInstalled);
                    break;
                }
            }
        }
        // Availability depends only on whether either search found a package.
        boolean available = packageInstalled != null;
        return MapHelper.mapOf(
            new Pair<>("available", available),
            new Pair<>("package", packageInstalled),
            new Pair<>("isSmartPos", isSmartPos)
        );
    }
}
