// Stand-in for sing-box's libbox (Go core, not served): the owner of a connection, as the platform finds it.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    int userId;
    String userName;

    public ConnectionOwner() {
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
