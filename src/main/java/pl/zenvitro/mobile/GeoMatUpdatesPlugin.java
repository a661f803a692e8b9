/*
 * Gives the web page a per-process launch id, the distribution channel and a way to open an update
 * download in the system browser, and in the Play build blocks disallowed navigations to own
 * domains. Every plugin method checks the page origin on the UI thread before answering;
 * openDownload also validates the URL before that switch.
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
import java.util.UUID;

@CapacitorPlugin(name = "GeoMatUpdates")
public class GeoMatUpdatesPlugin extends Plugin {
    // Identyfikator stały przez cały czas życia procesu.
    private static final String LAUNCH_ID = UUID.randomUUID().toString();

    private boolean requireTrustedPage(PluginCall call) {
        if (!GeoMatUpdateUrlPolicy.isTrustedPage(
            getBridge().getWebView().getUrl(),
            getBridge().getServerUrl()
        )) {
            call.reject("Otwórz aktualizację z aplikacji Agromapa.", "UNTRUSTED_ORIGIN");
            return false;
        }
        return true;
    }

    @PluginMethod
    public void getLaunchId(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!requireTrustedPage(call)) return;
            JSObject result = new JSObject();
            result.put("launchId", LAUNCH_ID);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getDistribution(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!requireTrustedPage(call)) return;
            JSObject result = new JSObject();
            // With the flag false, this always reports website.
            result.put("channel", GeoMatDistribution.PLAY ? "play" : "website");
            call.resolve(result);
        });
    }

    @PluginMethod
    public void openStore(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!requireTrustedPage(call)) return;
            // This build opens no store; after the origin check the call is always rejected with
            // WRONG_CHANNEL.
            call.reject("Nie jest to wydanie Google Play.", "WRONG_CHANNEL");
        });
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        // Checked before switching threads, so a bad URL is rejected without a UI-thread task.
        URI targetUrl = GeoMatUpdateUrlPolicy.parseDownload(
            call.getString("url"),
            getBridge().getServerUrl()
        );
        if (targetUrl == null) {
            call.reject("Nieprawidłowy adres aktualizacji Agromapa.", "BAD_URL");
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (!requireTrustedPage(call)) return;

            // Pobranie i instalację aktualizacji obsługuje systemowa przeglądarka.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl.toASCIIString()));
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

    // W wydaniu Google Play blokuje nawigacje do własnych domen spoza dozwolonych dokumentów;
    // w pozostałych przypadkach null zostawia decyzję Capacitorowi.
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Returning true cancels the load; the PLAY check comes first, so the website build never
        // consults the policy.
        if (GeoMatDistribution.PLAY
            && GeoMatPlayPolicy.blockedOwnNavigation(url.toString(), getBridge().getServerUrl())) return true;
        return null;
    }
}
