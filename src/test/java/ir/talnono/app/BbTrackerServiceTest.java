package ir.talnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BbTrackerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Goes online through the bridge as the page does and runs the service it starts. */
    private ServiceController<BbTrackerService> online(Page page, String token) throws Exception {
        String base = Backend.start("stubs/data.json", "drv1,cust1:customer");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        page.call("BbTracker", "start", "{\"url\":\"" + base + "/api/drivers/location\",\"token\":\"" + token
                + "\",\"intervalSec\":10}");
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BbTrackerService.class, started).create().startCommand(0, 1);
    }

    /** Gives the device a fix and waits until the stand-in has received the given number of reports. */
    private static String fix(boolean mock, int reports) throws Exception {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(35.7);
        loc.setLongitude(51.4);
        loc.setAccuracy(12.4f);
        loc.setTime(System.currentTimeMillis());
        loc.setMock(mock);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 300; i++) {
            List<String> got = Backend.lines("location");
            if (got.size() >= reports) return got.get(reports - 1);
            Thread.sleep(20);
        }
        throw new AssertionError("no location report");
    }

    @Test
    public void runningServiceReportsTheLocation() throws Exception {
        int before = Backend.lines("location").size();
        online(new Page(), "drv1");
        assertTrue(fix(false, before + 1).endsWith(" {\"lat\":35.700000,\"lng\":51.400000,\"acc\":12,\"src\":\"bg\"}"));
    }
}
