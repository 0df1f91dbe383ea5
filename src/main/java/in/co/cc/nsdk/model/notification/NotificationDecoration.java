/*
 * Immutable value holding a notification's title, text and icon resource id, each set once in the
 * constructor and only read back through getters.
 */
package in.co.cc.nsdk.model.notification;

public class NotificationDecoration {

    private final String title;
    private final String text;
    private final int iconRes;

    public NotificationDecoration(String title, String text, int iconRes) {
        this.title = title;
        this.text = text;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getIconRes() {
        return iconRes;
    }
}
