// Stand-in for com.kochava.tracker.Tracker (the Kochava tracker SDK): keeps the identity links and the
// app GUID it is given (no network).
package com.kochava.tracker;

import android.content.Context;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Tracker {
    private static final Tracker INSTANCE = new Tracker();

    private final Map<String, String> identityLinks = new LinkedHashMap<>();
    private Context context;
    private String appGuid;

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public synchronized void registerIdentityLink(String name, String value) {
        identityLinks.put(name, value);
    }

    public synchronized void startWithAppGuid(Context context, String appGuid) {
        this.context = context.getApplicationContext();
        this.appGuid = appGuid;
    }
}
