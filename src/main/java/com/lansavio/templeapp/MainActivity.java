/*
 * Bridges a Flutter screen to a card payment SDK: Dart invokes named methods on the method
 * channel, and later outcomes come back as strings on the event channel. onMethodCall dispatches
 * each call, initialising the SDK before login or auth-state observation, and replies at once with
 * null. A payment starts a separate activity for result, and onActivityResult turns its payload
 * into an event-stream message and a toast. onListen sets the event sink and onCancel clears it;
 * both auth-state and payment messages are written through it.
 */
package com.lansavio.templeapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;
import com.zalsavel.payments.android.sdk.User;
import com.zalsavel.payments.android.ui.SdkLifecycle;
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity;
import com.zalsavel.payments.android.ui.payment.CardPaymentResult;
import com.zalsavel.payments.android.ui.refunds.RefundResult;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.math.BigDecimal;
import java.util.UUID;

public class MainActivity extends FlutterActivity implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    /**
     * Set by onListen and cleared by onCancel; every event-stream message in this class is written
     * through it.
     */
    EventChannel.EventSink eventSink = null;
    EventChannel messageChannel = null;

    /**
     * Name the Dart side must use for its method channel; the event channel is named separately in
     * onCreate.
     */
    private static final String CHANNEL = "MyNativeChannel";
    MethodChannel channel = null;
    LiveData<User.AuthState> liveData = null;
    /**
     * Static, so the observer added on the process lifecycle can still be found and removed after
     * this activity is recreated.
     */
    private static SdkLifecycle sdkLifecycle = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both channels use the engine's binary messenger, and this activity handles both the
        // method calls and the stream subscriptions.
        channel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        messageChannel = new EventChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "event");
        messageChannel.setStreamHandler(this);
    }

    private String getData() {
        return "Message From Android";
    }

    /**
     * These codes route results in onActivityResult; the payment code is the one passed to
     * startActivityForResult in onChargeClicked.
     */
    private static int REQUEST_CODE_PAYMENT = 1001;
    private static int REQUEST_CODE_REFUND = 1002;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Payment outcomes go to Dart as text with a tilde between the status and the reference
        // id, or a single space when there is no id, e.g. "Payment completed~abc". A result with
        // no data intent is ignored.
        if (requestCode == REQUEST_CODE_PAYMENT && data != null) {
            CardPaymentResult result = data.getParcelableExtra("CardPaymentActivity::Result::Payload");
            if (result instanceof CardPaymentResult.Completed) {
                String referenceId = ((CardPaymentResult.Completed) result).getPayload().getReference().getId();
                eventSink.success("Payment completed~" + referenceId);
                Toast.makeText(this, "Payment completed~" + referenceId, Toast.LENGTH_LONG).show();
            } else if (result instanceof CardPaymentResult.Canceled) {
                eventSink.success("Payment canceled~ ");
                Toast.makeText(this, "Payment canceled", Toast.LENGTH_SHORT).show();
            } else if (result instanceof CardPaymentResult.Failed) {
                eventSink.success("Payment failed~ ");
                Toast.makeText(this, "Payment failed ", Toast.LENGTH_SHORT).show();
            }
        }
        // Refund outcomes are only shown as toasts, and nothing is sent on the event stream.
        if (requestCode == REQUEST_CODE_REFUND && data != null) {
            RefundResult result = data.getParcelableExtra("RefundsActivity::Result::Payload");
            if (result instanceof RefundResult.Completed) {
                Toast.makeText(this, "Refund completed", Toast.LENGTH_SHORT).show();
            } else if (result instanceof RefundResult.Canceled) {
                Toast.makeText(this, "Refund canceled", Toast.LENGTH_SHORT).show();
            } else if (result instanceof RefundResult.Failed) {
                Toast.makeText(this, "Refund failed ", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private boolean onUserAuthStateChanged(boolean isAuthDone, MethodChannel.Result result) {
        // Dart receives the auth flag as the string "true" or "false".
        eventSink.success("" + isAuthDone);
        return isAuthDone;
    }

    private void onLoginClicked() {
        ZalsaVelSDK.Instance.getUser().login(this);
    }

    private void onLogoutClicked() {
        ZalsaVelSDK.Instance.getUser().logout();
    }


    private void onChargeClicked(String itemAmount) {

        // The amount is charged in minor units, so "12.50" and "12.5" become 1250 and "12" 1200.
        // If nothing is left once the decimal point is dropped, no charge starts.
        String amountDigits = itemAmount.replace(".", "");

        if (amountDigits.equals("")) {
            return;
        }
        Log.e("amount", amountDigits);

        // Each charge gets a fresh random trace id, which goes into the transaction reference
        // together with the extra info entry.
        String internalTraceId = UUID.randomUUID().toString();
        // Scales the decimal string by 100 and then truncates, so "12.5" gives 1250, and "12.505"
        // also gives 1250 because 1250.5 loses its fraction.
        long amount = new BigDecimal(itemAmount).movePointRight(2).longValue();
        boolean enableTipping = false;
        boolean enableInstallments = false;
        boolean enableLogin = false;
        String extraInfo = "Started from home screen";

        TransactionReference reference = new TransactionReference.Builder(internalTraceId)
                .put("PAYMENT_EXTRA_INFO", extraInfo)
                .build();

        // Tipping, instalments and login are all turned off for this payment screen.
        Intent intent = new CardPaymentActivity.IntentBuilder(this)
                .amount(amount)
                .reference(reference)
                .enableTipping(enableTipping)
                .enableInstalments(enableInstallments)
                .enableLogin(enableLogin)
                .build();

        // The result comes back through onActivityResult under REQUEST_CODE_PAYMENT.
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
        messageChannel = null;
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the method channel so that calls stop reaching it once it is
        // destroyed.
        channel.setMethodCallHandler(null);
        super.onDestroy();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // Each handled call replies with null straight away; the login state and payment status
        // reach Dart later on the event stream.
        if (call.method.equals("getCardreaderLogin")) {
            String clientId = call.argument("clientId");
            String callbackURL = call.argument("callbackURL");
            initZalsaVelSDK(clientId, callbackURL);
            // Each call replaces the observer bound to this activity's lifecycle, which sends the
            // current auth state and then each change on the event stream.
            if (liveData != null) liveData.removeObservers(this);
            liveData = StateExtKt.toLiveData(ZalsaVelSDK.Instance.getUser().getState());
            liveData.observe(this, authState -> onUserAuthStateChanged(authState instanceof User.AuthState.LoggedIn, result));
            result.success(null);
        } else if (call.method.equals("LoginCard")) {
            String clientId = call.argument("clientId");
            String callbackURL = call.argument("callbackURL");
            // The SDK is initialised again before each login, and this also replaces the process
            // lifecycle observer.
            initZalsaVelSDK(clientId, callbackURL);
            onLoginClicked();
            result.success(null);
        } else if (call.method.equals("LogoutCard")) {
            onLogoutClicked();
            result.success(null);
        } else if (call.method.equals("Payment")) {
            // The amount arrives as a decimal string, e.g. "12.50".
            String itemAmount = call.argument("itemAmount");
            onChargeClicked(itemAmount);
            result.success(null);
        } else {
            // Unknown method names are reported back to Dart as not implemented.
            result.notImplemented();
        }
    }


    private void initZalsaVelSDK(String clientId, String callbackURL) {
        Log.e("clientId", clientId);
        Log.e("callbackURL", callbackURL);
        ZalsaVelSDK.Instance.init(this, clientId, callbackURL);
        // SdkLifecycle observes the whole process lifecycle, not just this activity, so each init
        // replaces the one observer of the process; adding it starts the SDK if the app is started.
        if (sdkLifecycle != null) ProcessLifecycleOwner.get().getLifecycle().removeObserver(sdkLifecycle);
        sdkLifecycle = new SdkLifecycle(ZalsaVelSDK.Instance);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(sdkLifecycle);
    }
}
