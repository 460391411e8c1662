/*
 * Implementations keep the three values they are given and forget them on clearMinorPrivacyInfo.
 */
package com.caltanix.sdk.api;

/**
 * Keeps the minor-privacy state the account server reports for the logged-in user.
 */
public interface CGMinorPrivacyService {
    void setMinorPrivacyInfo(int adultStatus, int agePhase, int consentStatus);

    void clearMinorPrivacyInfo();
}
