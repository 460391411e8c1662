/*
 * Abstract session store reached through one static holder: setContainer installs the instance,
 * and getCGSessionContainer returns it, or null if none was installed. Subclasses authenticate,
 * switch or bind accounts and persist server responses. Results flow back through
 * CGAccount.tryBind or CGResultCallback.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGResultCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CGSessionContainer {

    /**
     * Single process-wide instance. setContainer replaces it outright, including with null.
     */
    private static CGSessionContainer container;
    /**
     * Public fields with no accessor, so any code holding the container can read or replace them.
     */
    public Map<String, String> cacheParameters;
    public JSONObject cacheData;

    public static void setContainer(CGSessionContainer container) {
        CGSessionContainer.container = container;
    }

    public static CGSessionContainer getCGSessionContainer() {
        return container;
    }

    abstract public void deActive();

    protected abstract void authenticate(CGAccountType accountType, Map<String, String> parameter);

    protected abstract void authenticateSwitch(CGAccountType accountType, Map<String, String> parameter, CGAccount.tryBind tryBindCallback);

    protected abstract void authenticate(CGAccountType accountType, Map<String, String> parameter, CGAccount.tryBind bind, boolean canTryBind);

    protected abstract void changeSession(CGAccountType accountType, Map<String, String> parameter, JSONObject response, CGAccount.tryBind bind);

    /**
     * Declared to throw JSONException, so callers must catch it. CGTokenLoginSessionHandler maps
     * it to FailedToParseAccountResponse.
     */
    protected abstract void saveSession(JSONObject response, CGAccountType accountType, Map<String, String> parameter, CGAccount.tryBind bind) throws JSONException;

    protected abstract void tryBindOrSwitchAccount(boolean bind, CGAccountType accountType, Map<String, String> parameter, CGResultCallback<JSONObject> callback);

    protected abstract void toJsonString();

    protected abstract void open();

    protected abstract void checkSessionToNet();

    protected abstract void injectBiData(Map<String, String> params, CGAccountType accountType);

    protected abstract void socialUserInfoUpdate(JSONObject response);

    protected abstract void updateGooglePGS(String playerId, String serverAuthCode, String scopes);
}
