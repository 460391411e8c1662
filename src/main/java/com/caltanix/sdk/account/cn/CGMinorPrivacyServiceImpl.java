/*
 * Writes and clears the minor-privacy values in local storage: adult status, age phase and
 * parental consent, each under its own key. The SDK reads them back from there.
 */
package com.caltanix.sdk.account.cn;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.utils.LocalStorageUtils;

/**
 * Keeps the minor-privacy state in local storage under the SDK's age, adult and parents keys.
 */
public class CGMinorPrivacyServiceImpl implements CGMinorPrivacyService {

    @Override
    public void setMinorPrivacyInfo(int adultStatus, int agePhase, int consentStatus) {
        // Storage goes through the active context, so this needs one to be set.
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.save(context, LocalStorageUtils.Key.ADULT_TAG, adultStatus);
        LocalStorageUtils.save(context, LocalStorageUtils.Key.AGE_TAG, agePhase);
        LocalStorageUtils.save(context, LocalStorageUtils.Key.PARENTS_AUTHORIZED, consentStatus);
    }

    @Override
    public void clearMinorPrivacyInfo() {
        // All three keys are removed together, so no partial state stays behind.
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.wipe(context, LocalStorageUtils.Key.ADULT_TAG);
        LocalStorageUtils.wipe(context, LocalStorageUtils.Key.AGE_TAG);
        LocalStorageUtils.wipe(context, LocalStorageUtils.Key.PARENTS_AUTHORIZED);
    }
}
