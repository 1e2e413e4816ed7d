package s0;

/**
 * Stand-in for the outside notification-builder library's big-text style, under the shrunk name
 * the receiver uses. k_2.a() turns it into the platform's Notification.BigTextStyle.
 */
public final class j_2 {

    public CharSequence f; // big text

    /** The library's style kind; the receiver passes 0, big text, the only kind here. */
    public j_2(int kind) {
    }
}
