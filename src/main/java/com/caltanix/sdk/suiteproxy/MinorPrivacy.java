/*
 * Lists the values CGSPrivacyDataManager either serves itself or forwards to an installed
 * implementation; only getFacebookAnonymousId has a default body, returning "", so implementations
 * may omit it.
 */
package com.caltanix.sdk.suiteproxy;

import java.util.List;

public interface MinorPrivacy {
    String getAndroidID() ;
    String getOsVersion();
    String getDeviceName();
    String getCarrier();
    String getUserAgent();

    String getAdjustId();
    String getGoogleAdId();
    String getFAID();
    default String getFacebookAnonymousId() { return ""; };

    String getPushToken();
    void setAgeTag(int age);
    void setAdult(int adult);
    void setParentsAuthorized(int auth);
    int getAgeTag();
    int getAdult();
    int getParentsAuthorized();
    List<String> getPrivacyDataList();

}
