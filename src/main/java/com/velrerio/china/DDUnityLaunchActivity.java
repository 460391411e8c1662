/*
 * Launches the Unity player behind a stored privacy consent, then sets up crash reporting and
 * forwards activity results and permission results to the SDK. If no consent is stored, it shows a
 * non-cancelable dialog built from an HTML asset. Accepting saves consent and initialises crash
 * reporting; refusing saves the refusal and exits the process. The activity also offers vibration
 * and a keyboard-button label override. SetCustomKeyboardType sets a flag that
 * ChangeKeyboardButton applies the next time the window loses focus, and then resets.
 */
package com.velrerio.china;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.k;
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
import java.util.HashMap;
import java.util.Map;

public class DDUnityLaunchActivity extends UnityPlayerActivity {
    /**
     * A value of 1 gives the keyboard button the app's own send label; any other value gives it
     * the system "ok" string.
     */
    private int m_customKeyboardType = 0;
    Vibrator m_vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CGSdk.onCreate(this, savedInstanceState);
        boolean privacyAgreementStatus = LocalStorageUtils.getPrivacyAgreementStatus(this);
        if (!privacyAgreementStatus) {
            StringBuffer privacyText = new StringBuffer();

            //如果放在assets目录下
            try (InputStream is = getAssets().open("dd_privacy.txt")) {
                InputStreamReader streamReader = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(streamReader);
                String readString = "";
                while ((readString = reader.readLine()) != null) {
                    privacyText.append(readString);
                }
            } catch (Exception e) {
                //ignore
            }

            TextView msg = new TextView(this);
            msg.setPadding(50, 50, 50, 20);
            // Needed so that links in the HTML text respond to taps.
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            msg.setText(Html.fromHtml(TextUtils.isEmpty(privacyText.toString()) ? "" : privacyText.toString()));

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(msg)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _onAlertDialogReturn(true);
                        }
                    })
                    .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _onAlertDialogReturn(false);
                        }
                    }).setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Window window = ((AlertDialog) dialog).getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams params = window.getAttributes();
                        // The width is 90% of the screen, so a 1080-pixel-wide display gives a
                        // 972-pixel dialog. A dimAmount of 1.0 fully darkens everything behind it.
                        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params.dimAmount = 1.0f;
                        window.setAttributes(params);
                    }
                }
            });
            dialog.show();
        } else {
            // Consent already stored: the dialog is skipped and crash-reporting setup runs at
            // once, after saving true again.
            _onAlertDialogReturn(privacyAgreementStatus);
        }

        // This runs right after the dialog is shown, not after the user answers, so these helpers
        // are initialised before consent is given.
        Utils.Init(getApplicationContext(), this);
        FileHelper.Init(getApplicationContext());
    }

    private void _onAlertDialogReturn(boolean result) {
        LocalStorageUtils.setPrivacyAgreementStatus(this, result);
        if (!result) {
            // A refusal is saved first, then the process exits with status -1.
            System.exit(-1);
        } else {
            init("https://ios.crashsight.qq.com/pb/sync", "YOUR_CRASHSIGHT_APP_ID", false);
        }
    }

    /**
     * Sets the server URL when one is given. Crash reporting is initialised only if the platform
     * activity exists and the native library loads; each failure is only logged.
     */
    public void init(String serverUrl, String appId, boolean isDebug) {
        if (serverUrl != null) {
            CrashReport.setServerUrl(serverUrl);
        }
        Context context = CrashSightPlatform.getActivity();
        if (context != null) {
            if (NDKHelper.loadSO()) {
                UQMLog.e("CrashSightCore.so is loaded successfully");
                //crashReport配置
                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
                strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {

                    @Override
                    public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                               String errorMessage, String errorStack) {
                        // Starts from the base class's map and creates one if it is null, so
                        // "extmsg" can always be added. If building the message throws, the error
                        // is logged and the map is still returned.
                        Map<String, String> extraDatasMap = super.onCrashHandleStart(crashType, errorType, errorMessage,
                                errorStack);
                        if (null == extraDatasMap) {
                            extraDatasMap = new HashMap<String, String>();
                        }
                        try {
                            String extraMessage = UQMCrash.attachmentMessageForException(crashType);
                            if (extraMessage.length() > 0) {
                                UQMLog.d("CrashSight extra message report ok, message : " + extraMessage);
                                extraDatasMap.put("extmsg", extraMessage);
                            } else {
                                UQMLog.d("CrashSight extra message is empty");
                            }
                        } catch (Exception e) {
                            UQMLog.e("onCrashHandleStart extra message report error, message : " + e.getMessage());
                        }

                        return extraDatasMap;
                    }

                    @Override
                    public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage,
                                                                   String errorStack) {
                        try {
                            // Returns the attachment bytes only when they are non-empty; otherwise
                            // it returns null, meaning no extra binary data.
                            byte[] extraBinaryDataResult = UQMCrash.attachmentForException(crashType);
                            if (extraBinaryDataResult != null && extraBinaryDataResult.length > 0) {
                                UQMLog.d("CrashSight extraBinaryMessage data report ok");
                                return extraBinaryDataResult;
                            } else {
                                UQMLog.d("CrashSight extraBinaryMessage data is empty");
                            }
                        } catch (Exception e) {
                            UQMLog.e("onCrashHandleStart2GetExtraData exception, message : " + e.getMessage());
                        }

                        return null;
                    }
                });

                CrashReport.initCrashReport(context, appId, isDebug, strategy);
            } else {
                UQMLog.e("CrashSightCore.so is loaded failed");
            }
        } else {
            UQMLog.e("CrashSight platform get activity failed.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are passed to the SDK after Unity's own handling.
        CGSdk.onActivityResult(this, requestCode, resultCode, intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Losing focus is the trigger for relabelling the keyboard button.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            ChangeKeyboardButton();
        }
    }

    public void SetCustomKeyboardType(int m_customKeyboardType) {
        this.m_customKeyboardType = m_customKeyboardType;
    }

    public void Vibrate(int duration) {
        if (m_vibrator == null) {
            m_vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Above API level 26 it uses a one-shot VibrationEffect at default amplitude; otherwise it
        // uses the older millisecond-duration call. The Vibrator is fetched once and then cached.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
            m_vibrator.vibrate(vibrationEffect);
        } else {
            m_vibrator.vibrate(duration);
        }
    }

    private void ChangeKeyboardButton() {
        /*
         * Important!: use reflection to obtain confirm button and change to your own text
         * */
        try {
            // Reads a private field of the Unity player by reflection and finds a button in it by
            // a fixed id. A missing field, a wrong type or an absent view ends quietly and leaves
            // the label as it was.
            Field surfaceViewField = mUnityPlayer.getClass().getDeclaredField("b");
            surfaceViewField.setAccessible(true);
            k surfaceView = (k) surfaceViewField.get(mUnityPlayer);
            if (surfaceView != null) {
                Button virtualSendButton = surfaceView.findViewById(1057292290);// Unity internal definition, may be changed by version
                if (virtualSendButton != null) {
                    if (m_customKeyboardType == 1) {
                        virtualSendButton.setText(getString(R.string.btn_send));
                    } else {
                        virtualSendButton.setText(getResources().getIdentifier("ok", "string", "android"));
                    }
                }
            }

            // Resetting the flag means the custom label applies to one focus loss only, unless
            // SetCustomKeyboardType is called again.
            m_customKeyboardType = 0;
        } catch (Exception ex) {

        }
    }


}
