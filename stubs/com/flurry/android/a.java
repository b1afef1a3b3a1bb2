/* Stand-in for the analytics service's agent (com.flurry.android), which needs
   a key and its own server. No session is ever active, so every call that
   AnalyticsTracker guards with a() does nothing; only the called members exist. */
package com.flurry.android;

import java.util.Map;

public final class a {
    /* Whether an analytics session is active: never, here. */
    public static boolean a() {
        return false;
    }

    /* Ends the session. */
    public static void b() {
    }

    /* Logs an event with its parameters. */
    public static void a(String event, Map<String, String> parameters) {
    }

    /* Adds a property to the session. */
    public static void a(String name, String value) {
    }
}
