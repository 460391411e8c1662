/*
 * Shows a survey URL in a full-screen WebView, with a loading dialog that is hidden when a page
 * finishes loading. It checks each navigation for the sojumpindex query parameter and closes with
 * success when it is present. The back key and the return_game image close it as cancelled. File
 * inputs on the page open the system chooser, and the picked URIs go back to the page's callback.
 * Every close finishes the activity and reports the outcome to the CGWjxHelper singleton.
 */
package com.caltanix.sdk.marketing.wjx;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.view.DDCommonLoadingDialog;

public class FullScreenWebViewActivity extends Activity {
    public WebView webView;
    public String url;
    public DDCommonLoadingDialog dialog;
    /**
     * Request code for the chooser; onActivityResultAboveL acts only on results that carry it.
     */
    int FILE_CHOOSER_RESULT_CODE = 1008;
    /**
     * Pending page callback, set in onShowFileChooser and cleared after it is answered once.
     */
    ValueCallback<Uri[]> uploadMessageAboveL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first: it sets the content view and creates webView, which loadUrl needs.
        init(this);
        // The "url" extra is put there by CGWjxHelper.openWjxSurvey.
        url = getIntent().getStringExtra("url");
        loadUrl(url);
    }

    public void showLoading() {
        // The dialog is created once and reused for later loads.
        if (dialog == null) {
            dialog = new DDCommonLoadingDialog(this, ResourceUtils.getStyleId(this, "WJXFullScreenDialogTheme") );
        }
        dialog.show();
    }

    public void closeLoading() {
        // Does nothing when the dialog was never created or is already hidden, so onPageFinished,
        // closeWebView and onDestroy can each call it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 用户点击手机back,关闭webview
     */
    @Override
    public void onBackPressed() {
        // super is not called, so back does not step through web history; it closes the page and
        // reports a cancel.
        closeWebView(false);
    }

    public void init(Activity context) {
        //加载webview布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // Layout and view ids are looked up by name, so the wjx_webview layout must contain views
        // with the ids web_view and return_game.
        int wjxViewResId = ResourceUtils.getLayoutId(context, "wjx_webview");
        View mView = inflater.inflate(wjxViewResId, null);

        setContentView(mView);

        webView = mView.findViewById(ResourceUtils.getId(context, "web_view"));
        ImageView iv = mView.findViewById(ResourceUtils.getId(context, "return_game"));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebView(false);
            }
        });

        webView.setBackgroundColor(0); // 设置背景色
        // Alpha ranges from 0 to 255; 0 makes the background fully transparent.
        webView.getBackground().setAlpha(0); // 设置填充透明度 范围：0-255
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        //不支持缩放
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        //自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        // 显示隐藏缩放控件
        webSettings.setBuiltInZoomControls(false);
        // 是否支持 js 存储
        webSettings.setDomStorageEnabled(true);
        //对网址进行拦截,判断是否含有'sojumpindex' 字段,有则关闭页面
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A completion URL starts the close; super's result is then returned.
                overrideUrlLoading(request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load the URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //页面加载完成,关闭菊花
                closeLoading();
            }
        });
        //脚本相关的操作
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means the page waits until this callback is answered in
                // onActivityResultAboveL.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity(fileChooserParams.getAcceptTypes());
                return true;
            }
        });
    }

    /**
     * webview 加载上传图片
     */
    public void openImageChooserActivity(String[] mimetypes) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        onActivityResultAboveL(requestCode, resultCode, intent);
    }

    /**
     * 检查 url中是否包含: sojumpindex 字段
     */
    private void overrideUrlLoading(String url) {
        try {
            Uri uri = Uri.parse(url);
            String sojumpIndexStr = uri.getQueryParameter(CGWjxHelper.SO_JUMP_INDEX);
            // The parameter's value is not read; any non-empty value closes with success.
            if (!TextUtils.isEmpty(sojumpIndexStr)) {
                closeWebView(true);
            }
        } catch (Exception e) {
            // A URL that fails to parse is logged and ignored, so the page stays open.
            e.printStackTrace();
        }
    }

    /**
     * webview 加载图片回调
     */
    public void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessageAboveL != null) {
            // results stays null for a cancel or an empty result, which tells the page that no
            // file was chosen.
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // When both are present, the data URI replaces the clip list, so picking three
                    // files that also sets data yields only one URI.
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            uploadMessageAboveL.onReceiveValue(results);
            // Clearing the callback ensures it is answered only once, and later chooser results
            // are ignored until the page opens a new chooser.
            uploadMessageAboveL = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed while the activity is still alive, before super.onDestroy.
        closeLoading();
        super.onDestroy();
        if (webView != null) {
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            // Setting webView to null lets loadUrl skip loading after destruction.
            webView = null;
        }
    }

    public void closeWebView(boolean requestFinish) {
        LogUtil.terminal(new CGNormalReportLog
            .Builder("FullScreenWebViewActivity",CGNormalReportLog.MARKETING_MODULE)
            .logLevel(CGLog.LogLevel.d)
            .logs("closeWebView status :" + requestFinish)
            .build());
        closeLoading();
        // The result is sent after finish, so CGWjxHelper clears its busy flag and the delegate
        // sees null for success or CGUserCancelled for a cancel.
        finish();
        onClose(requestFinish);
    }

    public void loadUrl(String url) {
        // The dialog stays up until onPageFinished hides it.
        showLoading();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void onClose(boolean status) {
        // Hands the result to the shared helper instance.
        CGWjxHelper.getInstance().onClose(status);
    }
}
