/*
 * Checks MainActivity as Page sets it up: the server URL load and plugin registration, the WebView
 * settings, inset handling, the back press round trip through the page, and cookie flushing on
 * pause. Page builds and starts one activity per test instance, and webView is the Robolectric
 * shadow of the bridge's WebView, from which the tests read loaded URLs, evaluated scripts and
 * back navigation.
 */
package pl.zenvitro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Page page = new Page();
    private final MainActivity activity = page.activity;
    private final ShadowWebView webView = page.webView;

    @Test
    public void startLoadsServerUrlWithThePluginsRegistered() {
        Bridge bridge = activity.getBridge();
        assertEquals("https://agromapa.example/app", webView.getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("GeoMatFiles"));
        assertNotNull(bridge.getPlugin("GeoMatUpdates"));
        assertNotNull(bridge.getPlugin("GeoMatGoogleAuth"));
    }

    @Test
    public void webViewIsHardened() {
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        // File access in all three forms is off and mixed content is never allowed.
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // Robolectric's WebSettings keep no Safe Browsing flag, nor WebView debugging.
    }

    @Test
    public void contentIsPaddedByBarsCutoutAndKeyboardWhichAreConsumed() {
        View content = activity.findViewById(android.R.id.content);
        // Each inset type has its own side or size, so every padding traces to one source: cutout
        // gives left 12, status bar gives top 40, and the bottom is 300, the keyboard's inset, not
        // 330, so the two bottom insets are not added.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(12, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build();

        // Consumed insets are not passed on to child views, so the WebView does not apply them a
        // second time.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(content, insets).isConsumed());
        assertEquals(12, content.getPaddingLeft());
        assertEquals(40, content.getPaddingTop());
        assertEquals(0, content.getPaddingRight());
        assertEquals(300, content.getPaddingBottom());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        assertEquals(Color.rgb(8, 29, 42), ((ColorDrawable) content.getBackground()).getColor());
    }

    @Test
    public void backThatThePageLetsThroughGoesBackInHistory() {
        // A back press first dispatches a cancelable geomat-native-back event in the page and
        // waits for the script's result.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(
            "window.dispatchEvent(new Event('geomat-native-back',{cancelable:true}))",
            webView.getLastEvaluatedJavascript()
        );

        webView.setCanGoBack(true);
        // "true" is what dispatchEvent returns when no listener called preventDefault; with
        // history available the WebView goes back once.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backAtTheStartOfHistoryMovesTheTaskToTheBackground() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.setCanGoBack(false);
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // With no history the task moves to the background and the activity is not finished.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelledBackDoesNothingAndPressesWhileThePageAnswersAreDropped() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> pending = webView.getLastEvaluatedJavascriptCallback();
        // A second press while the script is unanswered starts no new evaluation, so the pending
        // callback stays the last one.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertSame(pending, webView.getLastEvaluatedJavascriptCallback());

        webView.setCanGoBack(true);
        // "false" means the page cancelled the event, so neither goBack nor moving the task
        // happens.
        pending.onReceiveValue("false");
        assertEquals(0, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // After the answer, the next press evaluates the script again with a new callback, so the
        // pending state was cleared.
        assertNotSame(pending, webView.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void pauseFlushesCookies() {
        int[] flushes = {0};
        // The counting subclass replaces the static instance that ShadowCookieManager hands out;
        // the one-element array lets the anonymous class update the count.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() {
                flushes[0]++;
            }
        });
        page.controller.pause();
        assertEquals(1, flushes[0]);
    }
}
