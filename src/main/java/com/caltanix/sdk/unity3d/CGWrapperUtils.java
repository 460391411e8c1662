/*
 * The key constants name the fields of the JSON text that callers build. UnitSendMessage passes
 * that text unchanged to the Unity callback.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

/**
 * Keys of the JSON messages sent to Unity, and their delivery.
 */
public class CGWrapperUtils {
    public static final String CALLBACK_FUNCTION_NAME = "callbackFunctionName";
    public static final String MESSAGE = "message";
    public static final String ERROR = "error";
    public static final String PRODUCT_ID = "productId";
    public static final String THROUGH_CARGO = "throughCargo";
    public static final String PROVIDER_ORDER_ID = "providerOrderId";

    /**
     * Hands the message to Unity; with no receiver it is only logged.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String message) {
        // A null receiver gets a warning logged with the full message, and the message is dropped;
        // nothing is kept for a later receiver.
        if (unityCallBack == null) {
            LogUtil.terminal(LogUtil.LogType.w, null, "CGWrapperUtils", "no unity callback, message dropped: " + message);
            return;
        }
        unityCallBack.onUnityCallBack(message);
    }
}
