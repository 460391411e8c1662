/*
 * WindowManagerCN uses these ids both to build windows and to find them in its stack.
 */
package com.caltanix.sdk.account.cn.views;

/**
 * The CN account windows.
 */
public enum WindowId {
    Login, EmailAccount, ChangePassword, ResetPassword, DDUserCenter, ClearLoginStatus, IdCard
}
