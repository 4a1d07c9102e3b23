package ir.talnono.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start: MainActivity launched in its host with the backend stand-in from stubs/ running (data file
 * and token from -Dstub.data and -Dstub.token); goes online as the page does, leaves the app, and
 * prints the bridge's answer, the notifications posted and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String base = Backend.start(System.getProperty("stub.data"), System.getProperty("stub.token"));
        Application app = RuntimeEnvironment.getApplication();
        // The user allows location and notifications when the app asks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Page page = new Page();
        System.out.println("BbTracker.start -> " + Page.outcome(page.call("BbTracker", "start", "{\"url\":\"" + base
                + "/api/drivers/location\",\"token\":\"" + System.getProperty("stub.token") + "\",\"intervalSec\":10}")));
        Robolectric.buildService(BbTrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The device's GPS gets a fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        fix.setAccuracy(12);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        page.controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 250 && (nm.getActiveNotifications().length < 2 || Backend.lines("location").isEmpty()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("notification " + n.getId() + ": " + n.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("stand-in received:");
        Backend.lines("location").forEach(System.out::println);
    }
}
