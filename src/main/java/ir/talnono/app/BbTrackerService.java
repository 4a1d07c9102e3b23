/*
 * Runs a foreground service that, while a driver is online, posts the device position with a
 * bearer token to a configured URL, polls an offer endpoint on the same host, and alerts the
 * driver about offers it has not alerted before. Start extras supply the URL, token and interval,
 * and these are stored in shared preferences so that a sticky restart with a null intent can
 * resume. A main-thread handler drives the repeating tick, and location callbacks also arrive on
 * the main looper. All network work runs on one single-thread executor, so sends, pings and
 * notification polls run one at a time and in queue order. The static flags are process-wide:
 * appVisible suppresses offer alerts, and instance lets dismissOverlay reach the live service.
 */
package ir.talnono.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * سرویسِ پیش‌زمینهٔ ارسالِ موقعیتِ راننده.
 *
 *  - هر N ثانیه موقعیت را با Authorization: Bearer <token> به آدرسِ داده‌شده پست می‌کند.
 *  - به /api/drivers/offer-ping پینگ می‌زند و برای سفارش‌های تازه آلرت نشان می‌دهد.
 *  - با Foreground + WakeLock + START_STICKY زنده می‌ماند.
 *
 * اگر مجوز موقعیت داده نشده باشد، سرویس متوقف می‌شود.
 */
public class BbTrackerService extends Service implements LocationListener {

  /** درون‌پردازشی: وضعیت «اپ روی صفحه است/نیست» — تعیین‌کنندهٔ نمایش آلرت سفارش. */
  static volatile boolean appVisible;

  /** درون‌پردازشی: آیا سرویس موقعیت همین الان زنده است. */
  static volatile boolean running;

  /** نمونهٔ زندهٔ سرویس در این پردازش (نال وقتی متوقف است) — برای بستن آلرت. */
  private static volatile BbTrackerService instance;

  private static final String CHANNEL_ID = "bb_tracker";
  private static final String PREFS_NAME = "bb_tracker";

  private String url;
  private String token;
  /**
   * Default of 20 s, replaced in onStartCommand by the start extra (seconds times 1000) or by the
   * stored value.
   */
  private long intervalMs = 20_000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private LocationManager locationManager;
  private PowerManager.WakeLock wakeLock;
  /**
   * Most recent accepted fix from onLocationChanged; when it is null, the tick falls back to the
   * system's last-known locations.
   */
  private volatile Location last;
  /**
   * Set when a send is queued, not when it succeeds, so a failed request still waits a full
   * interval; both the tick and onLocationChanged throttle on it.
   */
  private volatile long lastSent = 0;
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Once onDestroy clears running, a tick that was already posted exits without rescheduling
      // itself.
      if (!running) return;
      // آخرین فیکس، یا اگر هنوز نداریم، تازه‌ترین موقعیتِ شناخته‌شدهٔ GPS/شبکه از سیستم.
      Location cur = last;
      if (cur == null && locationManager != null) {
        try {
          Location g = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          Location n = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          // Picks the newer of the two last-known fixes, and ties go to GPS; if GPS is null the
          // network fix is used, which may also be null.
          cur = (g != null && (n == null || g.getTime() >= n.getTime())) ? g : n;
        } catch (SecurityException ignored) {}
      }
      // The 1000 ms slack keeps handler jitter from skipping a cycle: with a 20000 ms interval, a
      // gap of 19998 ms since the last send still passes the 19000 ms threshold.
      if (cur != null && System.currentTimeMillis() - lastSent >= intervalMs - 1000) {
        send(cur);
      }
      // پینگِ حضور و گرفتنِ سفارش‌های تازه برای آلرت.
      if (System.currentTimeMillis() - lastPing >= Math.max(10_000, intervalMs - 1000)) {
        pingOffers();
      }
      // بررسیِ دوره‌ای اعلان‌ها (هر دقیقه).
      if (System.currentTimeMillis() - lastNotifyPoll >= 60_000) {
        // The timestamp is set before queuing, so ticks within the next minute don't queue another
        // poll while this one waits behind sends.
        lastNotifyPoll = System.currentTimeMillis();
        executor.execute(() -> BbNotifyJob.poll(getApplicationContext()));
      }
      // Reschedules itself; onStartCommand starts the chain and onDestroy ends it.
      handler.postDelayed(this, intervalMs);
    }
  };

  // کدِ سفارش‌هایی که برایشان آلرت داده شده (فقط سفارش‌های تازه اعلان شوند)
  private final Map<String, Long> alerted = new LinkedHashMap<>();
  private volatile long lastPing = 0;
  private volatile long lastNotifyPoll = 0;
  /**
   * Root view currently added to the WindowManager, or null; it is read and written only on the
   * main thread.
   */
  private View overlayView = null;
  /**
   * A single Runnable instance, so that removeCallbacks can cancel the pending auto-close.
   */
  private final Runnable overlayTimeout = this::removeOverlay;
  /**
   * Filled lazily by appBuild, which only runs inside executor tasks, so it is touched by one
   * thread.
   */
  private String cachedBuild = null;

  /** پاک‌کردن تنظیمات ذخیره‌شدهٔ سرویس. */
  static void clearPrefs(Context context) {
    // With the stored URL and token gone, a later sticky restart with a null intent finds no URL
    // and stops itself.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
  }

  /**
   * A start carrying the "url" extra is a fresh configuration and is persisted; any other start,
   * including the null intent of a sticky restart, reloads the stored values.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (intent != null && intent.hasExtra("url")) {
      url = intent.getStringExtra("url");
      token = intent.getStringExtra("token");
      int sec = intent.getIntExtra("intervalSec", 20);
      // Long multiplication turns seconds into milliseconds, for example 30 → 30000.
      intervalMs = sec * 1000L;
      sp.edit().putString("url", url).putString("token", token).putLong("interval", intervalMs).apply();
    } else {
      // شروع مجدد پس از پاک‌شدن توسط سیستم — از اعتبارنامهٔ ذخیره‌شده استفاده کن.
      url = sp.getString("url", null);
      token = sp.getString("token", null);
      intervalMs = sp.getLong("interval", 20_000);
    }

    // Foreground promotion happens before the credential check, so even a start that stops at once
    // has called startForeground, which the platform expects of foreground-started services.
    startForegroundCompat();

    if (url == null || token == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    running = true;
    instance = this;
    startUpdates();
    // Removing the pending tick first keeps repeated start commands from running several parallel
    // tick chains.
    handler.removeCallbacks(tick);
    // The first tick waits a full interval; a location callback may send sooner.
    handler.postDelayed(tick, intervalMs);
    // Sticky restarts deliver a null intent, which takes the stored-preferences branch above.
    return START_STICKY;
  }

  @SuppressWarnings("deprecation")
  private void startForegroundCompat() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "بسته‌بر — آنلاین", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("وقتی آنلاین هستید موقعیتِ شما برایِ دریافتِ سفارش ارسال می‌شود");
        nm.createNotificationChannel(ch);
      }
    }
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
    Notification n = b
        .setContentTitle("بسته‌بر — شما آنلاین هستید")
        .setContentText("موقعیتِ شما برایِ دریافتِ سفارش ارسال می‌شود. برایِ توقف، در اپ «پایان کار» را بزنید.")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentIntent(pi)
        .setOngoing(true)
        .build();
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(1201, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(1201, n);
    }
  }

  private void startUpdates() {
    try {
      if (locationManager == null) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // Clears any earlier registration, so that re-entry from onProviderEnabled doesn't register
      // the listener twice.
      locationManager.removeUpdates(this);
      // Either fine or coarse permission is enough to continue; with neither, the service stops.
      if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED
          && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
        stopSelf();
        return;
      }
      // Half the interval with a 5 s floor: 20000 → 10000 and 6000 → 5000. The distance filter of
      // 0 means any movement qualifies.
      long minTimeMs = Math.max(5_000, intervalMs / 2);
      // Only providers enabled right now are registered; if both are off, no updates arrive until
      // onProviderEnabled calls this again.
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, 0, this, Looper.getMainLooper());
      }
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, 0, this, Looper.getMainLooper());
      }
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talnono:tracker");
        // Not reference-counted, so repeated acquire calls don't stack, and the single release in
        // onDestroy frees it.
        wakeLock.setReferenceCounted(false);
      }
      // Every call re-arms the 12-hour timeout.
      wakeLock.acquire(12 * 60 * 60 * 1000L);
    } catch (SecurityException e) {
      stopSelf();
    }
  }

  /** آدرس پینگ حضور را از میزبانِ آدرسِ ارسال مکان می‌سازد. */
  private String pingUrl() {
    try {
      URL u = new URL(url);
      return u.getProtocol() + "://" + u.getHost()
          + (u.getPort() > 0 ? ":" + u.getPort() : "") + "/api/drivers/offer-ping";
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * یک GET به offer-ping می‌زند؛ از فهرستِ «top» پاسخ، سفارش‌هایی را که هنوز
   * اعلان نشده‌اند جدا می‌کند و اگر اپ روی صفحه نیست، برای اولینِ آن‌ها آلرت می‌دهد.
   */
  private void pingOffers() {
    // Stamped before any check, so a skipped or failed ping still waits a full period.
    lastPing = System.currentTimeMillis();
    final String p = pingUrl();
    // Token and URL are copied to finals because the task runs later, on the executor thread.
    final String tk = token;
    if (p == null || tk == null) return;
    executor.execute(() -> {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(p).openConnection();
        c.setConnectTimeout(12_000);
        c.setReadTimeout(12_000);
        c.setRequestProperty("Authorization", "Bearer " + tk);
        c.setRequestProperty("User-Agent", "TalnonoApp/1.0 (bg)");
        c.setRequestProperty("X-Bb-App-Build", appBuild());
        // Any non-200 response ends the task quietly, and the finally block still disconnects.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
          // The length check comes before each append, so the last line can push the body past
          // 20000 chars. Line breaks are dropped, which JSON tolerates, and a truncated body fails
          // parsing and is swallowed below.
          String ln; while ((ln = r.readLine()) != null && sb.length() < 20_000) sb.append(ln);
        }
        JSONArray top = new JSONObject(sb.toString()).optJSONArray("top");
        if (top == null) return;
        long nowMs = System.currentTimeMillis();
        JSONObject first = null; int n = 0;
        synchronized (alerted) {
          // پاک‌سازی ورودی‌های قدیمی‌تر از ۶ ساعت
          alerted.entrySet().removeIf(e -> nowMs - e.getValue() > 6 * 3600_000L);
          for (int i = 0; i < top.length(); i++) {
            JSONObject it = top.optJSONObject(i);
            if (it == null) continue;
            String code = it.optString("c", "");
            // Entries with a missing or empty "c" are skipped, as are codes already in the map.
            if (code.isEmpty() || alerted.containsKey(code)) continue;  // قبلاً اعلان شده
            // Codes are recorded even when appVisible is true, so offers first seen while the app
            // is on screen never alert later.
            alerted.put(code, nowMs);
            // The alert shows the first new offer in response order, and n counts all new offers
            // for the title.
            if (first == null) first = it;
            n++;
          }
        }
        if (first != null && !appVisible) {
          final JSONObject offer = first; final int count = n;
          // Posted to the main thread because alertOffer may add and remove views.
          handler.post(() -> alertOffer(offer, count));
        }
      } catch (Exception e) {
        // گذرا — در چرخهٔ بعدی دوباره پینگ می‌شود
      } finally {
        if (c != null) c.disconnect();
      }
    });
  }

  /**
   * اعلانِ «سفارشِ تازه» با full-screen intent؛ اگر اجازهٔ نمایش روی برنامه‌ها باشد،
   * پنجرهٔ روی صفحه هم نشان داده و اپ باز می‌شود.
   */
  private void alertOffer(JSONObject offer, int count) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      String chId = BbNotifyJob.channelFor(this, "bb_offer", "بسته‌بر — سفارشِ تازه",
          "وقتی سفارشِ تازه‌ای نزدیکِ شماست، رویِ صفحه می‌آید و زنگ می‌زند",
          BbNotifyJob.soundOf(this, "offer", "02"), NotificationManager.IMPORTANCE_HIGH, true);
      Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
      // Without a launch intent, no notification or overlay is shown.
      if (open == null) return;
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      open.putExtra("bbOffer", offer.optString("c",""));
      // همین PendingIntent هم برای تپِ روی اعلان و هم برای full-screen intent است.
      PendingIntent pi = PendingIntent.getActivity(this, 2301, open,
          PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
      String from = offer.optString("from","");
      String to = offer.optString("to","");
      long price = offer.optLong("price", 0);
      double km = offer.optDouble("km", -1);
      // For example, count 3 with from "A" and to "B" gives the title plus " (3 مورد): A ← B"; the
      // destination is omitted when it is empty or equal to the origin.
      String title = "🔔 سفارشِ تازه" + (count>1 ? " ("+count+" مورد)" : "")
          + (from.isEmpty() ? "" : ": "+from + (to.isEmpty()||to.equals(from) ? "" : " ← "+to));
      StringBuilder body = new StringBuilder();
      // Locale.US fixes the digits and separators: a price of 125000 → "125,000 تومان". A km value
      // of -1 means the field was absent, and 3.456 prints as "3.5".
      if (price > 0) body.append(String.format(Locale.US, "%,d تومان", price));
      if (km >= 0) { if (body.length()>0) body.append(" · "); body.append(String.format(Locale.US, "%.1f کیلومتر تا مبدأ", km)); }
      body.append(" — برایِ دیدن بزنید");
      Notification.Builder b = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(this, chId) : new Notification.Builder(this);
      b.setContentTitle(title).setContentText(body.toString())
        .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pi).setAutoCancel(true)
        .setCategory(Notification.CATEGORY_CALL)
        .setPriority(Notification.PRIORITY_MAX)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        // full-screen intent: وقتِ قفل/بکگراند، اپ را مستقیم روی صفحه می‌آورد.
        .setFullScreenIntent(pi, true);
      // API 26+ removes the notification after 90 s; older versions get the default sound and
      // vibration directly, since they have no channels.
      if (Build.VERSION.SDK_INT >= 26) {
        b.setTimeoutAfter(90_000);
      } else {
        b.setDefaults(Notification.DEFAULT_ALL);
      }
      // The fixed id 2301 makes each new offer replace the previous offer notification.
      nm.notify(2301, b.build());
      // The overlay and direct app launch need draw-over-apps permission on API 23+; below that
      // they always run.
      if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) return;
      // آلرتِ روی صفحه (overlay) با دکمه‌های مشاهده/بستن.
      showOfferOverlay(offer, count, open);
      startActivity(open);
    } catch (Exception e) { /* نادیده */ }
  }

  /** بستنِ پنجرهٔ روی صفحهٔ آلرتِ سفارش (اگر باز باشد). */
  static void dismissOverlay() {
    BbTrackerService s = instance;
    if (s == null) return;
    s.handler.post(s::removeOverlay);
  }

  /** حذف پنجرهٔ روی صفحهٔ هشدار (ایمن و تکرارپذیر). */
  private void removeOverlay() {
    // Cancels the auto-close first, so calling this when no overlay is showing still leaves no
    // stale timer.
    handler.removeCallbacks(overlayTimeout);
    if (overlayView == null) return;
    try {
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
    } catch (Exception ignored) {}
    overlayView = null;
  }

  /** ساخت یک TextView فارسیِ راست‌چین با رنگ/اندازهٔ داده‌شده. */
  private TextView textView(String text, float sizeSp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(sizeSp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setTextDirection(View.TEXT_DIRECTION_RTL);
    t.setGravity(Gravity.RIGHT);
    return t;
  }

  /** ساخت یک دکمهٔ گرد با رنگِ پس‌زمینهٔ داده‌شده (کنترلِ هشدار). */
  private TextView button(String text, int bg, int fg, float d) {
    TextView b = textView(text, 15, fg, true);
    b.setGravity(Gravity.CENTER);
    GradientDrawable bgd = new GradientDrawable();
    bgd.setColor(bg);
    bgd.setCornerRadius(12 * d);
    b.setBackground(bgd);
    int p = Math.round(12 * d);
    b.setPadding(p, p, p, p);
    return b;
  }

  /**
   * هشدارِ سفارشِ تازه روی صفحه (پنجرهٔ overlay) با View های اندرویدی:
   * اطلاعات سفارش + دکمهٔ «مشاهده و پذیرش» (باز کردنِ اپ) و «بستن».
   * لمسِ خودِ کارت هم اپ را باز می‌کند. پس از ۴۰ ثانیه خودکار بسته می‌شود.
   */
  private void showOfferOverlay(JSONObject offer, int count, Intent open) {
    try {
      // Removes any existing overlay first, so only one offer overlay is shown at a time.
      removeOverlay(); // هر بار یک هشدار
      float d = getResources().getDisplayMetrics().density;
      // Colors are ARGB; alpha F2 leaves the card background slightly translucent.
      int bg = 0xF20F172A, muted = 0xFFE2E8F0, money = 0xFFFBBF24;

      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); // فارسی راست‌چین
      int pad = Math.round(16 * d);
      card.setPadding(pad, pad, pad, pad);
      GradientDrawable cbg = new GradientDrawable();
      cbg.setColor(bg);
      cbg.setCornerRadius(20 * d);
      cbg.setStroke(Math.round(2 * d), 0xFF0EA5B7);
      card.setBackground(cbg);
      card.setElevation(12 * d);

      String from = offer.optString("from", "");
      String to = offer.optString("to", "");
      long price = offer.optLong("price", 0);
      double km = offer.optDouble("km", -1);

      // عنوانِ هشدار
      card.addView(textView("🔔 سفارشِ تازه" + (count > 1 ? " ("+count+" مورد)" : ""), 17, 0xFFFFFFFF, true));
      // مسیر
      if (!from.isEmpty())
        card.addView(textView(from + (to.isEmpty() || to.equals(from) ? "" : " ← " + to), 16, muted, false));
      // مبلغ و فاصله
      String priceAndDistance = (price > 0 ? String.format(Locale.US, "💰 %,d تومان", price) : "")
          + (km >= 0 ? (price > 0 ? "   ·   " : "") + String.format(Locale.US, "📍 %.1f کیلومتر تا مبدأ", km) : "");
      if (!priceAndDistance.isEmpty()) {
        TextView t = textView(priceAndDistance, 15, money, true);
        t.setPadding(0, Math.round(6 * d), 0, Math.round(10 * d));
        card.addView(t);
      }

      // ردیف دکمه‌ها
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      TextView accept = button("مشاهده و پذیرش", 0xFF10B981, 0xFFFFFFFF, d);
      TextView close = button("بستن", 0xFF334155, muted, d);
      // Zero widths with weights 2 and 1 give accept two thirds of the row.
      LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
      LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      lpC.setMarginStart(Math.round(8 * d));
      row.addView(accept, lpA);
      row.addView(close, lpC);
      card.addView(row);

      accept.setOnClickListener(v -> {
        removeOverlay();
        try { startActivity(open); } catch (Exception ignored) {}
      });
      close.setOnClickListener(v -> removeOverlay());
      // لمس خودِ کارت هم = باز کردن
      card.setOnClickListener(v -> {
        removeOverlay();
        try { startActivity(open); } catch (Exception ignored) {}
      });

      // حاشیهٔ شفاف برای سایهٔ کارت
      LinearLayout wrap = new LinearLayout(this);
      int m = Math.round(10 * d);
      wrap.setPadding(m, m, m, m);
      // The card spans the padded wrapper.
      wrap.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      // API 26+ requires TYPE_APPLICATION_OVERLAY for app overlay windows; older versions use
      // TYPE_PHONE.
      int type = Build.VERSION.SDK_INT >= 26
          ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
          : WindowManager.LayoutParams.TYPE_PHONE;
      // Not focusable, so keyboard focus stays with the app underneath. The flags also show the
      // window over the lock screen and switch the screen on.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, type,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
          PixelFormat.TRANSLUCENT);
      lp.gravity = Gravity.TOP;
      lp.y = Math.round(28 * d);
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(wrap, lp);
      // Recorded only after addView succeeds; on any failure the catch leaves it null.
      overlayView = wrap;

      // Auto-closes after 40 s unless removeOverlay cancels this first.
      handler.postDelayed(overlayTimeout, 40_000); // بستنِ خودکار پس از ۴۰ ثانیه
    } catch (Exception e) { overlayView = null; }
  }

  @Override public void onLocationChanged(Location location) {
    // When the previous fix came from GPS, a non-GPS fix timed less than a minute later is
    // dropped: GPS at t=1000 and network at t=30000 → ignored; network at t=70000 → accepted.
    Location prev = this.last;
    // وقتی آخرین فیکس از GPS است، فیکسِ غیر-GPS که کمتر از یک دقیقه از آن تازه‌تر است نادیده گرفته می‌شود.
    if (prev != null && LocationManager.GPS_PROVIDER.equals(prev.getProvider())
        && !LocationManager.GPS_PROVIDER.equals(location.getProvider())
        && location.getTime() - prev.getTime() < 60_000) return;
    last = location;
    // Uses the same 1000 ms slack as the tick, so a fresh fix can send as soon as the interval is
    // nearly up.
    if (System.currentTimeMillis() - lastSent >= intervalMs - 1000) {
      send(location);
    }
  }
  @Override public void onProviderDisabled(String provider) {}
  /**
   * Re-registers so that the newly enabled provider is included.
   */
  @Override public void onProviderEnabled(String provider) { startUpdates(); }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  /** کدِ نسخهٔ اپ برای هدرِ X-Bb-App-Build. */
  private String appBuild() {
    if (cachedBuild != null) return cachedBuild;
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      cachedBuild = String.valueOf(Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
    } catch (Exception e) {
      cachedBuild = "0";
    }
    return cachedBuild;
  }

  private void send(final Location loc) {
    // Stamped at queue time, so both throttles see the send right away, even before the request
    // runs.
    lastSent = System.currentTimeMillis();
    final String u = url;
    final String tk = token;
    executor.execute(() -> {
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(u).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(15_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + tk);
        conn.setRequestProperty("User-Agent", "TalnonoApp/1.0 (bg)");
        conn.setRequestProperty("X-Bb-App-Build", appBuild());
        boolean mock = false;
        try { mock = loc.isFromMockProvider(); } catch (Exception ignored) {}
        // Locale.US keeps dot decimals: lat 35.7, lng 51.4, accuracy 12.4 →
        // {"lat":35.700000,"lng":51.400000,"acc":12,"src":"bg"}, with ,"mock":true appended for
        // mock fixes.
        String body = String.format(Locale.US,
            "{\"lat\":%.6f,\"lng\":%.6f,\"acc\":%d,\"src\":\"bg\"%s}",
            loc.getLatitude(), loc.getLongitude(), Math.round(loc.getAccuracy()), mock ? ",\"mock\":true" : "");
        try (OutputStream os = conn.getOutputStream()) {
          os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // Only 401 and 403 are acted on; the cleared preferences make any later sticky restart
        // stop itself, and stopSelf is posted to the main thread.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
          // توکن نامعتبر — تنظیمات را پاک و سرویس را متوقف کن
          clearPrefs(getApplicationContext());
          handler.post(this::stopSelf);
        }
      } catch (Exception e) {
        // گذرا — در چرخهٔ بعدی دوباره ارسال می‌شود.
      } finally {
        if (conn != null) conn.disconnect();
      }
    });
  }

  @Override public void onDestroy() {
    // running is cleared first, so an already-posted tick exits; shutdownNow then interrupts
    // queued and running network tasks.
    running = false;
    instance = null;
    removeOverlay();
    handler.removeCallbacks(tick);
    try { if (locationManager != null) locationManager.removeUpdates(this); } catch (Exception ignored) {}
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * Binding is not supported; the service is only started.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
