/*
 * Creates a notification channel group under one fixed id with the given display name.
 */
package app.web;

import android.app.NotificationChannelGroup;

public abstract class ChannelGroups {

    public static NotificationChannelGroup createChannelGroup(String name) {
        return new NotificationChannelGroup("valrodex", name);
    }

}
