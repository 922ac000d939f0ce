/* Stand-in for the core SDK's connection settings (the real SDK can't be had here). */
package myorder.http.utils;

import myorder.MyOrder;

/**
 * The address setting of the payment server. Bank pages, issuer images and cashless pages are
 * built from it; it points at this machine unless the system property myorder.server.url or
 * setServerUrl says otherwise.
 */
public final class MOApiConnection {

    private static String serverUrl = System.getProperty("myorder.server.url", "http://localhost:8080");

    private MOApiConnection() {
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getCashlessUrl() {
        return serverUrl + "/cashless";
    }

    public static String getInternetNotAvailableMessage() {
        return "No internet connection.";
    }

    public static String getPhone() {
        return MyOrder.getInstance().getPhoneNumber();
    }
}
