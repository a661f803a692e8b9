/*
 * Decides, for the Google Play build, which navigations to the app's own domains are blocked. A
 * URL counts as own by host; it then needs HTTPS, no user info, the exact server host and port,
 * and a path accepted by isAllowedDocument.
 */
package pl.zenvitro.mobile;

import java.net.URI;
import java.util.Locale;

final class GeoMatPlayPolicy {
    private GeoMatPlayPolicy() {
    }

    /** Allowlista ścieżek możliwych do świadomego nawigowania przez użytkownika. */
    static boolean isAllowedDocument(String path) {
        // Percent signs, backslashes and dot-dot segments are refused outright, so encoded or
        // traversing paths cannot reach the patterns below.
        if (path == null || path.contains("%") || path.contains("/../")
            || path.endsWith("/..") || path.contains("\\")) {
            return false;
        }
        // Payment segments anywhere in the path beat the allowlist: /app/billing is blocked
        // although it starts with /app/.
        if (path.matches("(?i).*/(?:checkout|billing|payments|platnosci|subskrypcja|subskrypcje|cennik|zamowienie|zamowienia)(?:/.*)?")) {
            return false;
        }
        return path.equals("/app")
            || path.startsWith("/app/")
            || path.matches("/(?:regulamin|polityka-prywatnosci)(?:/pobierz)?/?")
            || path.matches("/(?:rejestracja|konto/(?:odzyskaj|nowe-haslo|potwierdz-email))/?")
            || path.matches("/auth/google/(?:launch|register|result)/?");
    }

    /**
     * Zwraca true, gdy nawigacja do własnej domeny nie trafia na dozwolony
     * dokument serwera aplikacji przez HTTPS.
     */
    static boolean blockedOwnNavigation(String rawUrl, String serverUrl) {
        try {
            URI url = new URI(rawUrl);
            URI server = new URI(serverUrl);
            String host = url.getHost();
            // Host-less URLs are not treated as own navigations.
            if (host == null) {
                return false;
            }
            boolean zenvitro = host.equalsIgnoreCase(server.getHost())
                || host.equalsIgnoreCase("agromapa.example")
                || host.toLowerCase(Locale.ROOT).endsWith(".agromapa.example");
            if (!zenvitro) {
                return false;
            }
            return !"https".equalsIgnoreCase(url.getScheme())
                || url.getUserInfo() != null
                || !host.equalsIgnoreCase(server.getHost())
                || port(url) != port(server)
                || !isAllowedDocument(url.getRawPath());
        } catch (Exception error) {
            // Any parse failure, including a null argument, blocks the load.
            return true;
        }
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
