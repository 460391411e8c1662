/*
 * The layout and the cancel button are looked up by name through ResourceUtils. The app must
 * therefore ship a dd_wechat_capture layout containing a capture_cancel view, or findViewById
 * returns null and the constructor throws. Both ways out dismiss the dialog first and then call
 * the listener, which may be unset.
 */
package com.caltanix.sdk.zxing.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Window;

import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.zxing.Result;

/**
 * The QR code scanner: a full-screen dialog over the camera preview. The camera's decoder hands
 * each decoded code to handleDecode; the cancel button gives up.
 */
public class WeChatCaptureDialog extends Dialog {
    private DealDecodeListener listener;

    public interface DealDecodeListener {
        void cancel();

        void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    }

    public WeChatCaptureDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // This must come before setContentView, since window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getLayoutId(activity, "dd_wechat_capture"));
        // Back and outside touches are ignored, so the cancel button or a decode are the only ways
        // out.
        setCancelable(false);
        findViewById(ResourceUtils.getId(activity, "capture_cancel")).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.cancel();
            }
        });
    }

    public void setListener(DealDecodeListener listener) {
        this.listener = listener;
    }

    /**
     * A code was decoded: the scanner closes and hands it on.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // The listener sees the scanner already closed. A second decode dismisses again and calls
        // the listener again.
        dismiss();
        if (listener != null) {
            listener.dealDecode(rawResult, barcode, scaleFactor);
        }
    }
}
