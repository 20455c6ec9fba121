/*
 * Expires each cookie found for a fixed list of provider domains and URLs, then purges expired
 * cookies from the shared CookieManager. The two public methods differ only in the list they pass.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Removes a provider's cookies from the web views, so its next sign-in page starts signed out.
 */
public class CookiesUtility {

    public static void clearFacebookCookies(Context context) {
        clearCookies(context, "facebook.com", ".facebook.com", "https://facebook.com", "https://.facebook.com");
    }

    public static void clearGoogleCookies(Context context) {
        clearCookies(context, "google.com", ".google.com", "https://google.com", "https://.google.com",
                "https://accounts.google.com");
    }

    private static void clearCookies(Context context, String... domains) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        for (String domain : domains) {
            String cookies = cookieManager.getCookie(domain);
            // getCookie gives null when nothing is stored for that URL, so the URL is skipped.
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                // For a piece such as " sid=123" this yields "sid". A piece with no '=' keeps its
                // whole trimmed text as the name.
                String name = cookie.split("=")[0].trim();
                // Overwrites the cookie with an empty value and a past expiry, which
                // removeExpiredCookie below then drops.
                cookieManager.setCookie(domain, name + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }
        cookieManager.removeExpiredCookie();
    }
}
