package ir.talnono.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of the bridge: launches MainActivity and calls plugins as its JavaScript does. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private final Map<String, JSONObject> answers = new HashMap<>();
    private int lastId;

    Page(Intent intent) {
        // The device's WebView, which Capacitor's Bridge checks at start
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    Page() { this(null); }

    WebView webView() { return activity.getBridge().getWebView(); }

    /** Posts {callbackId, pluginId, methodName, options} to the bridge and returns the callback id. */
    String post(String pluginId, String methodName, String options) {
        String id = String.valueOf(++lastId);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer the page gets for a callback id: {success, data} or {success:false, error}. */
    JSONObject answer(String id) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 300; i++) {
            do {
                main.runOneTask();
                String js = shadowOf(webView()).getLastEvaluatedJavascript();
                if (js != null && js.startsWith(ANSWER)) {
                    JSONObject answer = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
                    answers.put(answer.getString("callbackId"), answer);
                }
            } while (!main.isIdle());
            if (answers.containsKey(id)) return answers.remove(id);
            Thread.sleep(10);
        }
        fail("no answer to call " + id);
        return null;
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** The data of a resolved call, or the message of a rejected one. */
    static Object outcome(JSONObject answer) throws Exception {
        return answer.getBoolean("success") ? answer.optJSONObject("data")
                : answer.getJSONObject("error").getString("message");
    }
}
