/*
 * Adds an offline query parameter to resource URLs, but only for mapbox.com and mapbox.cn hosts or
 * their subdomains.
 */
package http;

public abstract class MapboxUrls {

    public static String addOfflineQuery(String host, String resourceUrl, int querySymbolCount, boolean offline) {
        if (!isMapboxHost(host)) {
            return resourceUrl;
        }

        // A count of zero means the URL has no query yet, so "?" starts one; otherwise "&"
        // continues it. When offline is false the separator is still added, giving "x?".
        String resourceWithOfflineQueries = querySymbolCount == 0 ? resourceUrl + "?" : resourceUrl + "&";

        if (offline) {
            resourceWithOfflineQueries += "offline=true";
        }

        return resourceWithOfflineQueries;
    }

    private static boolean isMapboxHost(String url) {
        return url.equals("mapbox.com") || url.endsWith(".mapbox.com") ||
                url.equals("mapbox.cn") || url.endsWith(".mapbox.cn");
    }

}
