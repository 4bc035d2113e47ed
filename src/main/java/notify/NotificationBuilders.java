/*
 * Creates a Notification.Builder tied to the given channel id through the channel-aware
 * constructor.
 */
package notify;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders
{
    public static Notification.Builder createBuilder(Context ctx, String channel)
    {
        return new Notification.Builder(ctx, channel);
    }
}
