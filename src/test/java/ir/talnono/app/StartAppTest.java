package ir.talnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launchBringsUpBridgeWithPluginsAndSchedulesNotifyJob() throws Exception {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("BbTracker"));
        assertNotNull(page.activity.getBridge().getPlugin("BbApp"));
        JobInfo job = page.activity.getSystemService(JobScheduler.class).getPendingJob(2371);
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
    }
}
