/*
 * Stand-in for the support library's notification builder, which the app calls under this shrunk
 * name that no registry serves. Only the members the app calls; it builds a real
 * android.app.Notification through android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class ai {
    private final Notification.Builder builder;

    public ai(Context context) {
        builder = new Notification.Builder(context).setSmallIcon(context.getApplicationInfo().icon);
    }

    /** Closes the notification when it is tapped. */
    public ai a() {
        builder.setAutoCancel(true);
        return this;
    }

    public ai a(String title) {
        builder.setContentTitle(title);
        return this;
    }

    public ai b(String text) {
        builder.setContentText(text);
        return this;
    }

    public ai a(aj style) {
        builder.setStyle(style.style);
        return this;
    }

    public ai a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public Notification b() {
        return builder.build();
    }
}
