/*
 * Opens a sign-in launch URL in the system browser on request of the web page. The URL is checked
 * against the server before the thread switch, and the calling page's origin on the UI thread just
 * before the intent is sent; each failure rejects with its own code.
 */
package pl.zenvitro.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;

@CapacitorPlugin(name = "GeoMatGoogleAuth")
public class GeoMatGoogleAuthPlugin extends Plugin {

    /**
     * Reuses the update policy's origin test; must run on the UI thread because it reads the
     * WebView URL.
     */
    private boolean requireTrustedPage(PluginCall call) {
        if (
            !GeoMatUpdateUrlPolicy.isTrustedPage(
                getBridge().getWebView().getUrl(),
                getBridge().getServerUrl()
            )
        ) {
            call.reject("Otwórz logowanie z aplikacji Agromapa.", "UNTRUSTED_ORIGIN");
            return false;
        }
        return true;
    }

    @PluginMethod
    public void openSignIn(PluginCall call) {
        // parseLaunch returns null for anything but the exact launch path with a single ticket
        // parameter on the server's origin.
        URI targetUrl = GeoMatGoogleAuthUrlPolicy.parseLaunch(
            call.getString("url"),
            getBridge().getServerUrl()
        );
        if (targetUrl == null) {
            call.reject("Nieprawidłowy adres logowania Agromapa.", "BAD_URL");
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (!requireTrustedPage(call)) {
                return;
            }

            // Logowanie odbywa się w systemowej przeglądarce.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl.toASCIIString()));
            // Only activities that declare the BROWSABLE category can receive this intent.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                getActivity().startActivity(intent);
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (ActivityNotFoundException | SecurityException error) {
                call.reject("Nie udało się otworzyć przeglądarki. Spróbuj ponownie.", "NO_BROWSER");
            }
        });
    }
}
