/*
 * Builds and drives the account user-center popup for the mainland account flow. The constructor
 * inflates the layout, binds the annotated views and wires the click handlers, while reload()
 * fills the rows each time the window is refreshed. reload() takes one of two paths. When
 * CGAccountCN.isCnMedia is set, initCNMedia() hides most rows and shows a single media account
 * row. Otherwise initDate() shows rows from the configured social types and stored social details,
 * and an account-info request then updates the removal-status views. initDate() and the social
 * helpers record the bound mobile and whether any social binding exists; the logout dialog reads
 * both later to pick its warning and button roles, and reload() dims the host window until the
 * dismiss listener restores it.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.DialogId;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.account.cn.view.BindMobileDialog;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGRemovalAccountDialogUtils;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.info.DistributionConfig;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DDUserCenterWindow extends BaseWindow {
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;
    @ViewBindId(id = "player_code_tv")
    private TextView player_code_tv;
    @ViewBindId(id = "phone_tv")
    private TextView phone_tv;
    @ViewBindId(id = "line_remove")
    private View line_remove;
    @ViewBindId(id = "wechat_name_tv")
    private TextView wechat_name_tv;
    @ViewBindId(id = "qq_name_tv")
    private TextView qq_name_tv;
    @ViewBindId(id = "tap_name_tv")
    private TextView tap_name_tv;
    @ViewBindId(id = "douyin_name_tv")
    private TextView douyin_name_tv;
    @ViewBindId(id = "alipay_name_tv")
    private TextView alipay_name_tv;
    @ViewBindId(id = "bind_tv")
    private TextView bind_tv;
    @ViewBindId(id = "bind_wx_tv")
    private TextView weChatBindTv;
    @ViewBindId(id = "bind_qq_tv")
    private TextView qqBindTv;
    @ViewBindId(id = "bind_tap_tv")
    private TextView tapTapBindTv;
    @ViewBindId(id = "bind_douyin_tv")
    private TextView douyinBindTv;
    @ViewBindId(id = "bind_alipay")
    private TextView alipayBind;
    @ViewBindId(id = "social_title")
    private TextView social_title;
    @ViewBindId(id = "logout_tv")
    private TextView logout_tv;
    @ViewBindId(id = "revoke_tv")
    private TextView revoke_tv;
    @ViewBindId(id = "account_remove_ll")
    private LinearLayout account_remove_ll;

    @ViewBindId(id = "user_server_pro_ll")
    private LinearLayout user_server_pro_ll;
    @ViewBindId(id = "player_phone_ll")
    private LinearLayout player_phone_ll;
    @ViewBindId(id = "player_phone_line")
    private View player_phone_line;
    @ViewBindId(id = "player_wechat_ll")
    private LinearLayout player_wechat_ll;
    @ViewBindId(id = "player_qq_ll")
    private LinearLayout player_qq_ll;
    @ViewBindId(id = "player_qq_line")
    private View player_qq_line;
    @ViewBindId(id = "player_tap_ll")
    private LinearLayout player_tap_ll;
    @ViewBindId(id = "player_tap_line")
    private View player_tap_line;
    @ViewBindId(id = "player_douyin_ll")
    private LinearLayout player_douyin_ll;
    @ViewBindId(id = "player_douyin_line")
    private View player_douyin_line;
    @ViewBindId(id = "player_alipay_ll")
    private LinearLayout player_alipay_ll;
    @ViewBindId(id = "player_alipay_line")
    private View player_alipay_line;
    @ViewBindId(id = "privacy_pro_ll")
    private LinearLayout privacy_pro_ll;
    @ViewBindId(id = "third_party_bind_info_title")
    private TextView third_party_bind_info_title;
    @ViewBindId(id = "third_party_bind_info_ll")
    private LinearLayout third_party_bind_info_ll;
    @ViewBindId(id = "bind_info_ll")
    private LinearLayout bind_info_ll;
    @ViewBindId(id = "player_code_ll")
    private LinearLayout playerIdLayout;
    /**
     * Refilled by initDate() from CGDataControl's bind detail list on each non-media reload.
     */
    private List<String> platformids;
    /**
     * Mobile number from the session, refreshed on each non-media reload. Empty or null means no
     * phone is bound, which the logout dialog uses to choose its warning and which button logs
     * out.
     */
    private String mobile;
    /**
     * Cleared to false at the start of initDate(). It is set to true by setSocialVisibility() for
     * each matching social-detail key, and always by the media path. Together with mobile it
     * decides which logout-dialog button carries the logout action.
     */
    private boolean hasSocialStatus;

    public DDUserCenterWindow() {
        // Inflates the user-center layout with the inflater from the current activity's base
        // context, with no parent, and hands it to BaseWindow under WindowId.DDUserCenter before
        // any field here is touched.
        super(((LayoutInflater) ContextConstantUtils.getCurrentActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity().getBaseContext(), "dd_account_user_center_cn"), null), WindowId.DDUserCenter);
        mCloseBt.setVisibility(View.VISIBLE);
        // Removal-entry visibility is set once from the status known at construction; reload()
        // sets it again after the account-info request succeeds.
        showRemoveAccountView();
        // The player-id row is hidden only when the account manager asks. The logout text is made
        // visible only when logout is enabled; otherwise it keeps the layout's own visibility.
        if (CGAccountCN.getInstance().hideUidLayout()) {
            playerIdLayout.setVisibility(View.GONE);
        }
        if (CGAccountCN.getInstance().isEnableLogoutInUserCenter()) {
            logout_tv.setVisibility(View.VISIBLE);
        }

        // Both protocol rows open their fixed URL constant from CGAccountCN in a web-view dialog
        // on the current activity.
        user_server_pro_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), CGAccountCN.ACCOUNT_USER_SERVER_PROTOCOL_URL);
            }
        });
        privacy_pro_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), CGAccountCN.ACCOUNT_USER_PRIVACY_PROTOCOL_URL);
            }
        });
        //退出登录
        logout_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logout dialog is built fresh on each tap, so its text reflects mobile and
                // hasSocialStatus as they are at tap time.
                View dialogView = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_login_out_dialog"), null);
                TextView withe_button = dialogView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "withe_button"));
                TextView green_button = dialogView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "green_button"));
                TextView warningTx = dialogView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "warning_tx"));
                String warning;
                // With no phone and no social binding, the warning is red and withe_button becomes
                // the logout action; otherwise the labels swap so green_button logs out. Example:
                // mobile empty and hasSocialStatus false gives withe_button labelled logout and
                // green_button labelled cancel.
                if (TextUtils.isEmpty(mobile)&&!hasSocialStatus) {
                    warning = "<font color=" + "#" + "e64340" + ">当前账户未绑定手机号或其他账号，<br>退出登录后当前游戏进度有可能丢失。</font>";
                    withe_button.setText("退出登录");
                    green_button.setText("取消");
                } else {
                    // In media builds updateCnMediaSocialItem() forces hasSocialStatus true, so
                    // they always land in this branch and get the shorter message.
                    if (CGAccountCN.isCnMedia) {
                        warning = "退出登录后当前游戏进度将被保存。";
                    } else {
                        warning = "当前账户已绑定手机号或其他账号，<br>退出登录后当前游戏进度将被保存。";
                    }
                    withe_button.setText("取消");
                    green_button.setText("退出登录");
                }

                // Html.fromHtml interprets the font tag and the line break embedded in the warning
                // strings.
                warningTx.setText(Html.fromHtml(warning));
                Dialog dialog = DialogUtil.buildNoNavigationDialog(ContextConstantUtils.getCurrentActivity(), dialogView);
                dialog.show();
                withe_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The flag passed is true exactly for the button labelled logout. When
                        // unbound, this condition is true and green_button's is false; when bound
                        // it is the reverse. So logOutTipClick() only logs out from the
                        // logout-labelled button.
                        logOutTipClick(TextUtils.isEmpty(mobile)&&!hasSocialStatus);
                    }
                });
                green_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        logOutTipClick(!TextUtils.isEmpty(mobile)||hasSocialStatus);
                    }
                });
            }
        });
        // Media builds set up their single account row at construction as well as on every reload.
        if (CGAccountCN.isCnMedia) {
            initCNMedia();
        }
        //绑定手机号
        bind_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the phone-binding dialog in the fullscreen style, centered, wrap-content
                // sized and not cancelable by outside taps. After showing it, the dialog is
                // registered with WindowManagerCN under DialogId.BindPhone.
                BindMobileDialog bindPhoneNumberDialog = new BindMobileDialog(ContextConstantUtils.getCurrentActivity(), ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "dd_dialog_fullscreen"));
                bindPhoneNumberDialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "popwin_anim"));
                bindPhoneNumberDialog.setCanceledOnTouchOutside(false);
                bindPhoneNumberDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                bindPhoneNumberDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bindPhoneNumberDialog.show();
                WindowManagerCN.getInstance().addDialog(DialogId.BindPhone, bindPhoneNumberDialog);
            }
        });
        weChatBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the five bind buttons follows this pattern. A platform whose lowercase
                // type name is missing from the verifiable list gets a toast about missing
                // configuration, and no bind request is sent.
                if (!checkSocialAvailable(CGAccountType.WeChat)) {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                    return;
                }
                CGAccountCN.getInstance().bind(CGAccountType.WeChat);
            }
        });
        qqBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkSocialAvailable(CGAccountType.QQ)) {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                    return;
                }
                CGAccountCN.getInstance().bind(CGAccountType.QQ);
            }
        });
        tapTapBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkSocialAvailable(CGAccountType.TapTap)) {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                    return;
                }
                CGAccountCN.getInstance().bind(CGAccountType.TapTap);
            }
        });
        douyinBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkSocialAvailable(CGAccountType.DouYin)) {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                    return;
                }
                CGAccountCN.getInstance().bind(CGAccountType.DouYin);
            }
        });
        alipayBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkSocialAvailable(CGAccountType.Alipay)) {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                    return;
                }
                CGAccountCN.getInstance().bind(CGAccountType.Alipay);
            }
        });
        mCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queued account jobs run first, then the account manager is told the center is
                // closing, and only then is the window dismissed, which fires the dismiss listener
                // below.
                CGAccountCN.getInstance().runJobsInQueue();
                CGAccountCN.getInstance().onCloseUserCenter();
                dismiss();
            }
        });
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes what reload() applied: window alpha goes back to 1 from 0.4, and soft
                // input goes back to adjust-resize from adjust-pan.
                WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow()
                        .getAttributes();
                lp.alpha = 1f;
                ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);
                ContextConstantUtils.getCurrentActivity()
                        .getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        account_remove_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored verification status defaults to 0 when absent, and only the value 2
                // blocks deletion here with a toast. Otherwise, a callback registered on
                // CGRemoveAccountManager takes over the deletion flow; without one, the built-in
                // continue-delete window is shown.
                int idCardStatus = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "verify_idcard_status", 0);
                if (2 == idCardStatus) {
                    WindowManagerCN.getInstance().toastMessage("需等待实名认证核验成功后才可注销账户");
                    return;
                }
                if (CGRemoveAccountManager.getInstance().onClickUserCenterDeleteAction != null) {
                    CGRemoveAccountManager.getInstance().onClickUserCenterDeleteAction.onClickUserCenterDeleteAction();
                } else {
                    WindowManagerCN.getInstance().showContinueDeleteAccountWindow();
                }
            }
        });
        // The revoke entry is only visible when the removal status is not Normal and the deletion
        // entry is enabled, as set by showRemoveAccountView().
        revoke_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGRemovalAccountDialogUtils.showRevokeAccountView(true);
            }
        });
    }

    /**
     * Lays out the media account view. It hides the bind-info block, the other social rows and
     * dividers, and all removal entries, leaving one social row visible under the bind title. The
     * removal entries are hidden regardless of shouldShowDeleteAccountEntry(). Because reload()
     * skips the account-info request on this path, nothing in this class shows them again.
     */
    private void initCNMedia() {
        bind_info_ll.setVisibility(View.GONE);
        player_wechat_ll.setVisibility(View.VISIBLE);
        player_qq_line.setVisibility(View.GONE);
        player_qq_ll.setVisibility(View.GONE);

        player_tap_line.setVisibility(View.GONE);
        player_tap_ll.setVisibility(View.GONE);
        player_douyin_line.setVisibility(View.GONE);
        player_douyin_ll.setVisibility(View.GONE);

        player_alipay_line.setVisibility(View.GONE);
        player_alipay_ll.setVisibility(View.GONE);
        alipayBind.setVisibility(View.GONE);
        line_remove.setVisibility(View.GONE);
        account_remove_ll.setVisibility(View.GONE);
        revoke_tv.setVisibility(View.GONE);

        third_party_bind_info_title.setVisibility(View.VISIBLE);
        third_party_bind_info_ll.setVisibility(View.VISIBLE);
        third_party_bind_info_title.setText("账号绑定");

        // The media display name is looked up from the distribution config's joint-operation
        // channel id.
        DistributionConfig distributionConfig = ChannelUtil.getDistributionConfig();
        String cnMediaName = CGAccountCN.getInstance().getCNMediaName(distributionConfig.getJointOperationChannelId());
        updateCnMediaSocialItem(cnMediaName);
    }

    private void updateCnMediaSocialItem(String cnMediaName) {
        // Reuses the first social row's labels for the media account. The media name becomes the
        // section title (empty when null), and the session nickname is shown bold with the bound
        // suffix while that row's bind button is hidden. Setting the flag makes the logout dialog
        // treat the account as bound.
        hasSocialStatus = true;
        String showNickName = getCnMediaSocialNickname();
        social_title.setText(cnMediaName == null ? "" : cnMediaName);
        wechat_name_tv.setText(showNickName);
        wechat_name_tv.setVisibility(View.VISIBLE);
        wechat_name_tv.setTypeface(null, Typeface.BOLD);
        weChatBindTv.setVisibility(View.GONE);
    }

    private String getCnMediaSocialNickname() {
        // Example: a session nickname abcdefg becomes abcd...(已绑定), and a null or empty nickname
        // becomes just (已绑定).
        String nickName = CGSessionCN.getInstance().getSnsName();
        nickName = truncateString(nickName);
        return nickName;
    }

    private void logOutTipClick(boolean btnResult) {
        // False, which the cancel-labelled button always passes, does nothing. True closes the
        // user center through the account manager before logging out.
        if (btnResult) {
            CGAccountCN.getInstance().onCloseUserCenter();
            CGAccountCN.getInstance().logout();
        }
    }

    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }

    @Override
    public String getWindowType() {
        return "DDUserCenterWindow";
    }

    @Override
    public void windowFinish() {

    }

    /**
     * 是否显示注销账户入口
     */
    private boolean shouldShowDeleteAccountEntry() {
        // Both the account manager's deletion switch and the removal config's
        // showDeleteAccountEntry flag must be on; a missing config counts as off.
        if (!CGAccountCN.getInstance().enableAccountDeletion) {
            return false;
        }

        CGSUserCenterConfig config = CGRemoveAccountManager.getInstance().getConfig();
        if (config == null || !config.showDeleteAccountEntry) {
            return false;
        }

        return true;
    }

    private void showRemoveAccountView() {
        if (shouldShowDeleteAccountEntry()) {
            // Status Normal shows the delete entry and its divider and hides revoke; any other
            // status hides those two and shows revoke. With the entry disabled, all three are
            // hidden.
            boolean isRemoveAccount = CGAccountRemoveGeneralStatus.Normal.equals(CGRemoveAccountManager.removeStatusCodeGeneral);
            int removeAccountVisible = isRemoveAccount ? View.VISIBLE : View.GONE;
            int cancelRemoveAccountVisible = isRemoveAccount ? View.GONE : View.VISIBLE;

            account_remove_ll.setVisibility(removeAccountVisible);
            line_remove.setVisibility(removeAccountVisible);
            revoke_tv.setVisibility(cancelRemoveAccountVisible);
        } else {
            account_remove_ll.setVisibility(View.GONE);
            line_remove.setVisibility(View.GONE);
            revoke_tv.setVisibility(View.GONE);
        }
    }

    private void initDate() {
        // Fills the non-media view from session and config data. Each row's visibility is first
        // set from the configured social type list, matched against the lowercase enum name
        // (Mobile is looked up as mobile). The later steps only fill rows that ended up visible.
        CGSessionCN session = CGSessionCN.getInstance();
        List<String> socialTypeList = CGDataControl.getSocialTypeList();

        //判断已经绑定的
        platformids = CGDataControl.getChinaBindDetailList();

        //绑定状态判断
        mobile = session.getMobile();
        // Cleared before the social details are scanned, so a binding seen on an earlier reload
        // does not persist after it disappears from the details.
        hasSocialStatus = false;
        if (socialTypeList.contains(CGAccountType.Mobile.name().toLowerCase())) {
            player_phone_ll.setVisibility(View.VISIBLE); // 手机登录
            player_phone_line.setVisibility(View.VISIBLE);
        } else {
            player_phone_ll.setVisibility(View.GONE);
            player_phone_line.setVisibility(View.GONE);
        }
        // A missing or empty fpid shows an empty player code rather than stale text.
        if (TextUtils.isEmpty(session.getFpid())) {
            player_code_tv.setText("");
        } else {
            player_code_tv.setText(session.getFpid());
        }

        // Phone details are filled only when the phone row is shown and a number exists. An
        // 11-character number goes through StringUtils.changPhoneNumber, and any other length is
        // shown unchanged. With no number, the bind button keeps whatever visibility it already
        // has.
        if (player_phone_ll.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(mobile)) {
                if (mobile.length() == 11) {
                    phone_tv.setText(StringUtils.changPhoneNumber(mobile));
                } else {
                    phone_tv.setText(mobile);
                }

                phone_tv.setVisibility(View.VISIBLE);
                bind_tv.setVisibility(View.GONE);
                setBoldText(phone_tv, CGAccountType.Mobile);
            }
        }
        // Becomes true when any third-party type is configured, and decides whether the
        // third-party title and block are shown.
        boolean showThirdParty = false;
        if (socialTypeList.contains(CGAccountType.WeChat.name().toLowerCase())) {
            player_wechat_ll.setVisibility(View.VISIBLE);
            showThirdParty = true;
        } else {
            player_wechat_ll.setVisibility(View.GONE);
        }
        if (socialTypeList.contains(CGAccountType.QQ.name().toLowerCase())) {
            player_qq_ll.setVisibility(View.VISIBLE);
            player_qq_line.setVisibility(View.VISIBLE);
            showThirdParty = true;
        } else {
            player_qq_ll.setVisibility(View.GONE);
            player_qq_line.setVisibility(View.GONE);
        }

        if (socialTypeList.contains(CGAccountType.TapTap.name().toLowerCase())) {
            player_tap_ll.setVisibility(View.VISIBLE);
            player_tap_line.setVisibility(View.VISIBLE);
            showThirdParty = true;
        } else {
            player_tap_ll.setVisibility(View.GONE);
            player_tap_line.setVisibility(View.GONE);
        }

        if (socialTypeList.contains(CGAccountType.DouYin.name().toLowerCase())) {
            player_douyin_ll.setVisibility(View.VISIBLE);
            player_douyin_line.setVisibility(View.VISIBLE);
            showThirdParty = true;
        } else {
            player_douyin_ll.setVisibility(View.GONE);
            player_douyin_line.setVisibility(View.GONE);
        }

        if (socialTypeList.contains(CGAccountType.Alipay.name().toLowerCase())) {
            // This platform's row is not shown from the type list alone. If the app with that
            // package is installed, only its bind button is made visible and its divider hidden;
            // the row itself appears later only when the social details contain its key. The
            // platform still counts toward showThirdParty even when the app is absent.
            if (SystemUtil.isAppInstall("com.eg.android.AlipayGphone")) {
                alipayBind.setVisibility(View.VISIBLE);
                player_alipay_line.setVisibility(View.GONE);
            }
            showThirdParty = true;
        } else {
            player_alipay_ll.setVisibility(View.GONE);
            player_alipay_line.setVisibility(View.GONE);
            alipayBind.setVisibility(View.GONE);
        }

        if (showThirdParty) {
            third_party_bind_info_title.setVisibility(View.VISIBLE);
            third_party_bind_info_ll.setVisibility(View.VISIBLE);
        } else {
            third_party_bind_info_title.setVisibility(View.GONE);
            third_party_bind_info_ll.setVisibility(View.GONE);
        }

        //获取社交平台的昵称
        HashMap<String, JSONObject> socialInfo = (HashMap<String, JSONObject>) ContextConstantUtils.getNormalKV("social_detail");

        // The social_detail map comes from the shared key-value store and is keyed by each type's
        // social platform string. A null map leaves every row showing its bind button. Each
        // recognized key marks the account as socially bound, whether or not its row is visible.
        if (socialInfo != null) {
            for (String key : socialInfo.keySet()) {
                if (key.equals(CGAccountType.QQ.getSocialPlatform())) {
                    setSocialVisibility(player_qq_ll, CGAccountType.QQ, qq_name_tv, qqBindTv, socialInfo);
                } else if (key.equals(CGAccountType.TapTap.getSocialPlatform())) {
                    setSocialVisibility(player_tap_ll, CGAccountType.TapTap, tap_name_tv, tapTapBindTv, socialInfo);
                } else if (key.equals(CGAccountType.WeChat.getSocialPlatform())) {
                    setSocialVisibility(player_wechat_ll, CGAccountType.WeChat, wechat_name_tv, weChatBindTv, socialInfo);
                } else if (key.equals(CGAccountType.DouYin.getSocialPlatform())) {
                    setSocialVisibility(player_douyin_ll, CGAccountType.DouYin, douyin_name_tv, douyinBindTv, socialInfo);
                } else if (key.equals(CGAccountType.Alipay.getSocialPlatform())) {
                    // Unlike the other platforms, this row and divider are forced visible first,
                    // so setSocialVisibility() passes its visibility check and shows the name.
                    player_alipay_ll.setVisibility(View.VISIBLE);
                    player_alipay_line.setVisibility(View.VISIBLE);
                    setSocialVisibility(player_alipay_ll, CGAccountType.Alipay, alipay_name_tv, alipayBind, socialInfo);
                }
            }
        }

    }

    private void setSocialVisibility(LinearLayout linearLayout, CGAccountType accountType, TextView userNameTV, TextView binTV, HashMap<String, JSONObject> socialInfo) {
        // Marks the account as bound even when the row is hidden, so hasSocialStatus can be true
        // for a platform the type list does not show. For a visible row, it swaps the bind button
        // for the truncated nickname, bold when the type matches the current login.
        hasSocialStatus = true;
        if (linearLayout.getVisibility() == View.VISIBLE) {
            String userName = getSocialName(accountType, socialInfo);
            userNameTV.setText(userName);
            userNameTV.setVisibility(View.VISIBLE);
            binTV.setVisibility(View.GONE);
            setBoldText(userNameTV, accountType);
        }
    }

    private void setBoldText(TextView textView, CGAccountType accountType) {
        // Bold marks the label matching the current session's account type. Every other filled
        // label is reset to normal, which matters because the same TextViews are reused across
        // reloads.
        CGAccountType curAccountType = CGSessionCN.getInstance().getAccountType();
        if (accountType.equals(curAccountType)) {
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }


    @Override
    public void reload() {

        // Dims the host activity to 0.4 alpha and switches soft input to adjust-pan while the
        // center is open; the dismiss listener reverses both.
        WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow()
                .getAttributes();
        lp.alpha = 0.4f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);
        ContextConstantUtils.getCurrentActivity()
                .getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (CGAccountCN.isCnMedia) {
            initCNMedia();
        } else {
            initDate();
            // Requests fresh account info. On success, the removal status is stored in
            // CGRemoveAccountManager and the removal entries are redrawn. On error, the entries
            // keep the state set at construction or by an earlier reload.
            CGAccountCN.getInstance().getAccountInfo(new CGAccountCN.CommonCallBack() {
                @Override
                public void commonCallBack(JSONObject jsonObject, CGError error) {
                    if (error == null) {
                        CGRemoveAccountManager.getInstance().setCNAccountRemovalStatus(jsonObject);
                        showRemoveAccountView();
                    }
                }
            });
        }
    }

    /**
     * 字符串超过5位时截取前4位，并加上绑定标记
     */
    public static String truncateString(String str) {
        // Only strings longer than 5 characters are cut, to 4: abcdef (6) becomes abcd...(已绑定),
        // while abcde (5) stays whole as abcde(已绑定). The literal text null is treated like an
        // empty string.
        String result = "";
        if (TextUtils.isEmpty(str) || "null".equals(str)) {
            result = "(已绑定)";
        } else if (str.length() > 5) {
            result = str.substring(0, 4) + "...(已绑定)";
        } else {
            result = str + "(已绑定)";
        }
        return result;
    }

    /**
     * 获取第三方账号，如果没有则显示当前用户的
     **/
    private String getSocialName(CGAccountType cgAccountType, HashMap<String, JSONObject> socialInfo) {
        // A missing social entry, or a missing nick_name key (the JSONException is printed),
        // leaves the name empty. An empty or literal null name falls back to the session nickname
        // only when this platform is the current login type; otherwise the result is just the
        // bound suffix.
        String userName = "";
        JSONObject nickInfo = socialInfo.get(cgAccountType.getSocialPlatform());
        CGSessionCN session = CGSessionCN.getInstance();
        try {
            if (nickInfo != null) {
                userName = nickInfo.getString("nick_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ((TextUtils.isEmpty(userName) || "null".equals(userName)) && cgAccountType.equals(session.getAccountType())) {
            userName = session.getSnsName();
        }
        return truncateString(userName);
    }

    /**
     * 判断三方是否在可验证的列表中
     */
    private boolean checkSocialAvailable(CGAccountType cgAccountType) {
        // A list entry must equal the enum name in lower case. Any other spelling or case means
        // the bind button shows the configuration toast instead of binding.
        List<String> socialNeedValidateList = CGDataControl.getVerifiableSocialTypeList();
        return socialNeedValidateList.contains(cgAccountType.name().toLowerCase());
    }
}
