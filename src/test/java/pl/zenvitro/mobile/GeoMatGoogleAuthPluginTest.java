package pl.zenvitro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoMatGoogleAuthPluginTest {
    private final Page page = new Page();

    @Test
    public void openSignInOpensTheLaunchUrlInTheBrowser() throws Exception {
        String url = "https://agromapa.example/auth/google/launch?ticket=" + "Ab1_-".repeat(8) + "xyz";
        assertTrue(page.call("GeoMatGoogleAuth", "openSignIn", "{url:'" + url + "'}").getJSONObject("data").getBoolean("opened"));
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(url), browser.getData());
    }

    @Test
    public void openSignInRefusesABadUrl() throws Exception {
        String url = "https://agromapa.example/auth/google/launch?ticket=short";
        assertEquals("BAD_URL", Page.code(page.call("GeoMatGoogleAuth", "openSignIn", "{url:'" + url + "'}")));
    }
}
