/*
 * Hosts the Capacitor bridge: registers the three plugins, tightens WebView settings, lays content
 * edge to edge under transparent bars and passes the back button to the page. Plugins go before
 * super.onCreate, WebView and inset setup after it, once the bridge exists.
 */
package pl.zenvitro.mobile;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Czy trwa oczekiwanie na odpowiedź strony na zdarzenie powrotu.
    private boolean backPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wtyczki trzeba zarejestrować przed utworzeniem Bridge.
        registerPlugin(GeoMatFilesPlugin.class);
        registerPlugin(GeoMatUpdatesPlugin.class);
        registerPlugin(GeoMatGoogleAuthPlugin.class);
        super.onCreate(savedInstanceState);
        hardenWebView();
        configureContentInsets();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Presses are ignored before the bridge exists and while a JavaScript round trip
                // is still outstanding.
                if (bridge == null || backPending) return;
                backPending = true;
                // dispatchEvent returns false when a listener called preventDefault, so the result
                // is "true" only if the page left back unhandled; then WebView history is used, or
                // at its root the task moves to the background.
                bridge.getWebView().evaluateJavascript(
                    "window.dispatchEvent(new Event('geomat-native-back',{cancelable:true}))",
                    result -> {
                        backPending = false;
                        if (!"true".equals(result)) return;
                        if (bridge.getWebView().canGoBack()) bridge.getWebView().goBack();
                        else moveTaskToBack(true);
                    }
                );
            }
        });
    }

    private void hardenWebView() {
        // This switch applies to every WebView in the process; safe browsing is set only from API
        // 26, where the method exists.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = getBridge().getWebView().getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
    }

    @Override
    public void onPause() {
        // Writes in-memory cookies to persistent storage before the activity may be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    private void configureContentInsets() {
        Window window = getWindow();
        // Content draws behind the system bars; the listener below pads it back inside them.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Color.TRANSPARENT
                : Color.BLACK
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        View content = findViewById(android.R.id.content);
        // One dark colour on content and decor fills the area behind transparent bars; light bar
        // appearance is off so bar icons stay light on it.
        content.setBackgroundColor(Color.rgb(8, 29, 42));
        window.getDecorView().setBackgroundColor(Color.rgb(8, 29, 42));
        ViewCompat.setOnApplyWindowInsetsListener(
            content,
            (view, insets) -> {
                // Example: bars bottom 48 px with an 800 px keyboard gives bottom padding 800;
                // with the keyboard hidden ime.bottom is 0 and padding is 48.
                Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout()
                );
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                // Dolny margines obejmuje klawiaturę, gdy jest widoczna.
                view.setPadding(
                    bars.left,
                    bars.top,
                    bars.right,
                    Math.max(bars.bottom, ime.bottom)
                );
                // CONSUMED stops child views, including the WebView, from applying the same insets
                // again.
                return WindowInsetsCompat.CONSUMED;
            }
        );
        ViewCompat.requestApplyInsets(content);
    }
}
