/*
 * Pure string checks of URLs for the sign-in flow against the app server URL. Both inputs pass the
 * same HTTPS parser, and origins match when hosts are equal ignoring case and ports are equal,
 * with 443 assumed for a missing port.
 */
package pl.zenvitro.mobile;

import java.net.URI;
import java.net.URISyntaxException;

final class GeoMatGoogleAuthUrlPolicy {
    private GeoMatGoogleAuthUrlPolicy() {
    }

    /**
     * Accepts only /auth/google/launch with ticket= followed by exactly 43 characters of A-Z, a-z,
     * 0-9, underscore or hyphen, and no fragment; a second query parameter fails the match.
     */
    static URI parseLaunch(String value, String serverUrl) {
        URI uri = parseHttps(value);
        URI server = parseHttps(serverUrl);
        if (
            !sameOrigin(uri, server)
            || uri.getRawUserInfo() != null
            || uri.getRawQuery() == null
            || !uri.getRawQuery().matches("ticket=[A-Za-z0-9_-]{43}")
            || uri.getRawFragment() != null
            || uri.getRawPath() == null
            || !uri.getRawPath().equals("/auth/google/launch")
        ) {
            return null;
        }
        return uri;
    }

    static boolean isTrustedPage(String value, String serverUrl) {
        URI uri = parseHttps(value);
        URI server = parseHttps(serverUrl);
        return uri != null && uri.getRawUserInfo() == null && sameOrigin(uri, server);
    }

    private static URI parseHttps(String value) {
        if (value == null || value.length() > 2048) {
            return null;
        }
        try {
            URI uri = new URI(value);
            // Opaque and host-less URIs are refused here, so sameOrigin can call getHost without a
            // null check.
            if (
                !"https".equalsIgnoreCase(uri.getScheme())
                || uri.isOpaque()
                || uri.getHost() == null
                || uri.getRawUserInfo() != null
                || uri.getPort() < -1
                || uri.getPort() > 65535
            ) {
                return null;
            }
            return uri;
        } catch (URISyntaxException error) {
            return null;
        }
    }

    private static boolean sameOrigin(URI first, URI second) {
        return first != null
            && second != null
            && first.getHost().equalsIgnoreCase(second.getHost())
            && effectivePort(first) == effectivePort(second);
    }

    private static int effectivePort(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
