package pl.zenvitro.mobile;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host setup, not app code: what a device's WebView provider gives and Robolectric lacks. Every
 * Robolectric run gets these shadows through src/test/resources/robolectric.properties.
 */
public final class WebViewHost {
    private WebViewHost() {
    }

    /** Capacitor's Bridge hands its service worker client to this controller at start. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    // Robolectric's WebView runs no page, so no service worker asks for anything.
                }
            };
        }
    }

    /** Capacitor checks the installed WebView's version at start. */
    @Implements(WebView.class)
    public static class ShadowProviderWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "120.0.6099.230";
            return info;
        }
    }
}
