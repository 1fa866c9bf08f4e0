/*
 * Stand-in for the support library's inbox notification style, which the app calls under this
 * shrunk name that no registry serves. Only the members the app calls, kept in a real
 * android.app.Notification.InboxStyle.
 */
package android.support.v4.app;

import android.app.Notification;

public final class aj {
    final Notification.InboxStyle style = new Notification.InboxStyle();

    public aj a(String title) {
        style.setBigContentTitle(title);
        return this;
    }

    public aj b(String line) {
        style.addLine(line);
        return this;
    }
}
