package ir.talnono.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent launch(String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(key, value);
    }

    private static String pageCallAfterDelay(Page page) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        return shadowOf(page.webView()).getLastEvaluatedJavascript();
    }

    @Test
    public void notificationExtraOpensItsSectionOnceAndIsRemoved() {
        Page page = new Page(launch("bbOpen", "messages"));
        assertTrue(pageCallAfterDelay(page).contains("window.bbOpenFromNotif('messages')"));
        assertFalse(page.activity.getIntent().hasExtra("bbOpen"));

        Intent other = launch("bbOpen", "chat");
        page.controller.newIntent(other);
        assertTrue(pageCallAfterDelay(page).contains("window.bbOpenFromNotif('support')"));
        assertFalse(other.hasExtra("bbOpen"));
    }

    @Test
    public void offerShowsOverLockScreenUntilPauseAndResumeClearsTheAlert() {
        Page page = new Page(launch("bbOffer", "1"));
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        assertTrue(shadowOf(page.activity).getTurnScreenOn());
        assertTrue(BbTrackerService.appVisible);

        page.controller.pause();
        assertFalse(shadowOf(page.activity).getShowWhenLocked());
        assertFalse(shadowOf(page.activity).getTurnScreenOn());
        assertFalse(BbTrackerService.appVisible);

        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        nm.notify(2301, new Notification.Builder(page.activity, "bb_offer_01").build());
        page.controller.resume();
        assertTrue(BbTrackerService.appVisible);
        assertNull(shadowOf(nm).getNotification(2301));
    }
}
