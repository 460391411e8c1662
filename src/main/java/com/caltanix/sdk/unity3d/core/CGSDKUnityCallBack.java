/*
 * Its one method takes a message string, which CGWrapperUtils.UnitSendMessage passes along
 * unchanged.
 */
package com.caltanix.sdk.unity3d.core;

/**
 * Implemented on the Unity side (an AndroidJavaProxy): receives each SDK event as a JSON message
 * whose "callbackFunctionName" names the C# handler.
 */
public interface CGSDKUnityCallBack {
    void onUnityCallBack(String message);
}
