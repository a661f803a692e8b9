package pl.zenvitro.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Play build's navigation rules, one case a rule. */
public class GeoMatPlayPolicyTest {
    private static void assertBlocked(boolean blocked, String... urls) {
        for (String url : urls) {
            // Comparing blocked with the result lets one helper assert both outcomes, and the URL
            // as message names the failing case.
            assertTrue(url, blocked == GeoMatPlayPolicy.blockedOwnNavigation(url, "https://agromapa.example/app"));
        }
    }

    @Test
    public void foreignHostsAndUrlsWithoutAHostAreLeftAlone() {
        // A host that only starts with the server's host counts as foreign, and a URL without a
        // host is not blocked.
        assertBlocked(false,
            "https://accounts.google.com/checkout",
            "https://agromapa.example.evil.test/checkout",
            "mailto:biuro@agromapa.example");
    }

    @Test
    public void ownDomainsPassOnlyOverHttpsToTheServerHostAndPort() {
        // Host case is ignored and an explicit :443 equals the default https port; a subdomain,
        // plain http, user info or another port is blocked.
        assertBlocked(false, "https://AGROMAPA.example:443/app");
        assertBlocked(true,
            "https://sklep.agromapa.example/app",
            "http://agromapa.example/app",
            "https://ktos@agromapa.example/app",
            "https://agromapa.example:8443/app");
    }

    @Test
    public void onlyTheAllowedDocumentsPass() {
        assertBlocked(false,
            "https://agromapa.example/app/pola?id=1",
            "https://agromapa.example/regulamin/pobierz",
            "https://agromapa.example/polityka-prywatnosci/",
            "https://agromapa.example/rejestracja",
            "https://agromapa.example/konto/nowe-haslo",
            "https://agromapa.example/auth/google/result");
        // The bare root, a path that merely starts with app, and paths outside the allowed
        // documents are blocked even on the server host.
        assertBlocked(true,
            "https://agromapa.example/",
            "https://agromapa.example/application",
            "https://agromapa.example/konto",
            "https://agromapa.example/auth/google/callback");
    }

    @Test
    public void paymentSegmentsAreBlockedAnywhere() {
        assertBlocked(true,
            "https://agromapa.example/app/Checkout",
            "https://agromapa.example/app/konto/platnosci/karta");
    }

    @Test
    public void encodedDottedAndUnparsableUrlsAreBlocked() {
        // A percent-encoded letter, a .. segment, or a space that stops the URL from parsing all
        // end in blocking.
        assertBlocked(true,
            "https://agromapa.example/app/%63heckout",
            "https://agromapa.example/app/../konto",
            "https://agromapa.example/app/..",
            "https://agromapa.example/app/ pola");
        // Called with a path alone: .. followed by a backslash is not taken as a document either.
        assertFalse(GeoMatPlayPolicy.isAllowedDocument("/app/..\\konto"));
    }
}
