package pl.zenvitro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts the app and calls its plugins the way the page's Capacitor JavaScript
 * does, through the bridge's androidBridge interface; answers come back as fromNative scripts.
 */
final class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    private int calls;

    /** Options are JSON, in org.json's lenient form: {size:3,name:'a.csv'}. */
    String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = "call" + ++calls;
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options))
            .toString());
        return callbackId;
    }

    /** The message {success, data or error} that the bridge sent back to the page for a call. */
    JSONObject answer(String callbackId) throws Exception {
        String script = await(() -> {
            String last = webView.getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + callbackId + "\"") ? last : null;
        });
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** Runs the main looper, where plugins answer, until the value is there. */
    static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) return result;
        }
        throw new AssertionError("No answer within 10 s");
    }

    /** Asserts that the call resolved {opened:true} after starting the system browser on url. */
    void assertOpenedInBrowser(JSONObject answer, String url) throws Exception {
        assertTrue(answer.getJSONObject("data").getBoolean("opened"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(url), browser.getData());
    }

    static String code(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").optString("code");
    }
}
