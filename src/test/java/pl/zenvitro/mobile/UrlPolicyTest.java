/*
 * Tests the URL rules of GeoMatUpdateUrlPolicy and GeoMatGoogleAuthUrlPolicy as plain JVM tests
 * against SERVER. Each test checks one accepted URL, then a list in which every URL must be
 * refused, with the URL as the assertion message.
 */
package pl.zenvitro.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The URL rules of GeoMatUpdateUrlPolicy and GeoMatGoogleAuthUrlPolicy, one case a rule. */
public class UrlPolicyTest {
    private static final String SERVER = "https://agromapa.example/app";
    /**
     * 43 characters: eight five-character groups plus three, from letters, digits, underscore and
     * hyphen.
     */
    private static final String TICKET = "Ab1_-".repeat(8) + "xyz";

    @Test
    public void trustedPageIsAnHttpsPageOnTheServerHostAndPort() {
        // Host case, an explicit default port 443, a query and a fragment are all accepted.
        assertTrue(GeoMatUpdateUrlPolicy.isTrustedPage("https://AGROMAPA.example:443/app/pola?id=1#mapa", SERVER));
        // The long case is 2077 characters (29 of prefix plus 2048) and is refused on length
        // alone.
        for (String page : new String[] {
            null,
            "http://agromapa.example/app",
            "https://agromapa.example.evil.test/app",
            "https://agromapa.example:8443/app",
            "https://ktos@agromapa.example/app",
            "https://agromapa.example/app/" + "a".repeat(2048),
        }) {
            assertFalse(page, GeoMatUpdateUrlPolicy.isTrustedPage(page, SERVER));
        }
    }

    @Test
    public void downloadIsOnlyAnApkInDownloadsWithNoQueryOrFragment() {
        // A dotted, hyphenated file name directly under /downloads/ ending in .apk is accepted.
        assertNotNull(GeoMatUpdateUrlPolicy.parseDownload("https://agromapa.example/downloads/agromapa-1.4.0.apk", SERVER));
        // A subfolder, a name going on past .apk, a percent-encoded dot or a space fails, as does
        // any query or fragment.
        for (String url : new String[] {
            "https://agromapa.example:8443/downloads/agromapa.apk",
            "https://ktos@agromapa.example/downloads/agromapa.apk",
            "https://agromapa.example/downloads/agromapa.apk?v=2",
            "https://agromapa.example/downloads/agromapa.apk#v2",
            "https://agromapa.example/downloads/wersje/agromapa.apk",
            "https://agromapa.example/downloads/agromapa.apk.zip",
            "https://agromapa.example/downloads/agromapa%2Eapk",
            "https://agromapa.example/downloads/agroma pa.apk",
        }) {
            assertNull(url, GeoMatUpdateUrlPolicy.parseDownload(url, SERVER));
        }
    }

    @Test
    public void signInIsOnlyTheLaunchPathWithOneTicketAndNoFragment() {
        assertNotNull(GeoMatGoogleAuthUrlPolicy.parseLaunch("https://agromapa.example/auth/google/launch?ticket=" + TICKET, SERVER));
        // Dropping one ticket character and appending = keeps 43 characters, yet that ticket is
        // still refused.
        for (String url : new String[] {
            "http://agromapa.example/auth/google/launch?ticket=" + TICKET,
            "https://agromapa.example:8443/auth/google/launch?ticket=" + TICKET,
            "https://ktos@agromapa.example/auth/google/launch?ticket=" + TICKET,
            "https://agromapa.example/auth/google/launch/?ticket=" + TICKET,
            "https://agromapa.example/auth/google/launch",
            "https://agromapa.example/auth/google/launch?ticket=" + TICKET + "&next=/app",
            "https://agromapa.example/auth/google/launch?ticket=" + TICKET.substring(1) + "=",
            "https://agromapa.example/auth/google/launch?ticket=" + TICKET + "#x",
        }) {
            assertNull(url, GeoMatGoogleAuthUrlPolicy.parseLaunch(url, SERVER));
        }
    }
}
