/*
 * Exposes native Android features to the JavaScript layer under the plugin name "BbApp": app
 * version and installer lookup, device-lock confirmation, opening URIs in other apps, configuring
 * the background poller in BbNotifyJob, and reading a one-time code from an SMS through the user
 * consent flow. Every plugin method settles its PluginCall with resolve, or with reject and a
 * short string code. The SMS flow is the only stateful part: pendingSms and smsReceiver hold one
 * outstanding request, and every exit goes through finish, which settles the call once and
 * unregisters the receiver. unlock and smsConsent get activity results back through
 * @ActivityCallback methods named by string.
 */
package ir.talnono.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "BbApp")
public class BbAppPlugin extends Plugin {

    /**
     * The one kept-alive call waiting for an SMS code; each smsConsent settles the earlier one as
     * "cancelled" and replaces it, and finish clears it before settling so a call is settled at
     * most once.
     */
    private PluginCall pendingSms;
    /**
     * Non-null only between smsConsent and the next stopSms; null means there is nothing to
     * unregister.
     */
    private BroadcastReceiver smsReceiver;

    @PluginMethod
    public void info(PluginCall call) {
        JSObject o = new JSObject();
        try {
            // If the lookup throws, versionCode is sent as 0 and versionName is absent.
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            o.put("versionName", pi.versionName);
            // On API 28+ the long version code is cast to int, keeping only its low 32 bits; older
            // releases read the deprecated int field.
            o.put("versionCode", Build.VERSION.SDK_INT >= 28
                    ? (int) pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) { o.put("versionCode", 0); }
        // Stays null when the lookup throws or no installer is recorded, and is then sent as an
        // empty string, so JS always receives a string.
        String installer = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            // API 30 replaced getInstallerPackageName with getInstallSourceInfo.
            if (Build.VERSION.SDK_INT >= 30) {
                installer = pm.getInstallSourceInfo(getContext().getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(getContext().getPackageName());
            }
        } catch (Exception ignored) {}
        o.put("installer", installer == null ? "" : installer);
        call.resolve(o);
    }

    private KeyguardManager keyguard() {
        return (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    }

    @PluginMethod
    public void lockInfo(PluginCall call) {
        KeyguardManager km = keyguard();
        JSObject o = new JSObject();
        o.put("available", km != null && km.isDeviceSecure());
        call.resolve(o);
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        KeyguardManager km = keyguard();
        // Same test as lockInfo; without a secure lock screen there is nothing to confirm, so the
        // call rejects before any UI is shown.
        if (km == null || !km.isDeviceSecure()) { call.reject("no_lock"); return; }
        String title = call.getString("title", "بسته‌بر");
        // Below API 29 the prompt cannot offer the device credential fallback, so the older
        // confirm-credential screen is used instead.
        if (Build.VERSION.SDK_INT < 29) { keyguardUnlock(call, km, title); return; }
        getActivity().runOnUiThread(() -> {
            try {
                BiometricPrompt.Builder b = new BiometricPrompt.Builder(getActivity()).setTitle(title);
                if (Build.VERSION.SDK_INT >= 30) {
                    // Accepts weak biometrics or the device PIN, pattern or password; on API 29
                    // setDeviceCredentialAllowed gives the same credential fallback.
                    b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                } else {
                    b.setDeviceCredentialAllowed(true);
                }
                // The CancellationSignal is not stored, so nothing in this class cancels the
                // prompt; callbacks run on the main executor.
                b.build().authenticate(new CancellationSignal(),
                        ContextCompat.getMainExecutor(getContext()),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override public void onAuthenticationSucceeded(
                                    BiometricPrompt.AuthenticationResult r) { call.resolve(); }
                            // Any terminal error, including dismissing the prompt, rejects with
                            // "failed"; onAuthenticationFailed is not overridden, so a single
                            // unrecognised attempt leaves the prompt open.
                            @Override public void onAuthenticationError(int code, CharSequence s) {
                                call.reject("failed");
                            }
                        });
            } catch (Exception e) {
                // fall back to the system credential screen
                keyguardUnlock(call, km, title);
            }
        });
    }

    /**
     * Hands the result to unlockResult by method name; a null intent means no secure lock and is
     * reported as "no_lock".
     */
    private void keyguardUnlock(PluginCall call, KeyguardManager km, String title) {
        try {
            @SuppressWarnings("deprecation")
            Intent i = km.createConfirmDeviceCredentialIntent(title, null);
            if (i == null) { call.reject("no_lock"); return; }
            startActivityForResult(call, i, "unlockResult");
        } catch (Exception e) { call.reject("failed"); }
    }

    @ActivityCallback
    private void unlockResult(PluginCall call, ActivityResult result) {
        // A result with no saved call settles nothing.
        if (call == null) return;
        // Only RESULT_OK counts; backing out of the credential screen rejects with "failed".
        if (result.getResultCode() == Activity.RESULT_OK) call.resolve();
        else call.reject("failed");
    }

    // Opens the given URL in an external app.
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url", "");
        if (url.isEmpty()) { call.reject("no_url"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no installed app handles the URI, startActivity throws and the call rejects with
            // "open_failed".
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("open_failed"); }
    }

    // ---- background notifications ----

    @PluginMethod
    public void setNotifyAuth(PluginCall call) {
        String base = call.getString("base", "");
        String token = call.getString("token", "");
        String role = call.getString("role", "");
        // base must use https, token must be 1 to 200 characters, and role must be exactly
        // "driver" or "customer"; otherwise the stored auth is left unchanged.
        if (!base.startsWith("https://")
                || token.isEmpty() || token.length() > 200
                || !("driver".equals(role) || "customer".equals(role))) {
            call.reject("bad_params"); return;
        }
        // Trailing slashes are stripped so that base + "/api/notify/ping" has a single slash; a
        // base ending in "//" loses both.
        BbNotifyJob.setAuth(getContext(), base.replaceAll("/+$", ""), token, role);
        call.resolve();
    }

    @PluginMethod
    public void clearNotifyAuth(PluginCall call) {
        // Wipes stored auth and cursors and cancels the periodic job, so polling stays off until
        // setNotifyAuth runs again.
        BbNotifyJob.clearAuth(getContext());
        call.resolve();
    }

    // receives the user's per-event sound choice from JS (a two-digit index,
    // the literal "off", or null to keep the current choice)
    @PluginMethod
    public void setSounds(PluginCall call) {
        // Invalid or missing values become null and setSounds skips nulls, so {offer:"07",
        // msg:"x"} stores only offer and leaves support and msg as they were.
        BbNotifyJob.setSounds(getContext(),
                sndArg(call, "offer"), sndArg(call, "support"), sndArg(call, "msg"));
        call.resolve();
    }

    private static String sndArg(PluginCall call, String key) {
        String v = call.getString(key, null);
        // Accepts exactly two ASCII digits or "off"; "7" and "007" both become null.
        return (v != null && (v.equals("off") || v.matches("\\d\\d"))) ? v : null;
    }

    // ---- SMS User Consent API (reads a one-time code from an incoming SMS) ----

    @PluginMethod
    public void smsConsent(PluginCall call) {
        // An earlier request, e.g. before a resend tap, is rejected with "cancelled" and its receiver
        // unregistered before pendingSms is replaced.
        finish(null, "cancelled");
        pendingSms = call;
        // Keep-alive lets the call outlive this method so the receiver or consentResult can settle
        // it later.
        call.setKeepAlive(true);
        smsReceiver = new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
            @Override public void onReceive(Context ctx, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle b = intent.getExtras();
                // Broadcasts without extras or status are ignored and the wait continues.
                if (b == null) return;
                Status status = (Status) b.get(SmsRetriever.EXTRA_STATUS);
                if (status == null) return;
                // On success the consent screen is launched against pendingSms and the user's
                // choice arrives in consentResult; any other status ends the request as "timeout".
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    Intent consent = b.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (consent != null && pendingSms != null) {
                        try {
                            startActivityForResult(pendingSms, consent, "consentResult");
                        } catch (Exception e) { finish(null, "consent_failed"); }
                    }
                } else finish(null, "timeout");
            }
        };
        try {
            // Senders must hold SmsRetriever.SEND_PERMISSION, so the exported receiver accepts
            // only broadcasts from holders of that permission.
            ContextCompat.registerReceiver(getContext(), smsReceiver,
                    new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION, null,
                    ContextCompat.RECEIVER_EXPORTED);
            // A null sender filter accepts a message from any sender; if the consent task fails,
            // the call rejects with "unavailable".
            SmsRetriever.getClient(getContext()).startSmsUserConsent(null)
                    .addOnFailureListener(e -> finish(null, "unavailable"));
        } catch (Exception e) { finish(null, "unavailable"); }
    }

    @PluginMethod
    public void cancelSms(PluginCall call) {
        // Rejects the pending SMS call, if one exists, with "cancelled" and resolves this separate
        // cancelSms call either way.
        finish(null, "cancelled");
        call.resolve();
    }

    @ActivityCallback
    private void consentResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            // Declining the consent screen, or a result with no data, rejects with "denied".
            finish(null, "denied"); return;
        }
        String msg = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        String code = null;
        if (msg != null) {
            String digits = msg;
            // normalise Persian/Arabic-Indic digits first
            for (int i = 0; i < 10; i++) {
                // Each character at index i in either string becomes the ASCII digit i, because
                // the pattern below matches ASCII digits only.
                digits = digits.replace("۰۱۲۳۴۵۶۷۸۹".charAt(i), (char) ('0' + i));
                digits = digits.replace("٠١٢٣٤٥٦٧٨٩".charAt(i), (char) ('0' + i));
            }
            // Takes the first run of 4 to 8 digits not touching another digit; "code 12345, ref 9"
            // yields 12345, while a lone 9-digit run yields nothing because the lookarounds forbid
            // matching part of it.
            Matcher m = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)").matcher(digits);
            if (m.find()) code = m.group(1);
        }
        // No match rejects with "no_code".
        finish(code, code == null ? "no_code" : null);
    }

    private void finish(String code, String err) {
        // The call is taken and cleared before the receiver is removed, so a later broadcast or
        // cancel finds null and does nothing; a code resolves {code}, otherwise err is used,
        // defaulting to "failed".
        PluginCall call = pendingSms;
        pendingSms = null;
        stopSms();
        if (call == null) return;
        call.setKeepAlive(false);
        if (code != null) {
            JSObject o = new JSObject();
            o.put("code", code);
            call.resolve(o);
        } else call.reject(err == null ? "failed" : err);
    }

    private void stopSms() {
        if (smsReceiver != null) {
            // Unregistering a receiver that is no longer registered throws; that is ignored.
            try { getContext().unregisterReceiver(smsReceiver); } catch (Exception ignored) {}
            smsReceiver = null;
        }
    }

    @Override
    protected void handleOnDestroy() { stopSms(); }
}
