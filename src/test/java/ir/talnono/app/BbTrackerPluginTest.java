package ir.talnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BbTrackerPluginTest {

    private static final String LOCATION = "{\"url\":\"https://api.talnono.ir/api/drivers/location\",\"token\":\"t1\"";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Page page = new Page();

    private Object call(String method, String options) throws Exception {
        return Page.outcome(page.call("BbTracker", method, options));
    }

    /** Plays the user on the permission dialog the app opened, and says which permissions it asked for. */
    private String answerDialog(boolean grant) {
        PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions[i]);
        }
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return String.join(",", asked.requestedPermissions);
    }

    /** Waits until the app opens a permission dialog other than the one answered before. */
    private static void awaitDialog(Page page, PermissionsRequest answered) throws InterruptedException {
        for (int i = 0; shadowOf(page.activity).getLastRequestedPermission() == answered; i++) {
            if (i > 300) throw new AssertionError("no permission dialog");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void startAsksLocationThenNotificationsAndStartsTheService() throws Exception {
        String id = page.post("BbTracker", "start", LOCATION + ",\"intervalSec\":30}");
        awaitDialog(page, null);
        PermissionsRequest location = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION + "," + Manifest.permission.ACCESS_COARSE_LOCATION,
                answerDialog(true));
        awaitDialog(page, location);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerDialog(false));
        assertEquals(true, ((JSONObject) Page.outcome(page.answer(id))).get("running"));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BbTrackerService.class.getName(), started.getComponent().getClassName());
        assertEquals("https://api.talnono.ir/api/drivers/location", started.getStringExtra("url"));
        assertEquals("t1", started.getStringExtra("token"));
        assertEquals(30, started.getIntExtra("intervalSec", 0));
    }

    @Test
    public void startClampsTheIntervalAndRejectsMissingParamsOrDeniedLocation() throws Exception {
        String denied = page.post("BbTracker", "start", LOCATION + "}");
        awaitDialog(page, null);
        answerDialog(false);
        assertEquals("location_denied", Page.outcome(page.answer(denied)));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("missing_params", call("start", "{\"url\":\"https://api.talnono.ir/x\"}"));
        assertEquals("missing_params", call("start", "{\"token\":\"t1\"}"));
        int[][] clamps = {{5, 10}, {300, 120}};
        for (int[] c : clamps) {
            call("start", LOCATION + ",\"intervalSec\":" + c[0] + "}");
            assertEquals(c[1], shadowOf(app).getNextStartedService().getIntExtra("intervalSec", 0));
        }
        call("start", LOCATION + "}");
        assertEquals(20, shadowOf(app).getNextStartedService().getIntExtra("intervalSec", 0));
    }

    private Intent nextScreen() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void batteryExemptionIsAskedAtMostOnceInThreeDays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        call("start", LOCATION + "}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextScreen().getAction());
        call("start", LOCATION + "}");
        assertNull(nextScreen());
        SharedPreferences sp = app.getSharedPreferences("bb_tracker", Context.MODE_PRIVATE);
        sp.edit().putLong("battery_asked_at", sp.getLong("battery_asked_at", 0) - 3L * 24 * 60 * 60 * 1000).commit();
        call("start", LOCATION + "}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextScreen().getAction());
    }

    @Test
    public void stopEndsTheServiceAndClearsItsSettings() throws Exception {
        Intent start = new Intent(app, BbTrackerService.class).putExtra("url", "https://api.talnono.ir/x")
                .putExtra("token", "t1").putExtra("intervalSec", 20);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<BbTrackerService> service = Robolectric.buildService(BbTrackerService.class, start)
                .create().startCommand(0, 1);
        assertEquals(true, ((JSONObject) call("status", "{}")).get("running"));

        assertEquals(false, ((JSONObject) call("stop", "{}")).get("running"));
        assertEquals(BbTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("bb_tracker", Context.MODE_PRIVATE).getAll().isEmpty());
        service.destroy();
        assertEquals(false, ((JSONObject) call("status", "{}")).get("running"));
    }

    @Test
    public void alertPermissionsAreReportedAndTheirScreensOpened() throws Exception {
        assertEquals(false, ((JSONObject) call("batteryStatus", "{}")).get("ignoring"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, ((JSONObject) call("batteryStatus", "{}")).get("ignoring"));

        ShadowSettings.setCanDrawOverlays(true);
        ShadowBuild.setManufacturer("Xiaomi");
        JSONObject perms = (JSONObject) call("alertPerms", "{}");
        assertEquals(true, perms.get("overlay"));
        assertEquals(true, perms.get("notifications"));
        assertEquals(true, perms.get("miui"));
        assertTrue(perms.has("fullScreen"));

        String[][] screens = {
                {"fullScreen", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
                {"notifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"miuiBg", "miui.intent.action.APP_PERM_EDITOR"}};
        for (String[] s : screens) {
            call("openAlertPerm", "{\"kind\":\"" + s[0] + "\"}");
            assertEquals(s[0], s[1], nextScreen().getAction());
        }

        shadowOf(app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new android.content.pm.ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + app.getPackageName())), details);
        call("openAlertPerm", "{\"kind\":\"miuiBg\"}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextScreen().getAction());
        assertEquals("open_failed", call("openAlertPerm", "{\"kind\":\"overlay\"}"));
    }
}
