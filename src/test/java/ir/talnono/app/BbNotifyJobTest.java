package ir.talnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BbNotifyJobTest {

    private static final String S40 = "{\"id\":40,\"text\":\"بررسی شد\"}", M7 = "{\"id\":7,\"text\":\"جمعه تعطیل است\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final SharedPreferences auth = app.getSharedPreferences("bb_notify", 0);
    private final Page page = new Page();

    /** Gives the stand-in these support replies and messages, then runs the job's poll as the service does. */
    private void poll(String support, String msgs) throws Exception {
        Files.writeString(Paths.get("target/backend.json"), "{\"support\":[" + support + "],\"msgs\":[" + msgs + "]}");
        BbNotifyJob.poll(app);
    }

    /** Logs in through the bridge, leaves the app and takes the first poll, which posts nothing. */
    private void login(String token) throws Exception {
        poll(S40, M7);
        String base = Backend.start("target/backend.json", "drv1,cust1:customer");
        page.call("BbApp", "setNotifyAuth", "{\"base\":\"" + base + "\",\"token\":\"" + token + "\",\"role\":\"driver\"}");
        page.controller.pause();
        poll(S40, M7);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void laterPollPostsSupportRepliesAndMessagesThatOpenTheirSection() throws Exception {
        login("drv1");
        poll(S40 + ",{\"id\":41,\"text\":\"پاسخ اول\"},{\"id\":42,\"text\":\"پاسخ دوم\"}", M7 + ",{\"id\":8,\"text\":\"پیام تازه\"}");
        Notification support = shadowOf(notifications).getNotification(23711);
        assertEquals("💬 پاسخِ پشتیبانیِ بسته‌بر (2)", support.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("پاسخ اول", support.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(support.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("support", tap.getStringExtra("bbOpen"));
        Notification msg = shadowOf(notifications).getNotification(23712);
        assertEquals("📣 پیامِ بسته‌بر", msg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("پیام تازه", msg.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("messages", shadowOf(msg.contentIntent).getSavedIntent().getStringExtra("bbOpen"));
    }

    @Test
    public void cursorsNeverGoBackNothingShowsWhileVisibleAndA401LogsOut() throws Exception {
        login("drv1");
        poll("", "");
        assertEquals(40, auth.getLong("s", 0));
        page.controller.resume();
        poll("{\"id\":41,\"text\":\"پاسخ\"}", M7);
        assertEquals(41, auth.getLong("s", 0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        page.call("BbApp", "setNotifyAuth", "{\"base\":\"" + auth.getString("base", "") + "\",\"token\":\"nobody\",\"role\":\"driver\"}");
        BbNotifyJob.poll(app);
        assertTrue(auth.getAll().isEmpty());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(2371));
    }

    @Test
    public void messageChannelFollowsTheChosenSoundOnePerPrefix() throws Exception {
        login("drv1");
        page.call("BbApp", "setSounds", "{\"msg\":\"07\"}");
        poll(S40, M7 + ",{\"id\":8,\"text\":\"پیام\"}");
        String channel = shadowOf(notifications).getNotification(23712).getChannelId();
        assertEquals("bb_msg_07", channel);
        assertEquals("android.resource://ir.talnono.app/" + R.raw.bb_s07, notifications.getNotificationChannel(channel).getSound().toString());

        page.call("BbApp", "setSounds", "{\"msg\":\"off\"}");
        poll(S40, M7 + ",{\"id\":9,\"text\":\"پیام\"}");
        assertNull(notifications.getNotificationChannel("bb_msg_off").getSound());
        assertNull(notifications.getNotificationChannel("bb_msg_07"));
    }
}
