/*
 * Runs the GeoMatUpdates plugin inside the Robolectric-started app through Page and checks the
 * website build's answers: one launch id per process, the website channel, openStore refused, APK
 * links opened in the browser, and no say over WebView navigation.
 */
package pl.zenvitro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoMatUpdatesPluginTest {
    private final Page page = new Page();

    @Test
    public void launchIdIsOneIdForTheProcess() throws Exception {
        String first = page.call("GeoMatUpdates", "getLaunchId", "{}").getJSONObject("data").getString("launchId");
        assertFalse(first.isEmpty());
        // A second Page starts a new activity, so an equal id shows it lasts beyond one activity,
        // for the process.
        assertEquals(first, new Page().call("GeoMatUpdates", "getLaunchId", "{}").getJSONObject("data").getString("launchId"));
    }

    @Test
    public void distributionIsTheWebsite() throws Exception {
        assertEquals("website", page.call("GeoMatUpdates", "getDistribution", "{}").getJSONObject("data").getString("channel"));
    }

    @Test
    public void openStoreIsTheWrongChannelAfterTheOriginCheck() throws Exception {
        // On the trusted start page the call gets past the origin check and fails WRONG_CHANNEL;
        // once the WebView is on port 8443 it fails UNTRUSTED_ORIGIN instead, so the origin is
        // checked first.
        assertEquals("WRONG_CHANNEL", Page.code(page.call("GeoMatUpdates", "openStore", "{}")));
        page.activity.getBridge().getWebView().loadUrl("https://agromapa.example:8443/app");
        assertEquals("UNTRUSTED_ORIGIN", Page.code(page.call("GeoMatUpdates", "openStore", "{}")));
    }

    @Test
    public void openDownloadOpensTheApkInTheBrowser() throws Exception {
        String url = "https://agromapa.example/downloads/agromapa-1.4.0.apk";
        page.assertOpenedInBrowser(page.call("GeoMatUpdates", "openDownload", "{url:'" + url + "'}"), url);
    }

    @Test
    public void openDownloadRefusesABadUrlAndReportsNoBrowser() throws Exception {
        String options = "{url:'https://agromapa.example/downloads/agromapa.apk'}";
        // The path /app.apk is not under /downloads/, so the URL rule refuses it.
        assertEquals("BAD_URL", Page.code(page.call("GeoMatUpdates", "openDownload", "{url:'https://agromapa.example/app.apk'}")));
        // With checkActivities(true) Robolectric refuses to start an activity nothing resolves, so
        // a valid download URL now ends in NO_BROWSER.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("NO_BROWSER", Page.code(page.call("GeoMatUpdates", "openDownload", options)));
    }

    @Test
    public void navigationIsLeftToCapacitorInThisBuild() {
        // A null result leaves the load to Capacitor, even for a checkout path that the Play
        // build's policy blocks.
        assertNull(page.activity.getBridge().getPlugin("GeoMatUpdates").getInstance()
            .shouldOverrideLoad(Uri.parse("https://agromapa.example/checkout")));
    }
}
