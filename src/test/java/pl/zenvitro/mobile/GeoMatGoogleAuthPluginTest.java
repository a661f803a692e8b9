/*
 * Drives the GeoMatGoogleAuth plugin through Page, the same bridge path the page's JavaScript
 * takes, and checks that openSignIn opens the browser on a valid launch URL and answers BAD_URL
 * for one it rejects.
 */
package pl.zenvitro.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoMatGoogleAuthPluginTest {
    private final Page page = new Page();

    @Test
    public void openSignInOpensTheLaunchUrlInTheBrowser() throws Exception {
        // The ticket is 43 characters (eight five-character groups plus three) of letters, digits,
        // underscore and hyphen, which the launch rule accepts.
        String url = "https://agromapa.example/auth/google/launch?ticket=" + "Ab1_-".repeat(8) + "xyz";
        page.assertOpenedInBrowser(page.call("GeoMatGoogleAuth", "openSignIn", "{url:'" + url + "'}"), url);
    }

    @Test
    public void openSignInRefusesABadUrl() throws Exception {
        // Only the ticket differs from the passing case, so the five-character ticket alone is
        // what fails.
        String url = "https://agromapa.example/auth/google/launch?ticket=short";
        assertEquals("BAD_URL", Page.code(page.call("GeoMatGoogleAuth", "openSignIn", "{url:'" + url + "'}")));
    }
}
