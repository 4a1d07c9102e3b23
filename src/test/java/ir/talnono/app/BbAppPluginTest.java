package ir.talnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.job.JobScheduler;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BbAppPluginTest {

    private final Page page = new Page();

    private Object call(String method, String options) throws Exception {
        return Page.outcome(page.call("BbApp", method, options));
    }

    @Test
    public void infoReportsManifestVersionAndEmptyInstaller() throws Exception {
        JSONObject info = (JSONObject) call("info", "{}");
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("", info.getString("installer"));
    }

    /** Waits, as the user does, until the app shows the prompt. */
    private static void awaitPrompt() throws InterruptedException {
        while (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void unlockResolvesOnConfirmationAndFailsWhenBackedOut() throws Exception {
        assertEquals(false, ((JSONObject) call("lockInfo", "{}")).get("available"));
        assertEquals("no_lock", call("unlock", "{}"));

        shadowOf(page.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertEquals(true, ((JSONObject) call("lockInfo", "{}")).get("available"));
        String confirmed = page.post("BbApp", "unlock", "{\"title\":\"t\"}");
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(page.answer(confirmed).getBoolean("success"));

        String backedOut = page.post("BbApp", "unlock", "{}");
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "back");
        assertEquals("failed", Page.outcome(page.answer(backedOut)));
    }

    /** Holds the Play services connection, so the consent request waits for the device's SMS. */
    private static void holdPlayServices() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("GoogleApiHandler")) shadowOf(looper).pause();
        }
    }

    private static void awaitSmsReceiver() throws InterruptedException {
        while (!shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(SmsRetriever.SMS_RETRIEVED_ACTION))) Thread.sleep(5);
    }

    /** Plays the device: the SMS-retrieved broadcast with a status and, then, the consent screen's result. */
    private Object smsCode(int status, int consentResult, String sms) throws Exception {
        String id = page.post("BbApp", "smsConsent", "{}");
        awaitSmsReceiver();
        page.activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent")));
        shadowOf(Looper.getMainLooper()).idle();
        if (status == CommonStatusCodes.SUCCESS) {
            Intent screen = shadowOf(page.activity).getNextStartedActivityForResult().intent;
            shadowOf(page.activity).receiveResult(screen, consentResult,
                    new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        }
        return Page.outcome(page.answer(id));
    }

    @Test
    public void smsConsentReadsTheCodeOrSaysWhyNot() throws Exception {
        assertEquals("unavailable", call("smsConsent", "{}"));
        holdPlayServices();
        // The SMS comes from Play services, which holds the permission the receiver asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        assertEquals("48213", ((JSONObject) smsCode(CommonStatusCodes.SUCCESS, Activity.RESULT_OK,
                "کد ورود شما: ۴۸۲۱۳")).getString("code"));
        assertEquals("7390", ((JSONObject) smsCode(CommonStatusCodes.SUCCESS, Activity.RESULT_OK,
                "رمز ٧٣٩٠ ref 12")).getString("code"));
        assertEquals("no_code", smsCode(CommonStatusCodes.SUCCESS, Activity.RESULT_OK, "123456789"));
        assertEquals("denied", smsCode(CommonStatusCodes.SUCCESS, Activity.RESULT_CANCELED, null));
        assertEquals("timeout", smsCode(CommonStatusCodes.TIMEOUT, 0, null));

        String pending = page.post("BbApp", "smsConsent", "{}");
        awaitSmsReceiver();
        assertTrue(page.call("BbApp", "cancelSms", "{}").getBoolean("success"));
        assertEquals("cancelled", Page.outcome(page.answer(pending)));
    }

    @Test
    public void openExternalStartsAViewIntentOrRejects() throws Exception {
        assertTrue(page.call("BbApp", "openExternal", "{\"url\":\"https://talnono.ir/help\"}").getBoolean("success"));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://talnono.ir/help", view.getDataString());
        assertEquals("no_url", call("openExternal", "{}"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("open_failed", call("openExternal", "{\"url\":\"geo:35.7,51.4\"}"));
    }

    private static SharedPreferences notifyPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(BbNotifyJob.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void notifyAuthIsStoredWithTheJobAndClearedWithIt() throws Exception {
        JobScheduler jobs = page.activity.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        assertTrue(page.call("BbApp", "setNotifyAuth",
                "{\"base\":\"https://api.talnono.ir//\",\"token\":\"t1\",\"role\":\"driver\"}").getBoolean("success"));
        assertEquals("https://api.talnono.ir", notifyPrefs().getString("base", null));
        assertEquals("t1", notifyPrefs().getString("token", null));
        assertNotNull(jobs.getPendingJob(BbNotifyJob.JOB_ID));

        assertTrue(page.call("BbApp", "clearNotifyAuth", "{}").getBoolean("success"));
        assertTrue(notifyPrefs().getAll().isEmpty());
        assertNull(jobs.getPendingJob(BbNotifyJob.JOB_ID));
    }

    @Test
    public void notifyAuthRejectsBadParamsAndKeepsCursorsOnlyForTheSameAccount() throws Exception {
        String tooLong = new String(new char[201]).replace('\0', 'x');
        for (String bad : new String[]{
                "{\"base\":\"http://api.talnono.ir\",\"token\":\"t1\",\"role\":\"driver\"}",
                "{\"base\":\"https://api.talnono.ir\",\"token\":\"\",\"role\":\"driver\"}",
                "{\"base\":\"https://api.talnono.ir\",\"token\":\"" + tooLong + "\",\"role\":\"driver\"}",
                "{\"base\":\"https://api.talnono.ir\",\"token\":\"t1\",\"role\":\"admin\"}"}) {
            assertEquals(bad, "bad_params", call("setNotifyAuth", bad));
        }
        assertFalse(notifyPrefs().contains("token"));

        String driver = "{\"base\":\"https://api.talnono.ir\",\"token\":\"t1\",\"role\":\"driver\"}";
        call("setNotifyAuth", driver);
        notifyPrefs().edit().putLong("s", 40).putLong("m", 7).commit();
        call("setNotifyAuth", driver);
        assertEquals(40, notifyPrefs().getLong("s", 0));
        call("setNotifyAuth", driver.replace("driver", "customer"));
        assertFalse(notifyPrefs().contains("s") || notifyPrefs().contains("m"));
        notifyPrefs().edit().putLong("s", 40).putLong("m", 7).commit();
        call("setNotifyAuth", driver.replace("driver", "customer").replace("t1", "t2"));
        assertFalse(notifyPrefs().contains("s") || notifyPrefs().contains("m"));
    }

    @Test
    public void setSoundsStoresTwoDigitsOrOffAndIgnoresTheRest() throws Exception {
        SharedPreferences sounds = RuntimeEnvironment.getApplication()
                .getSharedPreferences(BbNotifyJob.SOUND_PREFS, Context.MODE_PRIVATE);
        call("setSounds", "{\"offer\":\"07\",\"support\":\"off\"}");
        assertEquals("07", sounds.getString("offer", null));
        assertEquals("off", sounds.getString("support", null));
        call("setSounds", "{\"offer\":\"7\",\"support\":\"007\"}");
        assertEquals("07", sounds.getString("offer", null));
        assertEquals("off", sounds.getString("support", null));
        assertFalse(sounds.contains("msg"));
    }
}
