package ir.talnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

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
}
