/*
 * Exposes JavaScript-callable methods that gate, start and stop the native tracking service and
 * that report or open related system settings screens. start chains the permission checks: the
 * location request returns to afterLocationPerm, which on API 33+ may request notifications and
 * return to afterNotifPerm. Both paths end in doStart, which checks the parameters, launches the
 * service and asks for a battery exemption at most once every three days. stop calls the service's
 * clearPrefs before stopping it, and status reads the service's static running flag. alertPerms
 * and openAlertPerm report and open the overlay, full-screen intent, notification and vendor
 * permission screens.
 */
package ir.talnono.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

/**
 * BbTracker — starts and stops the native location tracking service.
 * Permission flow: location first, then notifications on Android 13+.
 */
@CapacitorPlugin(
    name = "BbTracker",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "notifications", strings = {
            Manifest.permission.POST_NOTIFICATIONS
        })
    }
)
public class BbTrackerPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // When location is already granted the prompt is skipped; otherwise the framework calls
        // back by method name after the dialog, so the string must match the callback method
        // exactly.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterLocationPerm");
            return;
        }
        afterLocationPerm(call);
    }

    @PermissionCallback
    private void afterLocationPerm(PluginCall call) {
        // The callback runs whatever the user answered, so the grant is checked again here before
        // going on.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("location_denied");
            return;
        }
        // On Android 13+ ask for notification permission before starting the service.
        if (Build.VERSION.SDK_INT >= 33) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "afterNotifPerm");
                return;
            }
        }
        doStart(call);
    }

    @PermissionCallback
    private void afterNotifPerm(PluginCall call) {
        // The notification answer is not checked, so only the location grant is required to start.
        doStart(call);
    }

    private void doStart(PluginCall call) {
        // A missing url or token defaults to an empty string and ends in missing_params; a missing
        // intervalSec defaults to 20.
        String url = call.getString("url", "");
        String token = call.getString("token", "");
        int intervalSec = call.getInt("intervalSec", 20);
        if (url.isEmpty() || token.isEmpty()) {
            call.reject("missing_params");
            return;
        }
        Context ctx = getContext();
        Intent svc = new Intent(ctx, BbTrackerService.class);
        svc.putExtra("url", url);
        svc.putExtra("token", token);
        // Clamps the interval to the range 10 to 120 seconds: 5 becomes 10, 300 becomes 120, and
        // 20 stays 20.
        svc.putExtra("intervalSec", Math.max(10, Math.min(120, intervalSec)));
        // From API 26 the platform requires startForegroundService here, and the started service
        // must then promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(svc);
        } else {
            ctx.startService(svc);
        }
        // Runs after the service launch; askBatteryOnce swallows its own failures, so the call
        // still resolves with running true.
        askBatteryOnce(ctx);
        JSObject ret = new JSObject();
        ret.put("running", true);
        call.resolve(ret);
    }

    /**
     * Asks Android to exempt the app from battery optimization.
     * Shows the system dialog at most once per 3 days.
     */
    private void askBatteryOnce(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT < 23) return;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return;
            SharedPreferences sp = ctx.getSharedPreferences("bb_tracker", Context.MODE_PRIVATE);
            // With no stored value the default of 0 makes the elapsed time larger than the window,
            // so the first check always passes.
            long last = sp.getLong("battery_asked_at", 0);
            // The window is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, that is three days.
            if (System.currentTimeMillis() - last < 3L * 24 * 60 * 60 * 1000) return;
            // The timestamp is saved before the dialog is launched, so a launch that throws still
            // counts as an ask and suppresses retries for three days.
            sp.edit().putLong("battery_asked_at", System.currentTimeMillis()).apply();
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) { /* best-effort */ }
    }

    @PluginMethod
    public void batteryStatus(PluginCall call) {
        // Reports whether battery optimization is already exempt, without re-prompting.
        JSObject r = new JSObject();
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // Below API 23 there is no battery optimization, so it reports ignoring as true; a
            // null PowerManager or any exception reports false.
            boolean ignoring = Build.VERSION.SDK_INT < 23 || (pm != null
                && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
            r.put("ignoring", ignoring);
        } catch (Exception e) { r.put("ignoring", false); }
        call.resolve(r);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // clearPrefs runs before stopService, and the call resolves with running false without
        // checking whether a service was actually running.
        BbTrackerService.clearPrefs(ctx);
        ctx.stopService(new Intent(ctx, BbTrackerService.class));
        JSObject ret = new JSObject();
        ret.put("running", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void alertPerms(PluginCall call) {
        JSObject r = new JSObject();
        Context ctx = getContext();
        // "Display over other apps" permission.
        r.put("overlay", Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ctx));
        // Full-screen intent permission exists only from API 34; on older versions or on any error
        // this stays true, so false appears only when the system reports it.
        boolean fs = true;
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                fs = nm.canUseFullScreenIntent();
            }
        } catch (Exception e) { fs = true; }
        r.put("fullScreen", fs);
        boolean nt = true;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // As with fullScreen, a failure defaults to true rather than reporting notifications
            // as disabled.
            nt = nm.areNotificationsEnabled();
        } catch (Exception e) { nt = true; }
        r.put("notifications", nt);
        // String.valueOf turns a null manufacturer into "null", and Locale.ROOT keeps the
        // lowercasing independent of the device language.
        String mf = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        boolean miui = mf.contains("xiaomi") || mf.contains("redmi") || mf.contains("poco");
        r.put("miui", miui);
        call.resolve(r);
    }

    @PluginMethod
    public void openAlertPerm(PluginCall call) {
        // A missing or unknown kind falls through to the overlay screen, as do fullScreen below
        // API 34 and notifications below API 26.
        String kind = call.getString("kind", "overlay");
        Context ctx = getContext();
        try {
            Intent i;
            // Launches a vendor activity by explicit class name; if that throws, the app details
            // screen is used instead and is launched by the shared code below.
            if ("miuiBg".equals(kind)) {
                i = new Intent("miui.intent.action.APP_PERM_EDITOR");
                i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                i.putExtra("extra_pkgname", ctx.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(i); call.resolve(); return; }
                catch (Exception e) {
                    // اگر صفحهٔ مجوز مستقیم در دسترس نبود → صفحهٔ اطلاعات برنامه
                    i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
                }
            } else if ("fullScreen".equals(kind) && Build.VERSION.SDK_INT >= 34) {
                i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + ctx.getPackageName()));
            } else if ("notifications".equals(kind) && Build.VERSION.SDK_INT >= 26) {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                // Below API 23 there is no overlay settings screen, so it resolves without opening
                // anything.
                if (Build.VERSION.SDK_INT < 23) { call.resolve(); return; }
                i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Any launch failure rejects, including a failure of the app details fallback used by
            // the miuiBg branch.
            call.reject("open_failed");
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads the service's static field directly, with no query to the running service.
        ret.put("running", BbTrackerService.running);
        call.resolve(ret);
    }
}
