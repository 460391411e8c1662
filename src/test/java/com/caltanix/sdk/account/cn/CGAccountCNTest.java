/*
 * End-to-end tests of CGAccountCN against the local account server. Each test calls the public
 * account API or drives its windows and dialogs, waits for delegate events or server state, and
 * then checks the session, ContextConstantUtils and the server's user records. Bad input such as
 * an empty GUID, an unsupported type or no login is rejected on the calling thread, so those
 * events are checked at once with events.get(0). Server answers arrive later and are awaited. The
 * tests cover guest, email and phone login, binding, social bind-or-login, the media channel, the
 * hand-off to payment and reporting, ID verification with anti-addiction, and ending other
 * sessions.
 */
package com.caltanix.sdk.account.cn;

import static com.caltanix.sdk.TestSupport.getField;
import static com.caltanix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bytedance.ttgame.tob.optional.datalink.api.DataLinkReportService;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountInfoHolder;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.AntiAddiction.AntiAddictionVerification;
import com.caltanix.sdk.account.cn.views.DDUserCenterWindow;
import com.caltanix.sdk.account.cn.views.WindowId;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
import com.caltanix.sdk.social.CGSocial;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.mediachannel.local.CGMediaAccount;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import local.server.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CGAccountCNTest extends AccountTestBase {

    @Test
    public void guestLoginWithCustomGuidOpensTheSessionAndLogoutEndsIt() throws Exception {
        String first = loginGuest("guid-a");
        assertEquals(first, ContextConstantUtils.getUserId());
        assertTrue(AccountServer.hasSession(ContextConstantUtils.getSessionKey()));
        assertTrue(events.contains("login " + first));
        // The key is saved before logout, because logout clears the local session.
        String key = ContextConstantUtils.getSessionKey();
        account.logout();
        assertFalse(account.isUserLoggedIn());
        assertEquals("", ContextConstantUtils.getUserId());
        assertTrue(events.contains("logout"));
        waitFor(() -> !AccountServer.hasSession(key), 5000);
        String second = loginGuest("guid-b");
        assertNotEquals(first, second);
        account.logout();
        assertEquals(first, loginGuest("guid-a"));
    }

    @Test
    public void emptyGuidAndServerErrorsTakeTheErrorPath() throws Exception {
        // An empty GUID is rejected before any request, so the event is already there without
        // waiting.
        account.loginGuestWithCustomGUID("");
        assertEquals("loginError " + CGError.WrongLoginParams.getErrCode(), events.get(0));
        Map<String, String> params = new HashMap<>();
        params.put("email", "nobody@velrerio.cn");
        params.put("password", "x");
        account.login(CGAccountType.Email, params);
        // An unknown email is rejected by the server, so 1102 arrives through the network reply.
        waitForEvent("loginError 1102");
        assertFalse(account.isUserLoggedIn());
    }

    @Test
    public void loginShowsTheLoginWindowWherePhoneNumbersLogIn() throws Exception {
        // With no type given, login opens the Login window.
        account.login();
        View login = window(WindowId.Login).getContentView();
        typeCode(login, "login_mobile_et", "13800000001", "login_send_code_btn", "login_code_et");
        type(login, "login_code_et", "x");
        click(login, "login_mobile_btn");
        waitForToast("验证码错误");
        assertTrue(events.isEmpty());
        // The code the server sent is typed again, and this login succeeds and closes the Login
        // window.
        type(login, "login_code_et", AccountServer.captcha("13800000001"));
        click(login, "login_mobile_btn");
        waitFor(account::isUserLoggedIn, 5000);
        assertEquals(CGAccountType.Mobile, account.getSession().getAccountType());
        assertNull(window(WindowId.Login));
        assertEquals("13800000001", AccountServer.user(account.getSession().getFpid()).mobile);
    }

    @Test
    public void emailAccountRegistersChangesAndResetsItsPassword() throws Exception {
        account.login(CGAccountType.Email);
        View email = window(WindowId.EmailAccount).getContentView();
        type(email, "email_et", "reg@velrerio.cn");
        type(email, "password_et", "pw1");
        click(email, "email_register_btn");
        waitFor(account::isUserLoggedIn, 5000);
        String fpid = account.getSession().getFpid();
        // While logged in, loginEmail reopens the email window, which links to the change-password
        // window.
        account.loginEmail();
        click(window(WindowId.EmailAccount).getContentView(), "email_change_pw_tv");
        View change = window(WindowId.ChangePassword).getContentView();
        type(change, "old_password_et", "wrong");
        type(change, "new_password_et", "pw2");
        click(change, "change_password_btn");
        waitForToast("密码错误");
        type(change, "old_password_et", "pw1");
        click(change, "change_password_btn");
        waitFor(() -> window(WindowId.ChangePassword) == null, 5000);
        account.logout();
        // Cleared so that waitForEvent only matches the login with the new password. Getting the
        // same fpid back shows the change reached the server.
        events.clear();
        Map<String, String> params = new HashMap<>();
        params.put("email", "reg@velrerio.cn");
        params.put("password", "pw2");
        account.login(CGAccountType.Email, params);
        waitForEvent("login " + fpid);

        // An address that is already registered takes the second callback and shows a toast.
        account.emailValidation("reg@velrerio.cn", () -> { }, () -> events.add("taken"));
        waitForEvent("taken");
        assertEquals("邮箱已被注册", ShadowToast.getTextOfLatestToast());
        account.loginEmail();
        click(window(WindowId.EmailAccount).getContentView(), "email_reset_tv");
        type(window(WindowId.ResetPassword).getContentView(), "reset_email_et", "reg@velrerio.cn");
        click(window(WindowId.ResetPassword).getContentView(), "reset_password_btn");
        waitForToast("重置密码邮件已发送");
        assertNull(window(WindowId.ResetPassword));
        // After the reset mail is requested, the server no longer holds pw2.
        assertNotEquals("pw2", AccountServer.user(fpid).password);
        account.resetPassword("nobody@velrerio.cn");
        // Resetting an unknown address fails through the delegate with the same 1102 as an unknown
        // login.
        waitForEvent("resetError 1102");
    }

    @Test
    public void bindAttachesEmailAndPhoneToTheGuestAccount() throws Exception {
        String fpid = loginGuest("guid-bind");
        account.bind(CGAccountType.Express);
        // Binding the Express type is refused at once with AccountBindError.
        assertTrue(events.contains("bindError " + CGError.AccountBindError.getErrCode()));
        Map<String, String> params = new HashMap<>();
        params.put("email", "bind@velrerio.cn");
        params.put("password", "pw");
        account.bind(CGAccountType.Email, params);
        // Binding an email keeps the guest's fpid and stores the address on the server.
        waitForEvent("bind " + fpid);
        assertEquals("bind@velrerio.cn", AccountServer.user(fpid).email);
        // Waits until the account info has loaded with an empty platformIds list.
        waitFor(() -> AccountInfoHolder.get() != null && AccountInfoHolder.get().platformIds.isEmpty(), 5000);

        account.bindMobile();
        // bindMobile opens a Dialog, not a stacked window, so its views are found from the
        // dialog's decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        typeCode(root, "bind_mobile_et", "13800000003", "bind_send_code_btn", "bind_code_et");
        click(root, "bind_confirm_btn");
        waitFor(() -> !dialog.isShowing(), 5000);
        // The session keeps a masked number (first three and last four digits of 13800000003),
        // while the server stores the full number.
        assertEquals("138****0003", account.getSession().getMobile());
        assertEquals("13800000003", AccountServer.user(fpid).mobile);
        account.logout();
        events.clear();
        params.remove("fpid");
        // Email login with the bound address and password returns the same guest account.
        account.login(CGAccountType.Email, params);
        waitForEvent("login " + fpid);
    }

    @Test
    public void socialBindOrLoginBindsOrTakesTheAccountTheSocialUserHas() throws Exception {
        account.tryBindElseLogin(CGAccountType.WeChat);
        // Logged out, a WeChat bind-or-login is refused at once with UnknownAccountType.
        assertEquals("bindOrLoginError " + CGError.UnknownAccountType.getErrCode(), events.get(0));
        String a = loginGuest("guid-social-a");
        CGSocial.nextUid = "wx-user-$1";
        account.tryBindElseLogin(CGAccountType.WeChat);
        // Guest a had no WeChat link, so the call binds it and reports isBind true.
        waitForEvent("bindOrLogin true " + a);
        account.logout();
        loginGuest("guid-social-b");
        account.tryBindElseLogin(CGAccountType.WeChat);
        // The same social user already belongs to a, so guest b's call logs in as a instead, with
        // isBind false.
        waitForEvent("bindOrLogin false " + a);
        assertEquals(a, ContextConstantUtils.getUserId());
        account.logout();
        account.login(CGAccountType.WeChat);
        waitFor(account::isUserLoggedIn, 5000);
        account.logout();
        String b = loginGuest("guid-social-b");
        account.bindOrLoginWithConfirm(CGAccountType.WeChat);
        // The confirm variant does not switch accounts. It reports the owner fpid and holds the
        // pending session in sessionCN until confirmLogin.
        waitForEvent("confirm " + a);
        assertNotNull(getField(null, CGAccountCN.class, "sessionCN"));
        account.confirmLogin(false);
        // Declining drops the pending session. Guest b is still logged in, since the same GUID
        // returns b.
        assertNull(getField(null, CGAccountCN.class, "sessionCN"));
        account.logout();
        loginGuest("guid-social-b");
        CGSocial.nextUid = null;
        account.tryBindElseLogin(CGAccountType.QQ);
        // With nextUid null, the QQ attempt ends as a user cancel and leaves guest b's session in
        // place.
        assertTrue(events.contains("bindOrLoginError " + CGError.CGUserCancelled.getErrCode()));
        assertEquals(b, account.getSession().getFpid());
    }

    @Test
    public void mediaChannelLogsInSwitchesAndLogsOut() throws Exception {
        CGAccountCN.isCnMedia = true;
        account.login(CGAccountType.Express);
        assertEquals("loginError " + CGError.UnknownAccountType.getErrCode(), events.get(0));
        assertEquals(String.valueOf(CGError.UnknownAccountType.getErrCode()), CGMediaAccount.lastLoginResult.result);
        account.login(CGAccountType.CNMedia);
        waitFor(account::isUserLoggedIn, 5000);
        String first = account.getSession().getFpid();
        assertEquals("0", CGMediaAccount.lastLoginResult.result);
        account.switchAccountMedia();
        waitFor(() -> !first.equals(account.getSession().getFpid()), 5000);
        assertEquals(CGAccountType.CNMedia, account.getSession().getAccountType());
        account.showUserCenter();
        waitFor(() -> window(WindowId.DDUserCenter) != null, 5000);
        View userCenter = window(WindowId.DDUserCenter).getContentView();
        assertEquals(DDUserCenterWindow.truncateString(account.getSession().getSnsName()), ((TextView) view(userCenter, "wechat_name_tv")).getText().toString());
        // The test expects the account removal row to be hidden for a media login.
        assertEquals(View.GONE, view(userCenter, "account_remove_ll").getVisibility());
        account.logout();
        assertFalse(account.isUserLoggedIn());
        assertTrue(events.contains("logout"));
    }

    @Test
    public void theProgramHandsALoginOnToPaymentAndMarketing() throws Exception {
        // The program is started a second time, so the delegate is installed again because
        // startProgram clears the account singleton. Old reporting events are cleared so only this
        // login counts.
        TestSupport.startProgram();
        account.setDelegate(gameDelegate);
        DataLinkReportService.getInstance().getEvents().clear();
        account.login(CGAccountType.CNMedia);
        waitFor(account::isUserLoggedIn, 5000);
        String fpid = account.getSession().getFpid();
        // The payment helper holds the new fpid as its user id.
        assertEquals(fpid, getField(CGCnmediaHelper.getInstance(), CGCnmediaHelper.class, "mUid"));
        waitFor(() -> DataLinkReportService.getInstance().getEvents().contains("register " + fpid), 5000);
        // The login report has more text after the fpid, so it is matched with a trailing space
        // inside the joined list rather than as an exact entry.
        assertTrue(DataLinkReportService.getInstance().getEvents().toString().contains("login " + fpid + " "));
    }

    @Test
    public void linkMobileAndEmailValidationReachTheServer() throws Exception {
        String fpid = loginGuest("guid-link");
        account.linkMobile("13800000009", () -> events.add("linked"), () -> { });
        waitForEvent("linked");
        // Unlike the masked number after bindMobile, linkMobile leaves the full number in the
        // session.
        assertEquals("13800000009", account.getSession().getMobile());
        assertEquals("13800000009", AccountServer.user(fpid).mobile);
        account.emailValidation("not-an-email", () -> { }, () -> events.add("invalid"));
        waitForEvent("invalid");
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        account.emailValidation("free@velrerio.cn", () -> events.add("valid"), () -> { });
        waitForEvent("valid");
    }

    @Test
    public void accountInfoAndAntiAddictionFollowTheLogin() throws Exception {
        account.getAccountInfo((result, error) -> events.add("info " + error.getErrCode()));
        // Before login, getAccountInfo calls back at once with UserNotLoggedIn.
        assertEquals("info " + CGError.UserNotLoggedIn.getErrCode(), events.get(0));
        String fpid = loginGuest("guid-minor");
        waitFor(() -> window(WindowId.IdCard) != null, 5000);
        View idCard = window(WindowId.IdCard).getContentView();
        type(idCard, "idcard_name_et", "张三");
        type(idCard, "idcard_number_et", "123");
        click(idCard, "idcard_submit_btn");
        // A three-digit number is rejected locally with a toast, before any request.
        assertEquals("身份证号格式不正确", ShadowToast.getTextOfLatestToast());
        // A birth date exactly twelve years before today, between a fixed prefix and suffix, so
        // the server works out age 12 and treats the user as a minor.
        type(idCard, "idcard_number_et", "110101" + LocalDate.now().minusYears(12).format(DateTimeFormatter.BASIC_ISO_DATE) + "0011");
        click(idCard, "idcard_submit_btn");
        waitFor(() -> window(WindowId.IdCard) == null, 5000);
        assertEquals(12, AccountServer.user(fpid).age);
        account.getAccountInfo((result, error) -> events.add("verified " + result.optInt("verify_idcard_status")));
        waitForEvent("verified 1");
        assertEquals(fpid, AccountInfoHolder.get().fpid);
        // ADULT_TAG is stored as 0 for this minor. The default of -1 marks it as unset.
        assertEquals(0, LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), LocalStorageUtils.Key.ADULT_TAG, -1));

        // With no play time left, the next game data report makes the server force the minor out.
        // The time is restored to 3600 so later tests get the usual limit.
        AccountServer.minorPlaySeconds = 0;
        AntiAddictionVerification.getInstance().sendGameData();
        waitFor(() -> !account.isUserLoggedIn(), 5000);
        AccountServer.minorPlaySeconds = 3600;
        assertTrue(events.contains("channelLogout ANTI_ADDICTION"));
        // The forced logout removes the stored ADULT_TAG, so reading it gives the default again.
        assertEquals(-1, LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), LocalStorageUtils.Key.ADULT_TAG, -1));
    }

    @Test
    public void clearLoginStatusNeedsABoundPhoneThenEndsTheOtherSessions() throws Exception {
        account.showClearLoginStatusAllDevices(error -> events.add("clear " + error.getErrCode()));
        // Without a login, the request fails at once with UserNotLoggedIn.
        assertEquals("clear " + CGError.UserNotLoggedIn.getErrCode(), events.get(0));
        loginGuest("guid-clear");
        String oldKey = ContextConstantUtils.getSessionKey();
        account.showClearLoginStatusAllDevices(error -> events.add("cleared " + error));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View bind = dialog.getWindow().getDecorView();
        assertEquals("请先绑定手机号", ((TextView) view(bind, "bind_title_tv")).getText().toString());
        typeCode(bind, "bind_mobile_et", "13800000005", "bind_send_code_btn", "bind_code_et");
        click(bind, "bind_confirm_btn");
        waitFor(() -> window(WindowId.ClearLoginStatus) != null, 5000);
        View clear = window(WindowId.ClearLoginStatus).getContentView();
        click(clear, "clear_send_code_btn");
        waitFor(() -> AccountServer.captcha("13800000005") != null, 5000);
        type(clear, "clear_code_et", AccountServer.captcha("13800000005"));
        click(clear, "clear_confirm_btn");
        waitForEvent("cleared null");
        assertFalse(AccountServer.hasSession(oldKey));
        assertTrue(AccountServer.hasSession(ContextConstantUtils.getSessionKey()));
    }
}
