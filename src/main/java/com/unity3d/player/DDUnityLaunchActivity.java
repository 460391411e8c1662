/*
 * Unity launch activity that gates startup on a stored privacy-agreement flag, forwards lifecycle
 * callbacks to CGSdk, and offers keyboard and vibration helpers. onCreate either shows a
 * non-cancelable dialog built from the dd_privacy.txt asset or, when consent is already stored,
 * goes straight to _onAlertDialogReturn. That method stores the answer and then either ends the
 * process or sets up CrashSight reporting through init. m_customKeyboardType is set by
 * SetCustomKeyboardType and read by ChangeKeyboardButton when the window loses focus.
 * ChangeKeyboardButton and GetKeyboardHeight read the Unity player's soft-input object by
 * reflection and ignore any failure.
 */
package com.unity3d.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.uqm.crashsight.core.api.CrashSightPlatform;
import com.uqm.crashsight.core.api.crash.UQMCrash;
import com.uqm.crashsight.core.tools.NDKHelper;
import com.uqm.crashsight.core.tools.UQMLog;
import com.uqm.crashsight.crashreport.CrashReport;
import com.utils.FileHelper;
import com.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DDUnityLaunchActivity extends UnityPlayerActivity {
    /**
     * Fetched by Vibrate on its first call and reused afterwards.
     */
    Vibrator m_vibrator;
    /**
     * 0 keeps the platform "ok" label on the keyboard button and 1 selects R.string.btn_send;
     * ChangeKeyboardButton sets it back to 0 after a successful pass.
     */
    private int m_customKeyboardType = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 拦截耳机及媒体按键事件
        int keyCode = event.getKeyCode();
        // The listed headset and media keys return false before reaching super, so the Unity
        // player never receives them and the activity reports them as not handled; every other key
        // goes through normal dispatch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK: // 耳机按键
            case KeyEvent.KEYCODE_MEDIA_NEXT: // 下一曲
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: // 上一曲
            case KeyEvent.KEYCODE_MEDIA_REWIND: // 快退
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // 快进
            case KeyEvent.KEYCODE_MEDIA_PLAY: // 播放
            case KeyEvent.KEYCODE_MEDIA_PAUSE: // 暂停
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // 播放/暂停
            case KeyEvent.KEYCODE_MEDIA_STOP: // 停止
                return false;
        }
        // 其他按键事件继续传递
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CGSdk is told about creation right after the Unity activity is set up and before the
        // consent check.
        CGSdk.onCreate(this, savedInstanceState);
        boolean agreeAgreement = LocalStorageUtils.getPrivacyAgreementStatus(this);

        // Without stored consent the dialog is only shown here; the answer arrives later through
        // the two button listeners, which both call _onAlertDialogReturn.
        if (!agreeAgreement) {
            StringBuffer sb = new StringBuffer();
            // Lines are joined without separators, so the text relies on its own HTML tags for
            // line breaks; if the asset is missing or unreadable the exception is ignored and an
            // empty string is rendered.
            try (InputStream is = this.getAssets().open("dd_privacy.txt")) {
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {

            }

            //显示 协议内容
            TextView serviceTextView = new TextView(this);
            serviceTextView.setPadding(50, 50, 50, 20);
            // LinkMovementMethod makes links in the rendered HTML clickable.
            serviceTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String agressString = "";
            if (!TextUtils.isEmpty(sb.toString()))
                agressString = sb.toString();
            serviceTextView.setText(Html.fromHtml(agressString));

            //点击同意按钮
            AlertDialog dialog = new AlertDialog.Builder(this).setView(serviceTextView)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DDUnityLaunchActivity.this._onAlertDialogReturn(true);
                        }
                    }).setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DDUnityLaunchActivity.this._onAlertDialogReturn(false);
                        }
                    }).setCancelable(false).create();
            // setCancelable(false) above means the back key or an outside tap can't dismiss the
            // dialog, so one of the buttons must be pressed. Sizing happens in onShow, once the
            // dialog window exists; a 1080-pixel-wide screen gives a width of 972 pixels.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Window window = ((AlertDialog) dialog).getWindow();
                    if (window != null) {
                        // 获取资源的DisplayMetrics对象，以便获取屏幕宽度
                        DisplayMetrics metrics = DDUnityLaunchActivity.this.getResources().getDisplayMetrics();

                        // 获取Dialog窗口的WindowManager.LayoutParams对象
                        WindowManager.LayoutParams lp = window.getAttributes();

                        // 设置Dialog的宽度为屏幕宽度的90%
                        lp.width = (int) (metrics.widthPixels * 0.9); // 注意：这里使用的是widthPixels而不是widthDp，因为LayoutParams需要像素值
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度根据内容自适应
                        //设置对话框背后的变暗程度。1.0F表示完全变暗
                        lp.dimAmount = 1.0F;
                        // 应用修改后的LayoutParams到Window上
                        window.setAttributes(lp);
                    }
                }
            });
            // show() does not wait for an answer, so the Utils and FileHelper setup below runs
            // before the user picks a button.
            dialog.show();
        } else {
            // With consent already stored this saves true again and starts crash reporting at
            // once.
            _onAlertDialogReturn(agreeAgreement);
        }


        // Runs on both branches, after the dialog is shown or after crash reporting is set up.
        Utils.Init(getApplicationContext(), this);
        FileHelper.Init(getApplicationContext());
    }

    private void _onAlertDialogReturn(boolean yes) {
        //内部提供给alertdialog使用的
        LocalStorageUtils.setPrivacyAgreementStatus(this, yes);
        // A refusal is saved first, then the whole process ends with status -1.
        if (!yes) {
            System.exit(-1);
        } else {
            // Acceptance starts crash reporting with a fixed server URL and app id, debug mode
            // off.
            String url = "https://ios.crashsight.qq.com/pb/sync";
            String appID = "YOUR_CRASHSIGHT_APP_ID";

            init(url, appID, false);
        }
    }

    /**
     * 异常上报初始化，包含自定义附加数据
     *
     * @param url 上报地址
     * @param appId APP ID
     * @param debugMode 是否开启调试模式
     */
    public void init(String url, String appId, boolean debugMode) {
        // A null url leaves CrashReport's server address as it was.
        if (url != null) {
            // 设置上报URL
            CrashReport.setServerUrl(url);
        }

        // Setup needs the activity known to CrashSightPlatform; without one the method logs and
        // returns without registering anything.
        Context context = CrashSightPlatform.getActivity();
        if (context == null) {
            UQMLog.e("CrashSight platform get activity failed.");
            return;
        }

        // 检查 so 包是否加载成功
        if (NDKHelper.loadSO()) {
            // The callback and initCrashReport run only when the native library loads; otherwise
            // only an error is logged.
            UQMLog.e("CrashSightCore.so is loaded successfully");
            // 创建策略对象，并把设置了回调的策略对象传入 init 方法参数中
            CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);
            // The callback adds two kinds of crash data, both taken from UQMCrash for the given
            // crash type: a string entry in the key-value map and a raw byte attachment.
            userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                           String errorMessage, String errorStack) {
                    // Starts from the map the base callback returns, using an empty HashMap in
                    // place of null, so the returned map is never null.
                    Map<String, String> map = super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                    if (null == map)
                        map = new HashMap<>();
                    // Any exception here, including one from a null message, is logged and the map
                    // is still returned with what it already held.
                    try {
                        String attchMsg = UQMCrash.attachmentMessageForException(crashType);
                        // Only a non-empty message is added, under the key extmsg; an empty one
                        // leaves the map unchanged.
                        if (attchMsg.length() > 0) {
                            UQMLog.d("CrashSight extra message report ok, message : " + attchMsg);
                            // 往 map 中增加 key 为 extmsg 的自定义额外信息
                            map.put("extmsg", attchMsg);
                        } else {
                            UQMLog.d("CrashSight extra message is empty");
                        }
                    } catch (Exception e) {
                        UQMLog.e("onCrashHandleStart extra message report error, message : " + e.getMessage());
                    }
                    // 函数结束前返回当前参数 map
                    return map;
                }

                // 返回附加的字节数组
                @Override
                public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                                                               String errorMessage, String errorStack) {
                    try {
                        // The attachment is returned only when it has at least one byte; null,
                        // empty, or a thrown exception all give null.
                        byte[] bytes = UQMCrash.attachmentForException(crashType);
                        if (bytes != null && bytes.length > 0) {
                            UQMLog.d("CrashSight extraBinaryMessage data report ok");
                            return bytes;
                        }
                        else {
                            UQMLog.d("CrashSight extraBinaryMessage data is empty");
                            return null;
                        }

                    } catch (Exception e) {
                        UQMLog.e("onCrashHandleStart2GetExtraData exception, message : " + e.getMessage());
                    }

                    return null;
                }
            });

            // 进行 CrashReport 初始化
            CrashReport.initCrashReport(context, appId, debugMode, userStrategy);
        } else {
            UQMLog.e("CrashSightCore.so is loaded failed");
        }
    }

    //返回ActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, then CGSdk receives the result.
        super.onActivityResult(requestCode, resultCode, data);

        CGSdk.onActivityResult(this, requestCode, resultCode, data);

        try {
            // hidePreservedContent is looked up as a declared method of the Unity player's class
            // and invoked by reflection; if it is absent, can't be accessed or throws, the
            // exception leaves onActivityResult wrapped in a RuntimeException.
            Method method = mUnityPlayer.getClass().getDeclaredMethod("hidePreservedContent");
            method.setAccessible(true);
            method.invoke(mUnityPlayer);
            Log.e("ReflectionTest", "=========== call hidePreservedContent successfully ========== " );
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    //返回授权结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Here CGSdk is notified before super, the reverse of the order in onActivityResult.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus is when the keyboard button gets relabeled; gaining focus does nothing
        // here.
        if (!hasFocus) {
            ChangeKeyboardButton();
        }
    }

    public void SetCustomKeyboardType(int num) {
        m_customKeyboardType = num;
    }

    public void Vibrate(final int ms) {
        //<uses-permission android:name="android.permission.VIBRATE" />
        if (m_vibrator == null) {
            m_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        // Above API 26 a one-shot VibrationEffect at default amplitude is used; at API 26 or below
        // the duration-only vibrate call is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            VibrationEffect ve = VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
            m_vibrator.vibrate(ve);
        } else {
            m_vibrator.vibrate(ms);
        }
    }

    /**
     * Walks private fields starting at mUnityPlayer: mSoftInput, then its field h, then c on that
     * object, then a, which is cast to Button. If mSoftInput is null nothing changes; any other
     * missing field, null link or wrong type throws, and the exception is ignored.
     */
    private void ChangeKeyboardButton() { //修改键盘“完成”按钮的文本
        try {
            Field field = mUnityPlayer.getClass().getDeclaredField("mSoftInput");
            field.setAccessible(true);
            Object mSoftInput = field.get(mUnityPlayer);
            if (mSoftInput != null) {
                field = mSoftInput.getClass().getDeclaredField("h");
                field.setAccessible(true);
                Object softInputDialog = field.get(mSoftInput);

                field = softInputDialog.getClass().getDeclaredField("c");
                field.setAccessible(true);
                Object buttonHolder = field.get(softInputDialog);

                field = buttonHolder.getClass().getDeclaredField("a");
                field.setAccessible(true);
                Button btn = (Button) field.get(buttonHolder);
                // Type 1 shows the app's send label; any other value shows the platform string
                // resource named ok, looked up by its id.
                if (m_customKeyboardType == 1) {
                    btn.setText(getString(R.string.btn_send));
                } else {
                    btn.setText(getResources().getIdentifier("ok", "string", "android"));
                }
                // After relabeling, the focused view in the button's window, when it is a
                // TextView, is limited to 5 lines.
                View focusView = btn.getRootView().findFocus(); //限制输入框最多显示5行
                if (focusView != null && focusView instanceof TextView) {
                    TextView text = (TextView) focusView;
                    text.setMaxLines(5);
                }
            }
            // Reached only when nothing threw, so after a failure the chosen type stays set for
            // the next loss of focus.
            m_customKeyboardType = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the keyboard height in pixels, or 0 when it can't be found. With firstPrority set,
     * it first measures from the soft-input dialog's content position; if that gives 0 it falls
     * back to window insets and then to the visible display frame.
     */
    public int GetKeyboardHeight(boolean firstPrority) {
        int height = 0;
        try {
            View v = mUnityPlayer.getView();
            if (v == null) {
                return 0;
            }
            Display display = getWindow().getWindowManager().getDefaultDisplay();
            Point outPoint = new Point();
            // 获取真实设备物理分辨率
            display.getRealSize(outPoint);
            // All heights are measured against the full physical screen height, including system
            // bars.
            int physicalHeight = outPoint.y;

            if (firstPrority) {
                // The object in mSoftInput's field h is cast to Dialog; the top of its content
                // view on screen is taken as where the keyboard area begins.
                I mSoftInput = mUnityPlayer.mSoftInput;
                if (mSoftInput != null) {
                    Field dialogField = mSoftInput.getClass().getDeclaredField("h");
                    dialogField.setAccessible(true);
                    Dialog softInputDialog = (Dialog) dialogField.get(mSoftInput);
                    if (softInputDialog != null && softInputDialog.getWindow() != null) {
                        View decorView = softInputDialog.getWindow().getDecorView();
                        View contentView = decorView.findViewById(android.R.id.content);
                        if (contentView == null) {
                            contentView = decorView;
                        }

                        int[] loc = new int[2];
                        contentView.getLocationOnScreen(loc);
                        int softY = loc[1];
                        // Example: a physical height of 2400 and a content top at 1500 give 900; a
                        // top of 0, or a result of 0 or less, leaves height at 0 so the fallback
                        // runs.
                        if (softY > 0) {
                            int rawHeight = physicalHeight - softY;
                            if (rawHeight > 0)
                                height = rawHeight;
                        }
                    }
                }
            }
            if (height == 0) {
                int bottom = 0;
                // On API 30 and above the bottom of the IME inset is used when insets are
                // available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsets insets = v.getRootWindowInsets();
                    if (insets != null) {
                        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                        bottom = imeInsets.bottom;
                    }
                }
                // When there is no inset or it is 0, the gap between the physical bottom and the
                // bottom of the visible frame is used, e.g. 2400 - 1600 = 800, kept at 0 or more.
                if (bottom <= 0) {
                    Rect r = new Rect();
                    v.getWindowVisibleDisplayFrame(r);
                    bottom = Math.max(0, (physicalHeight - r.bottom));
                }
                height = bottom;
            }
        } catch (Exception ex) {
        }
        // Exceptions are ignored, so a failure returns whatever height was found before it, or 0.
        return height;
    }
}
