/*
 * Stand-in for the Localytics analytics SDK, which no registry here serves.
 * It keeps what the session is told and upload() logs that batch under the tag "Localytics" and clears it.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class LocalyticsSession {
    private final String appKey;
    private final StringBuilder batch = new StringBuilder();
    private boolean isOpen;

    /**
     * The context is ignored here, whereas the Localytics SDK keeps its session data through it.
     */
    public LocalyticsSession(Context context, String appKey) {
        this.appKey = appKey;
    }

    public void open() {
        isOpen = true;
        batch.append("open\n");
    }

    public void close() {
        isOpen = false;
        batch.append("close\n");
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        if (isOpen) {
            batch.append("event ").append(event).append(' ').append(attributes).append('\n');
        }
    }

    public void upload() {
        Log.i("Localytics", "upload " + appKey + "\n" + batch);
        batch.setLength(0);
    }
}
