/*
 * Polls the server in the background with the token stored from JS and posts notifications for new
 * support replies and company messages. setAuth stores base, token and role and schedules the
 * periodic job, clearAuth wipes them and cancels it, and poll reads them, sends the cursors s and
 * m, and advances them from the server's maxS and maxM. Sound choices are kept in a separate
 * preferences file and pick a notification channel per sound. poll and setAuth are serialised on
 * LOCK, and the first poll after an account change only records cursors.
 */
package ir.talnono.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Background poller for support replies and company messages.
//
// A periodic JobService calls /api/notify/ping and shows a notification for
// anything newer than the stored cursors, unless the app is currently visible.
public class BbNotifyJob extends JobService {

    static final String CH = "bb_support_v1";
    static final int JOB_ID = 2371;
    static final String PREFS = "bb_notify"; // base, token, role, s, m
    static final String SOUND_PREFS = "bb_sounds";

    /**
     * Serialises poll so overlapping runs do not read the same cursors and post the same items
     * twice, and makes setAuth wait for a running poll so that poll cannot write the previous
     * account's cursors after a switch.
     */
    private static final Object LOCK = new Object();

    // the user-chosen sound ("off" or a two-digit index) for an event, read
    // from prefs synced by JS, or the given default when unset or invalid
    static String soundOf(Context c, String key, String def) {
        String s = c.getSharedPreferences(SOUND_PREFS, Context.MODE_PRIVATE).getString(key, def);
        // A stored value that fails validation falls back to def; def itself is returned without
        // checking.
        return (s != null && (s.equals("off") || s.matches("\\d\\d"))) ? s : def;
    }

    /**
     * Null arguments leave the stored choice untouched; apply writes asynchronously.
     */
    static void setSounds(Context c, String offer, String support, String msg) {
        SharedPreferences.Editor e = c.getSharedPreferences(SOUND_PREFS, Context.MODE_PRIVATE).edit();
        if (offer != null) e.putString("offer", offer);
        if (support != null) e.putString("support", support);
        if (msg != null) e.putString("msg", msg);
        e.apply();
    }

    // Returns the id of the channel for this prefix and sound, creating it if
    // missing. The sound is part of the id because a channel's sound cannot be
    // changed once it exists.
    static String channelFor(Context c, String prefix, String name, String desc,
                             String sound, int importance, boolean chat) {
        // Prefix "bb_msg" with sound "11" gives "bb_msg_11"; below API 26 there are no channels,
        // so the id is returned without creating anything.
        String id = prefix + "_" + sound;
        if (Build.VERSION.SDK_INT < 26) return id;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is returned as is; its name, importance and sound are not updated.
        if (nm.getNotificationChannel(id) != null) return id;
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        ch.setDescription(desc);
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(chat ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                        : AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        if ("off".equals(sound)) {
            ch.setSound(null, null);
        } else {
            // Sound "07" looks up the raw resource bb_s07; if it is missing (rid 0), the system
            // default sound is used.
            int rid = c.getResources().getIdentifier("bb_s" + sound, "raw", c.getPackageName());
            Uri u = rid != 0 ? Uri.parse("android.resource://" + c.getPackageName() + "/" + rid)
                    : RingtoneManager.getDefaultUri(chat ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
            ch.setSound(u, attrs);
        }
        // delete this prefix's older/other variants so a re-picked sound
        // doesn't leave stale duplicate channels accumulating.
        try {
            for (NotificationChannel old : nm.getNotificationChannels()) {
                // Matching prefix + "_" keeps "bb_support" and "bb_msg" from deleting each other's
                // channels.
                if (old.getId().startsWith(prefix + "_") && !old.getId().equals(id))
                    nm.deleteNotificationChannel(old.getId());
            }
        } catch (Exception ignored) {}
        // Created only after the stale variants are removed, so one channel per prefix remains.
        nm.createNotificationChannel(ch);
        return id;
    }

    // stored whenever the JS token changes so the background poller can authenticate
    static void setAuth(Context c, String base, String token, String role) {
        synchronized (LOCK) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A different token or role is a different account, so the old
        // account's cursors are dropped (the first poll then re-baselines
        // silently).
        boolean switched = !token.equals(sp.getString("token", ""))
                || !role.equals(sp.getString("role", ""));
        SharedPreferences.Editor e = sp.edit()
                .putString("base", base).putString("token", token).putString("role", role);
        // Removing "s" makes the next poll a first, baselining poll.
        if (switched) e.remove("s").remove("m");
        e.apply();
        }
        // Does nothing when the job is already pending.
        schedule(c);
    }

    static void clearAuth(Context c) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        try { ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID); }
        catch (Exception ignored) {}
    }

    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // already scheduled -> leave it, so the period is not restarted
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
            // Runs every 15 minutes when any network is available, and setPersisted keeps the job
            // across reboots; scheduling errors are swallowed so callers never fail.
            JobInfo ji = new JobInfo.Builder(JOB_ID, new ComponentName(c, BbNotifyJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build();
            js.schedule(ji);
        } catch (Exception ignored) {}
    }

    static void poll(Context c) {
        synchronized (LOCK) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String base = sp.getString("base", null), token = sp.getString("token", null);
        // No stored auth, for example after clearAuth or a 401, means there is nothing to poll.
        if (base == null || token == null) return;
        // "first" depends on "s" alone; setAuth and clearAuth always remove s and m together.
        boolean first = !sp.contains("s");
        long s = sp.getLong("s", 0), m = sp.getLong("m", 0);
        HttpURLConnection con = null;
        try {
            // Cursors s=40 and m=7 give "?s=40&m=7"; the first poll sends none.
            String url = base + "/api/notify/ping" + (first ? "" : ("?s=" + s + "&m=" + m));
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(12000);
            con.setReadTimeout(12000);
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setRequestProperty("User-Agent", "TalnonoApp/1.0 (notify)");
            int code = con.getResponseCode();
            // Wipes auth and cancels the job; polling stays off until setNotifyAuth is called
            // again.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) { clearAuth(c); return; } // stale/revoked session -> stop
            // Other statuses leave the cursors unchanged, so the next run asks for the same range.
            if (code != HttpURLConnection.HTTP_OK) return;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined without newlines, and reading stops once 30000 characters have
                // been collected; a truncated body that is not valid JSON throws below and the
                // cycle is skipped.
                String ln; while ((ln = br.readLine()) != null && sb.length() < 30000) sb.append(ln);
            }
            JSONObject o = new JSONObject(sb.toString());
            // Missing maxS or maxM keep the current cursor.
            long ns = o.optLong("maxS", s), nm = o.optLong("maxM", m);
            // The first poll only baselines the cursors, so items already
            // present are not replayed as notifications. Nothing is shown
            // while the app is visible.
            if (!first && !BbTrackerService.appVisible) {
                // Role chooses the default support sound when the user has not picked one.
                String role = sp.getString("role", "driver");
                // two channels, each with its own sound
                show(c, o.optJSONArray("support"), "support",
                        "💬 پاسخِ پشتیبانیِ بسته‌بر", 23711, soundOf(c, "support", "driver".equals(role) ? "03" : "14"));
                show(c, o.optJSONArray("msgs"), "messages",
                        "📣 پیامِ بسته‌بر", 23712, soundOf(c, "msg", "11"));
            }
            // only ever advance
            sp.edit().putLong("s", Math.max(s, ns)).putLong("m", Math.max(m, nm)).apply();
        } catch (Exception ignored) {
        } finally { if (con != null) con.disconnect(); }
        }
    }

    private static void show(Context c, JSONArray arr, String kind, String title, int nid, String sound) {
        // A missing or empty array posts nothing.
        if (arr == null || arr.length() == 0) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            String ch = "support".equals(kind)
                    ? channelFor(c, "bb_support", "بسته‌بر — پاسخِ پشتیبانی", "پاسخِ پشتیبانی، حتی وقتی اپ بسته است", sound, NotificationManager.IMPORTANCE_HIGH, false)
                    : channelFor(c, "bb_msg", "بسته‌بر — پیام‌هایِ شرکت", "پیام‌هایِ شرکت، حتی وقتی اپ بسته است", sound, NotificationManager.IMPORTANCE_HIGH, false);
            // Only the first item's text is shown; the count goes into the title, so three items
            // append " (3)".
            JSONObject first = arr.optJSONObject(0);
            String text = first == null ? "" : first.optString("text", "");
            int count = arr.length();
            Intent li = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            // Without a launch intent no notification is posted.
            if (li == null) return;
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // "bbOpen" tells the launched activity which kind was tapped.
            li.putExtra("bbOpen", kind);
            // The nid request code keeps the two PendingIntents separate, since intents differing
            // only in extras would otherwise share one; FLAG_UPDATE_CURRENT refreshes the extras.
            PendingIntent pi = PendingIntent.getActivity(c, nid, li, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, ch)
                    : new Notification.Builder(c);
            b.setContentTitle(title + (count > 1 ? (" (" + count + ")") : ""))
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(Notification.PRIORITY_HIGH);
            // Below API 26 there is no channel, so the chosen sound is not applied and the default
            // sound, vibration and lights are used.
            if (Build.VERSION.SDK_INT < 26) b.setDefaults(Notification.DEFAULT_ALL);
            nm.notify(nid, b.build());
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // poll does network I/O, so it runs on its own thread; jobFinished in finally reports the
        // end without asking for a retry, even after an exception, and the periodic schedule
        // continues.
        new Thread(() -> { try { poll(getApplicationContext()); } finally { jobFinished(params, false); } }).start();
        return true; // work continues on the worker thread
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; } // reschedule
}
