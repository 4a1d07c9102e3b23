package ir.talnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BbTrackerServiceTest {

    private static final String TAJRISH = "{\"c\":\"B-1041\",\"from\":\"تجریش\",\"to\":\"میدان آزادی\",\"price\":185000,\"km\":2.4},"
            + "{\"c\":\"B-1042\",\"from\":\"ونک\",\"to\":\"ونک\",\"price\":90000,\"km\":0.8}";
    private static final String PUNAK = ",{\"c\":\"B-1043\",\"from\":\"پونک\",\"to\":\"\",\"price\":0}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final Page page = new Page();

    /** Gives the stand-in these open offers. */
    private static void offers(String list) throws Exception {
        Files.writeString(Paths.get("target/backend.json"), "{\"offers\":[" + list + "]}");
    }

    /** Goes online through the bridge as the page does, with the two Tajrish and Vanak offers open. */
    private ServiceController<BbTrackerService> online(String token) throws Exception {
        offers(TAJRISH);
        String base = Backend.start("target/backend.json", "drv1,cust1:customer");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        page.call("BbTracker", "start", "{\"url\":\"" + base + "/api/drivers/location\",\"token\":\"" + token
                + "\",\"intervalSec\":10}");
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BbTrackerService.class, started).create().startCommand(0, 1);
    }

    /** Gives the device a fix. */
    private static void fix(boolean mock) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(35.7);
        loc.setLongitude(51.4);
        loc.setAccuracy(12.4f);
        loc.setMock(mock);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the stand-in has received the given number of reports, and returns the last. */
    private static String report(int reports) throws Exception {
        for (int i = 0; i < 300; i++) {
            List<String> got = Backend.lines("location");
            if (got.size() >= reports) return got.get(reports - 1);
            Thread.sleep(20);
        }
        throw new AssertionError("no location report");
    }

    /** Waits until the service has stopped itself, and says whether its stored settings are gone. */
    private boolean stoppedAndCleared(Service service) throws Exception {
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(service).isStoppedBySelf() && app.getSharedPreferences("bb_tracker", 0).getAll().isEmpty();
    }

    /**
     * Lets one interval pass, then waits for offer notification 2301 (null when none comes). The
     * service times its pings by the real clock, so a ping after another first waits 10 s of it.
     */
    private Notification tickForOffer(boolean again) throws Exception {
        if (again) Thread.sleep(10_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(notifications).getNotification(2301);
            if (n != null) return n;
            Thread.sleep(20);
        }
        return null;
    }

    private static View overlayView(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View v : windows.getViews()) v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void runningServiceReportsTheLocation() throws Exception {
        int before = Backend.lines("location").size();
        online("drv1");
        fix(false);
        assertTrue(report(before + 1).endsWith(" {\"lat\":35.700000,\"lng\":51.400000,\"acc\":12,\"src\":\"bg\"}"));
    }

    @Test
    public void mockFixIsMarkedRefusedTokensStopAndStickyRestartResumes() throws Exception {
        int before = Backend.lines("location").size();
        online("drv1").destroy();
        ServiceController<BbTrackerService> restarted = Robolectric.buildService(BbTrackerService.class).create();
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 2));
        fix(true);
        assertTrue(report(before + 1).endsWith("\"src\":\"bg\",\"mock\":true}"));
        restarted.destroy();

        for (String token : new String[] {"nobody", "cust1"}) {
            ServiceController<BbTrackerService> refused = online(token);
            fix(false);
            assertTrue(token, stoppedAndCleared(refused.get()));
            refused.destroy();
        }
        BbTrackerService none = Robolectric.buildService(BbTrackerService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, none.onStartCommand(null, 0, 3));
        assertTrue(shadowOf(none).isStoppedBySelf());
    }

    @Test
    public void newOfferIsAlertedWithRoutePriceAndDistance() throws Exception {
        online("drv1");
        page.controller.pause().stop();
        Notification n = tickForOffer(false);
        assertEquals("🔔 سفارشِ تازه (2 مورد): تجریش ← میدان آزادی", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("185,000 تومان · 2.4 کیلومتر تا مبدأ — برایِ دیدن بزنید", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("B-1041", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("bbOffer"));
    }

    @Test
    public void offersSeenWhileVisibleOrAlertedBeforeAreNotAlertedAgain() throws Exception {
        online("drv1");
        assertNull(tickForOffer(false));
        page.controller.pause().stop();
        offers(TAJRISH + PUNAK);
        assertEquals("🔔 سفارشِ تازه: پونک", tickForOffer(true).extras.getString(Notification.EXTRA_TITLE));
        notifications.cancelAll();
        assertNull(tickForOffer(true));
    }

    @Test
    public void overlayCardShowsTwoButtonsClosesOnBastanAndAfterFortySeconds() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        online("drv1");
        page.controller.pause().stop();
        tickForOffer(false);
        assertTrue(overlayView("مشاهده و پذیرش") != null);
        overlayView("بستن").performClick();
        assertNull(overlayView("بستن"));

        notifications.cancelAll();
        offers(TAJRISH + PUNAK);
        tickForOffer(true);
        assertTrue(overlayView("بستن") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNull(overlayView("بستن"));
    }
}
