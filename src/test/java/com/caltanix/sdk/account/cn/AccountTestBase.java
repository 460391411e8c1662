/*
 * Base for the account tests. Before each test it starts the local account server on the port
 * named in the config asset, drops the Volley queue and the session and window state left by the
 * last test, then starts the program and installs a delegate. The delegate turns every account
 * callback into a string in events. The helpers find open windows on the window manager's private
 * stack, find views by resource name, type text and click, and wait up to five seconds for events,
 * toasts or server state. The steps in setUp run in a fixed order: server, reset, program start,
 * then flags and delegate.
 */
package com.caltanix.sdk.account.cn;

import static com.caltanix.sdk.TestSupport.getField;
import static com.caltanix.sdk.TestSupport.idle;
import static com.caltanix.sdk.TestSupport.setStatic;
import static com.caltanix.sdk.TestSupport.waitFor;

import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGChannelLogoutReason;
import com.caltanix.sdk.account.cn.views.BaseWindow;
import com.caltanix.sdk.account.cn.views.WindowId;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import local.server.AccountServer;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program and the account server stand-in, with a recording delegate, for the account
 * tests; helpers reach the windows' views.
 */
public abstract class AccountTestBase {
    /**
     * Thread-safe, because delegate callbacks may come from background threads while waitFor reads
     * the list. Entries look like "login <fpid>" or "bindError <code>".
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final CGAccountCN account = CGAccountCN.getInstance();

    @Before
    public void setUp() throws Exception {
        // Started before the program, so the account endpoint already answers when the first
        // requests go out.
        startServer();
        // A new Volley queue: the old one may hold requests whose answers the last test's looper
        // dropped, and it keeps later requests to the same URL waiting for them.
        RequestQueue queue = (RequestQueue) getField(null, NetworkUtils.class, "requestQueue");
        if (queue != null) {
            queue.stop();
            setStatic(NetworkUtils.class, "requestQueue", null);
        }
        // A fresh session singleton, so no login from an earlier test carries over.
        setStatic(CGSessionCN.class, "instance", null);
        // Empties the window stack, so window() only finds windows opened in this test.
        stack().clear();
        TestSupport.startProgram();
        // Set after startProgram, so it overrides whatever startup left. The media test sets it
        // back to true.
        CGAccountCN.isCnMedia = false;
        // Installed after startProgram, which clears the account singleton.
        account.setDelegate(gameDelegate);
    }

    /**
     * The game's own delegate, recording the events.
     */
    final CGAccount.Delegate gameDelegate = new CGAccount.LogDelegate() {
        @Override public void onLoginSuccess(CGSessionCN session) { events.add("login " + session.getFpid()); }
        @Override public void onLoginError(CGError error) { events.add("loginError " + error.getErrCode()); }
        @Override public void onLogout() { events.add("logout"); }
        @Override public void onBindAccountSuccess(CGSessionCN session) { events.add("bind " + session.getFpid()); }
        @Override public void onBindAccountError(CGError error) { events.add("bindError " + error.getErrCode()); }
        @Override public void onBindOrLoginSuccess(boolean isBind, CGSessionCN session) { events.add("bindOrLogin " + isBind + " " + session.getFpid()); }
        @Override public void onBindOrLoginError(CGError error) { events.add("bindOrLoginError " + error.getErrCode()); }
        @Override public void onBindOrLoginWithConfirm(String fpid) { events.add("confirm " + fpid); }
        @Override public void onChannelLogout(CGChannelLogoutReason reason, String msg) { events.add("channelLogout " + reason); }
        @Override public void onResetPasswordError(CGError error) { events.add("resetError " + error.getErrCode()); }
        @Override public void onCloseUserCenter() { events.add("closeUserCenter"); }
        @Override public void onUserCenterOpenFailed() { events.add("userCenterOpenFailed"); }
    };

    /**
     * The account server stand-in, on the port of the account URL in the shipped SDK config.
     */
    static void startServer() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cg_sdk_config.json")) {
            String url = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("account").getString("passport_client_api_endpoint");
            AccountServer.start(URI.create(url).getPort());
        }
    }

    String loginGuest(String guid) throws Exception {
        account.loginGuestWithCustomGUID(guid);
        // Waits for both the logged-in state and the ID card window, so the UI work that follows
        // login has finished before the test goes on.
        waitFor(() -> account.isUserLoggedIn() && window(WindowId.IdCard) != null, 5000);
        return account.getSession().getFpid();
    }

    void waitForEvent(String event) throws Exception {
        waitFor(() -> events.contains(event), 5000);
    }

    void waitForToast(String text) throws Exception {
        // Looks only at the latest toast, so a later toast with different text hides an earlier
        // match.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    static Deque<?> stack() {
        try {
            // Reads the private window stack by reflection. Checked exceptions become
            // AssertionError, so the helper can be called inside waitFor lambdas.
            return (Deque<?>) getField(WindowManagerCN.getInstance(), WindowManagerCN.class, "stack");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first window with this id in the deque's iteration order, or null when none is
     * open.
     */
    static BaseWindow window(WindowId id) {
        for (Object window : stack()) {
            if (((BaseWindow) window).getWindowId() == id) {
                return (BaseWindow) window;
            }
        }
        return null;
    }

    static View view(View root, String id) {
        // Looks the id up by name at run time. An unknown name gives no view, and the callers then
        // fail with a NullPointerException.
        return root.findViewById(ResourceUtils.getId(root.getContext(), id));
    }

    static void type(View root, String id, String text) {
        ((EditText) view(root, id)).setText(text);
    }

    static void click(View root, String id) {
        view(root, id).performClick();
        // Runs the main-thread work that the click posted. Network replies still need waitFor.
        idle();
    }

    /**
     * Asks for a code for the number in the view and types the one the server texted.
     */
    static void typeCode(View root, String mobileId, String mobile, String sendId, String codeId) throws Exception {
        // The number is typed before the send click, because sending reads it from the field. The
        // wait ends once the server has recorded a code for that number.
        type(root, mobileId, mobile);
        click(root, sendId);
        waitFor(() -> AccountServer.captcha(mobile) != null, 5000);
        type(root, codeId, AccountServer.captcha(mobile));
    }

}
