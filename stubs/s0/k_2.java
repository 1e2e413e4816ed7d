package s0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the outside notification-builder library's builder, under the shrunk name the
 * receiver uses. Only the members the receiver calls; a() hands on to the platform's
 * android.app.Notification.Builder.
 */
public final class k_2 {

    /** Carries the small icon and the flags set through c(). */
    public final Notification G = new Notification();
    public CharSequence e; // title
    public CharSequence f; // text
    public CharSequence o; // sub text
    public int k; // priority
    public String x; // category
    public PendingIntent g; // content intent

    private final Context context;
    private final String channelId;
    private j_2 style;

    public k_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence b(CharSequence text) {
        return text;
    }

    public void c(int flag, boolean on) {
        G.flags = on ? G.flags | flag : G.flags & ~flag;
    }

    public void e(j_2 style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, channelId)
            : new Notification.Builder(context);
        builder.setSmallIcon(G.icon)
            .setContentTitle(e)
            .setContentText(f)
            .setSubText(o)
            .setPriority(k)
            .setCategory(x)
            .setContentIntent(g);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.f));
        }
        Notification notification = builder.build();
        notification.flags |= G.flags;
        return notification;
    }
}
