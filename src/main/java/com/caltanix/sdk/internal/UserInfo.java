/*
 * Built with the ids from login. The game-role fields start null or 0, and this class has no
 * setters for them. reset clears everything, after which getUserId returns null.
 */
package com.caltanix.sdk.internal;

/**
 * The logged-in SDK user (user id and session key) and the game role the game reported for it.
 */
public class UserInfo {
    private String userId;
    private String sessionKey;
    private String gameUserId;
    private String gameUserName;
    private String gameServerId;
    private int level;
    private int vipLevel;

    public UserInfo(String userId, String sessionKey) {
        this.userId = userId;
        this.sessionKey = sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public int getLevel() {
        return level;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    /**
     * Forgets the user and its role, as on logout.
     */
    public void reset() {
        userId = null;
        sessionKey = null;
        gameUserId = null;
        gameUserName = null;
        gameServerId = null;
        level = 0;
        vipLevel = 0;
    }

    @Override
    public String toString() {
        // The session key is left out of this text, so the string carries the user and role
        // without it.
        return String.format("UserInfo{userId=%s, gameUserId=%s, gameUserName=%s, gameServerId=%s, level=%d, vipLevel=%d}",
                userId, gameUserId, gameUserName, gameServerId, level, vipLevel);
    }
}
