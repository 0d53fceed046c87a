/*
 * Stand-in for Firebase Messaging's message. Built from a Bundle: "from", and
 * "notification.title", "notification.body", "notification.tag" for a notification;
 * every other string is a data field.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals("from") && !key.startsWith("notification.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        return bundle.containsKey("notification.title") || bundle.containsKey("notification.body")
                ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return bundle.getString("notification.title");
        }

        public String getBody() {
            return bundle.getString("notification.body");
        }

        public String getTag() {
            return bundle.getString("notification.tag");
        }
    }
}
