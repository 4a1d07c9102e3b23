/*
 * Hosts the Capacitor bridge, registers the two native plugins and acts on the extras of the
 * intents that open it. A bbOffer extra lets the window appear over the lock screen and turn the
 * screen on, and a bbOpen extra makes the page open the messages or support section. onNewIntent
 * runs the same handling when an existing instance receives a new intent. Resume and pause update
 * BbTrackerService.appVisible; on resume the overlay is dismissed and notification 2301 is
 * cancelled, and on pause lock-screen display is turned off.
 */
package ir.talnono.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register native plugins BEFORE super.onCreate() loads the bridge
        registerPlugin(BbTrackerPlugin.class);
        registerPlugin(BbAppPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs on every creation, so a plain launch without bbOffer leaves lock-screen display
        // off.
        showOnLock(getIntent());
        // زمان‌بندی کار بررسی اعلان‌ها
        BbNotifyJob.schedule(this);
        // اگر برنامه با ضربه روی اعلان باز شده، بخش مربوط را باز کن
        openFromNotif(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showOnLock(intent);
        openFromNotif(intent);
    }

    // ضربه روی اعلان → باز کردن خودکار بخش «پیام‌ها» یا «حمایت»
    private void openFromNotif(Intent intent) {
        if (intent == null || !intent.hasExtra("bbOpen")) return;
        final String kind = intent.getStringExtra("bbOpen");
        // Any value other than "messages", including null, selects "support", so the script only
        // ever gets one of two fixed literals.
        final String section = "messages".equals(kind) ? "messages" : "support";
        // Removing the extra means later reads of this same Intent object no longer see it, so the
        // section is not reopened from it.
        intent.removeExtra("bbOpen");
        // WebView/جاوااسکریپت زمان می‌برد تا حاضر شود، پس چند بار تلاش می‌کنیم؛
        // یک قفل گلوبال جلوی باز شدن چندبارهٔ بخش را می‌گیرد.
        final Handler h = new Handler(Looper.getMainLooper());
        // Tries at 1.2 s, 3.5 s and 7 s. The page-side __bbNotifOpened flag lets only the first
        // attempt that finds bbOpenFromNotif act. The flag resets after 9 s, which is longer than
        // the 5.8 s between the first and last attempt, so the later attempts are skipped.
        for (long d : new long[]{1200, 3500, 7000}) {
            h.postDelayed(() -> {
                try {
                    getBridge().getWebView().evaluateJavascript(
                        "(function(){try{if(window.__bbNotifOpened)return;" +
                        "if(typeof window.bbOpenFromNotif==='function'){window.__bbNotifOpened=1;" +
                        "window.bbOpenFromNotif('" + section + "');" +
                        "setTimeout(function(){window.__bbNotifOpened=0},9000);}" +
                        "}catch(e){}})()", null);
                } catch (Exception ignored) {}
            }, d);
        }
    }

    // When a trip-offer alert opens the app, show it ON TOP of the lock screen (no unlock needed).
    private void showOnLock(Intent intent) {
        // A null intent, as passed from onPause, gives false and so clears both settings.
        boolean lock = intent != null && intent.hasExtra("bbOffer");
        try {
            // API 27 and later use the activity methods; older versions set or clear the
            // equivalent window flags.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(lock);
                setTurnScreenOn(lock);
            } else if (lock) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set true here and false in onPause, so it tracks whether this activity is in the
        // foreground.
        BbTrackerService.appVisible = true;
        // وقتی برنامه جلوست، لایهٔ هشدار شناور را (اگر مانده باشد) قطعاً جمع کن
        BbTrackerService.dismissOverlay();
        // نیازی به اعلان پشتیبان وقتی برنامه جلوست نیست
        try { ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2301); } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so the flag is already false while the pause completes.
        BbTrackerService.appVisible = false;
        // پس از خروج از برنامه، نمایشِ روی قفل تمام شود تا رفتار گوشی عادی بماند
        showOnLock(null);
        super.onPause();
    }
}
