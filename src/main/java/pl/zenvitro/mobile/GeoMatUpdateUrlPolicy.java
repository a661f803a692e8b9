/*
 * Validates URLs for the website update flow against the app server URL: a download must be an APK
 * path on the server's origin, and a page is trusted when it shares that origin. Parsing requires
 * HTTPS with a host, and port 443 is assumed when none is given.
 */
package pl.zenvitro.mobile;

import java.net.URI;
import java.net.URISyntaxException;

final class GeoMatUpdateUrlPolicy {
    private GeoMatUpdateUrlPolicy() {
    }

    static URI parseDownload(String value, String serverUrl) {
        URI uri = parseHttps(value);
        URI server = parseHttps(serverUrl);
        if (
            !sameOrigin(uri, server)
            || uri.getRawUserInfo() != null
            || uri.getRawQuery() != null
            || uri.getRawFragment() != null
            || uri.getRawPath() == null
            || !uri.getRawPath().matches("/downloads/[A-Za-z0-9._-]+\\.apk")
        ) {
            return null;
        }
        return uri;
    }

    /**
     * Used by the file, sign-in and update plugins to check the calling page.
     */
    static boolean isTrustedPage(String value, String serverUrl) {
        URI uri = parseHttps(value);
        URI server = parseHttps(serverUrl);
        return uri != null && uri.getRawUserInfo() == null && sameOrigin(uri, server);
    }

    private static URI parseHttps(String value) {
        if (value == null || value.length() > 2048) return null;
        try {
            URI uri = new URI(value);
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
