// Stand-in for sing-box's libbox (Go core, not served): a notification the core asks the platform to show.
package io.nekohasekai.libbox;

public final class Notification {
    private final String title;
    private final String body;

    Notification(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
