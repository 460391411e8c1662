package com.caltanix.sdk.support;

import com.caltanix.sdk.BaseModule;

/**
 * A support helper that CGSupport loads by name and hands the module's calls on to.
 */
public abstract class BaseSupportHelper extends BaseModule {
}
