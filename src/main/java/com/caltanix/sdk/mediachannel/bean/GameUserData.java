/*
 * A setter-only bean: nothing in this class reads its six private fields back. lv and vip stay 0,
 * and the strings stay null, when their setter is never called. roleCreateTime is kept as text,
 * not as a number.
 */
package com.caltanix.sdk.mediachannel.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 提交给媒体渠道的游戏角色信息。
 */
public class GameUserData implements Proguard {
    private String roleId;
    private String roleName;
    private String zoneId;
    private String roleCreateTime;
    private int lv;
    private int vip;

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setLv(int lv) {
        this.lv = lv;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }
}
