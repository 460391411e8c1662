/*
 * Tests of the user center window and the web shop on top of the shared account setup. The user
 * center tests log in a guest, open the window and check which rows the distribution config shows.
 * They bind WeChat from it, open the terms page, close it and log out through a confirm dialog.
 * The delete-account row is tried with each ID verification state and a custom handler, then
 * delete is confirmed and revoked, and the window must fail to open once the server marks the
 * account. The web shop test authorizes a login first through a short link that reopens the launch
 * activity, then through QR codes fed straight into the capture dialog.
 */
package com.caltanix.sdk.account.cn;

import static com.caltanix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cn.views.DDUserCenterWindow;
import com.caltanix.sdk.account.cn.views.WindowId;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.social.CGSocial;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.zxing.Result;
import com.caltanix.sdk.zxing.client.android.WeChatCaptureDialog;
import com.unity3d.player.DDUnityLaunchActivity;

import local.server.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCenterWebShopTest extends AccountTestBase {

    private View openUserCenter() throws Exception {
        account.showUserCenter();
        // The window is opened asynchronously, so the helper waits for it to reach the stack.
        waitFor(() -> window(WindowId.DDUserCenter) != null, 5000);
        return window(WindowId.DDUserCenter).getContentView();
    }

    private static View dialogView(String id) {
        // Only the most recent dialog is searched, so call this right after the click that opens
        // the dialog.
        return view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void userCenterShowsTheAccountAndItsControlsDoTheirJobs() throws Exception {
        // The config lists mobile, WeChat and QQ, so the QQ row is shown and the tap row stays
        // hidden.
        ChannelUtil.setDistributionConfig("{\"socialTypes\":[\"mobile\",\"wechat\",\"qq\"]}");
        String fpid = loginGuest("guid-uc");
        View uc = openUserCenter();
        assertEquals(fpid, ((TextView) view(uc, "player_code_tv")).getText().toString());
        assertEquals(View.VISIBLE, view(uc, "bind_tv").getVisibility());
        assertEquals(View.VISIBLE, view(uc, "player_qq_ll").getVisibility());
        assertEquals(View.GONE, view(uc, "player_tap_ll").getVisibility());

        click(uc, "bind_qq_tv");
        // Without QQ parameters the bind stops with a toast and no request.
        assertEquals("绑定异常，缺少配置参数", ShadowToast.getTextOfLatestToast());
        CGSocial.nextUid = "wx-uc";
        click(uc, "bind_wx_tv");
        waitFor(() -> view(uc, "wechat_name_tv").getVisibility() == View.VISIBLE, 5000);
        assertEquals(DDUserCenterWindow.truncateString("nick-wx-uc"), ((TextView) view(uc, "wechat_name_tv")).getText().toString());
        // The server keys platform links as "wx:" plus the social user id.
        assertTrue(AccountServer.user(fpid).platforms.containsKey("wx:wx-uc"));

        click(uc, "user_server_pro_ll");
        // The terms page opens in a dialog whose content view has the WebView as its first child.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/terms", shadowOf(page).getLastLoadedUrl());
        click(uc, "com_funplus_sdk_account_close_button");
        // Both events are expected, with the bind before the close.
        assertTrue(events.indexOf("bind " + fpid) < events.indexOf("closeUserCenter"));
        assertNull(window(WindowId.DDUserCenter));

        click(openUserCenter(), "logout_tv");
        // Logout asks first, and the green button carries the logout text and confirms it.
        assertEquals("退出登录", ((TextView) dialogView("green_button")).getText().toString());
        dialogView("green_button").performClick();
        assertFalse(account.isUserLoggedIn());
        assertTrue(events.contains("logout"));
    }

    @Test
    public void deleteAccountEntryTakesItsBranches() throws Exception {
        String fpid = loginGuest("guid-delete");
        View uc = openUserCenter();
        assertEquals(View.VISIBLE, view(uc, "account_remove_ll").getVisibility());
        // A status of 2 blocks deletion with a toast. The test resets it to 0 before the next
        // branch.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "verify_idcard_status", 2);
        click(uc, "account_remove_ll");
        assertEquals("需等待实名认证核验成功后才可注销账户", ShadowToast.getTextOfLatestToast());
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "verify_idcard_status", 0);
        // A registered handler replaces the built-in deletion flow. It is set back to null so the
        // next click opens the confirm dialog.
        CGRemoveAccountManager.getInstance().onClickUserCenterDeleteAction = () -> events.add("own deletion page");
        click(uc, "account_remove_ll");
        CGRemoveAccountManager.getInstance().onClickUserCenterDeleteAction = null;
        assertTrue(events.contains("own deletion page"));

        click(uc, "account_remove_ll");
        dialogView("green_button").performClick();
        // After confirming, the server marks the user with deleteStatus 1 and the window swaps the
        // remove row for the revoke row. Revoking returns both to status 0.
        waitFor(() -> view(uc, "revoke_tv").getVisibility() == View.VISIBLE, 5000);
        assertEquals(1, AccountServer.user(fpid).deleteStatus);
        assertEquals(View.GONE, view(uc, "account_remove_ll").getVisibility());
        click(uc, "revoke_tv");
        dialogView("green_button").performClick();
        waitFor(() -> view(uc, "account_remove_ll").getVisibility() == View.VISIBLE, 5000);
        assertEquals(0, AccountServer.user(fpid).deleteStatus);

        click(uc, "com_funplus_sdk_account_close_button");
        // With the server set to status 2, opening the user center fails through the delegate and
        // no window is pushed.
        AccountServer.user(fpid).deleteStatus = 2;
        account.showUserCenter();
        waitForEvent("userCenterOpenFailed");
        assertNull(window(WindowId.DDUserCenter));
    }

    @Test
    public void webShopLoginComesFromItsShortLinkOrAScannedCode() throws Exception {
        String fpid = loginGuest("guid-shop");
        CGWebShopManager shop = CGWebShopManager.getInstance();
        shop.authorizeUser(error -> events.add("auth " + error.getErrCode()));
        // With no pending authorization, authorizeUser fails at once with 1301.
        assertTrue(events.contains("auth 1301"));

        AccountServer.WebShopLogin linked = AccountServer.createWebShopLogin();
        // When a link arrives, this handler calls authorizeUser again and records a null error on
        // success.
        shop.setReceiveNeedAuthorizationLink(() -> shop.authorizeUser(error -> events.add("auth " + error)));
        // The link, opened on the device, starts the game.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(linked.link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The link must resolve through the manifest to the launch activity, which is then built
        // with it on the next line.
        assertEquals(DDUnityLaunchActivity.class.getName(), view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        Robolectric.buildActivity(DDUnityLaunchActivity.class, view).setup();
        waitForEvent("auth null");
        assertEquals(fpid, linked.fpid);
        // The server records the logged-in fpid and the authorized status for the link's login.
        assertEquals(CGWebShopManager.AuthorizationStatus.AUTHORIZED_SUCCESS.getValue(), linked.status);

        shop.openQRCodeScanner(error -> events.add("qr " + error.getErrCode()));
        // Without the camera permission the scanner reports 1401. Cancelling the capture dialog
        // reports 1402.
        assertTrue(events.contains("qr 1401"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shop.openQRCodeScanner(error -> events.add("qr " + error.getErrCode()));
        dialogView("capture_cancel").performClick();
        assertTrue(events.contains("qr 1402"));
        // An empty scan result is reported as 1403.
        shop.openQRCodeScanner(error -> events.add("qr " + error.getErrCode()));
        ((WeChatCaptureDialog) ShadowDialog.getLatestDialog()).handleDecode(new Result(""), null, 1f);
        assertTrue(events.contains("qr 1403"));
        shop.openQRCodeScanner(error -> events.add("other action " + error.getErrCode()));
        // Valid Base64 JSON with an action other than the web shop login is also rejected with
        // 1403.
        String other = "{\"action\":\"other\",\"session\":\"s\"}";
        ((WeChatCaptureDialog) ShadowDialog.getLatestDialog()).handleDecode(new Result(Base64.encodeToString(other.getBytes(), Base64.NO_WRAP)), null, 1f);
        assertTrue(events.contains("other action 1403"));

        AccountServer.WebShopLogin scanned = AccountServer.createWebShopLogin();
        shop.openQRCodeScanner(error -> events.add("scanned " + error));
        // A code with the web shop action and the server's session marks that login as scanned.
        // Only the later authorizeUser call fills in the fpid.
        String code = "{\"action\":\"webshop_cn_login\",\"session\":\"" + scanned.session + "\"}";
        ((WeChatCaptureDialog) ShadowDialog.getLatestDialog()).handleDecode(new Result(Base64.encodeToString(code.getBytes(), Base64.NO_WRAP)), null, 1f);
        waitForEvent("scanned null");
        assertEquals(CGWebShopManager.AuthorizationStatus.SCANNED.getValue(), scanned.status);
        events.clear();
        shop.authorizeUser(error -> events.add("auth " + error));
        waitForEvent("auth null");
        assertEquals(fpid, scanned.fpid);
    }
}
