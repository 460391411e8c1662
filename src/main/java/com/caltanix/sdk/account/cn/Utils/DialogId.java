/*
 * Names the dialogs the CN window manager keeps track of.
 */
package com.caltanix.sdk.account.cn.Utils;

/**
 * Dialogs the CN window manager keeps track of.
 */
public enum DialogId {
    BindPhone
}
