package com.caltanix.sdk.account.cn;

import static com.caltanix.sdk.TestSupport.getField;
import static com.caltanix.sdk.TestSupport.setStatic;
import static com.caltanix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;

import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import local.server.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CGAccountCNTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CGAccountCN account = CGAccountCN.getInstance();

    @Before
    public void setUp() throws Exception {
        AccountServer.start(18303);
        setStatic(CGSessionCN.class, "instance", null);
        ((Deque<?>) getField(WindowManagerCN.getInstance(), WindowManagerCN.class, "stack")).clear();
        TestSupport.startProgram();
        CGAccountCN.isCnMedia = false;
        account.setDelegate(new CGAccount.LogDelegate() {
            @Override public void onLoginSuccess(CGSessionCN session) { events.add("login " + session.getFpid()); }
            @Override public void onLoginError(CGError error) { events.add("loginError " + error.getErrCode()); }
            @Override public void onLogout() { events.add("logout"); }
        });
    }

    private String loginGuest(String guid) throws Exception {
        account.loginGuestWithCustomGUID(guid);
        waitFor(account::isUserLoggedIn, 5000);
        return account.getSession().getFpid();
    }

    @Test
    public void guestLoginWithCustomGuidOpensTheSessionAndLogoutEndsIt() throws Exception {
        String first = loginGuest("guid-a");
        assertEquals(first, ContextConstantUtils.getUserId());
        assertTrue(events.contains("login " + first));
        account.logout();
        assertFalse(account.isUserLoggedIn());
        assertTrue(events.contains("logout"));
        String second = loginGuest("guid-b");
        assertNotEquals(first, second);
        account.logout();
        assertEquals(first, loginGuest("guid-a"));
    }
}
