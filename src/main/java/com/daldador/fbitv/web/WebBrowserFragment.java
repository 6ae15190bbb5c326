/*
 * Shows a web page in an SDK WebView, configured through public fields that the host sets before
 * the view is built. findViews reads those fields to scale the layout, hide title parts and load
 * url. Its web and chrome clients keep the title, progress bar and loading view in step with the
 * page, send links to new WebBrowserActivity instances when openInNewActivity is set, and route
 * file picks through startActivityForResult. The fragment is exposed to page script as "mobile";
 * its bridge methods post their work through mHandler, and picker results come back in
 * onActivityResult.
 */
package com.daldador.fbitv.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daldador.fbitv.R;
import com.daldador.fbitv.TFragment;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.utils.DensityUtils;
import com.daldador.fbitv.utils.LogUtils;
import com.daldador.fbitv.utils.ShowLoginUtils;
import com.daldador.fbitv.utils.ViewUtils;

public class WebBrowserFragment extends TFragment {

    /**
     * onActivityResult handles the two file-chooser codes; any other request code returning
     * RESULT_RELOAD, which goBackRefresh sets, reloads the page.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 1;
    public static final int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 2;
    public static final int BBS_COMMENT = 3;
    public static final int BBS_POST = 4;
    public static final int OPEN_URL = 5;
    public static final int RESULT_RELOAD = 101;

    public String url;
    private WebView webView;
    private TextView titleTv;
    private ProgressBar progressBar;
    private View loading;
    /**
     * Each pending upload callback is stored when a chooser opens and set to null after its one
     * answer in onActivityResult.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    /**
     * Created in findViews. The bridge methods post through it because calls from page script
     * arrive off the main thread.
     */
    private Handler mHandler;
    private View divider;
    private ImageView goBack;
    private OnWebEventListener onWebEventListener;
    public boolean openInNewActivity;
    public String rightAction;
    public String initTitle;
    public boolean enableCache = false;
    public boolean hideGoBack;
    public boolean fullscreen;
    public boolean needShowDivider = true;
    public int backgroundColor = Color.WHITE;
    protected String TAG = WebBrowserFragment.class.getName();


    /**
     * Of these callbacks, this class calls only onLoadComplete, once after each page finishes.
     */
    public interface OnWebEventListener {

        void shareGarden();

        void onLoadComplete();
    }

    /**
     * fullscreen, hideGoBack, needShowDivider, backgroundColor and url are read here while the
     * view is built, so the host must set them before then.
     */
    @Override
    public void findViews() {
        mHandler = new Handler();
        progressBar = findViewById(R.id.webProgressBar);
        loading = findViewById(R.id.loading);
        titleTv = findViewById(R.id.tvWebTitle);
        titleTv.setText(initTitle);
        webView = findViewById(R.id.wvDetail);
        // Lays out the page for a design 1920 dp wide, then scales it to the screen from the
        // top-left corner. For example, at density 1 on a 1280 by 720 px screen with no virtual
        // keys, s = 1280/1920 ≈ 0.667 and designH = 720/0.667 = 1080, so a 1920 by 1080 layout is
        // scaled down to fill the screen.
        int screenWidth = ViewUtils.getScreenWidth(getActivity());
        float designW = DensityUtils.dip2px(1920f);
        float s = screenWidth * 1.0f / designW;
        int screenHeight = ViewUtils.getScreenHeight(getActivity()) + ViewUtils.getVirtualKeyHeight(getActivity());
        float designH = screenHeight / s;
        View layout = findViewById(R.id.layout);
        ViewUtils.setViewSize(layout, designW, designH);
        layout.setPivotX(0);
        layout.setPivotY(0);
        layout.setScaleX(s);
        layout.setScaleY(s);
        goBack = findViewById(R.id.titleBack);
        if (hideGoBack) {
            goBack.setVisibility(View.INVISIBLE);
        }
        divider = findViewById(R.id.divider);
        updateBackgroundColor();
        if (!needShowDivider) {
            divider.setVisibility(View.GONE);
        }
        if (fullscreen) {
            findViewById(R.id.titleLayout).setVisibility(View.GONE);
        }
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Refresh does not reload; it calls window.refreshData, so it depends on the page defining
        // that function.
        findViewById(R.id.titleRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("window.refreshData()", null);
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        WebSettings webSettings = webView.getSettings();
        // JavaScript must stay enabled for the refreshData call and the mobile bridge. Wide
        // viewport together with overview mode fits the page width to the view.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(appCachePath);
        // never load plain http content into an https page
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.Debug("start");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                // initTitle is shown only on the first page in history; once the view can go back,
                // the document's own title is shown instead.
                if (!TextUtils.isEmpty(initTitle) && !view.canGoBack()) {
                    titleTv.setText(initTitle);
                } else {
                    titleTv.setText(title);
                }
                LogUtils.Debug("end");
                if (onWebEventListener != null) onWebEventListener.onLoadComplete();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                if (url.contains("phone.html")) {
                    showLogin();
                }
                // The comparison uses the whole URL, so the same page with a different query
                // counts as a new link.
                if (openInNewActivity && !url.contains("redirect=true") && !url.equalsIgnoreCase(WebBrowserFragment.this.url)) {
                    Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(WebBrowserActivity.KEY_URL, url);
                    bundle.putBoolean(WebBrowserActivity.KEY_OPEN_IN_NEW, true);
                    bundle.putBoolean(WebBrowserActivity.KEY_SHOW_DIVIDER, needShowDivider);
                    bundle.putBoolean(WebBrowserActivity.KEY_FULLSCREEN, fullscreen);
                    bundle.putInt(WebBrowserActivity.KEY_BG_COLOR, backgroundColor);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, OPEN_URL);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request; none is allowed to proceed.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress != 100) {
                    loading.setVisibility(View.VISIBLE);
                } else {
                    loading.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(initTitle) && !view.canGoBack()) {
                    titleTv.setText(initTitle);
                } else {
                    titleTv.setText(title);
                }
            }

            // Confirms the alert at once so the page script carries on, and shows the message in a
            // plain dialog posted to the handler. Returning true keeps the default alert from
            // appearing as well.
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message,
                                     final JsResult result) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity()).setMessage(message).create().show();
                    }
                });
                result.confirm();
                return true;
            }

            // file upload callback
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // All three overloads ignore the accept type and capture hints;
                // openFileChooserImpl asks only for images.
                openFileChooserImpl(uploadMsg);
            }

            // file upload callback
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooserImpl(uploadMsg);
            }

            // file upload callback
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooserImpl(uploadMsg);
            }

            // file upload callback
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true commits this fragment to answering filePathCallback, which
                // happens in onActivityResult.
                openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }

            // grant the resources asked for by the origin of the loaded page
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                try {
                    // The origin is checked against the fragment's url field, not the page now
                    // shown, so once the user has navigated to another site, requests from that
                    // site are denied.
                    if (isLoadedOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                } catch (Exception e) {

                }

            }
        });
        // Makes the @JavascriptInterface methods below callable from page script as window.mobile.
        webView.addJavascriptInterface(WebBrowserFragment.this, "mobile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return init(inflater, container, savedInstanceState, R.layout.fragment_web_browser);
    }

    /**
     * Before findViews runs, the url is only stored and is loaded there. After that it loads at
     * once, and isLoadedOrigin and the new-activity check use the new value.
     */
    public void setUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void setOnWebEventListener(OnWebEventListener listener) {
        onWebEventListener = listener;
    }


    /**
     * Scheme and host are compared ignoring case, and ports must match exactly. getPort returns -1
     * when no port is written, so an origin carrying an explicit 443 does not match a url that
     * omits the port.
     */
    private boolean isLoadedOrigin(Uri origin) {
        if (origin == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Uri base = Uri.parse(url);
        String scheme = origin.getScheme();
        String host = origin.getHost();
        return scheme != null && scheme.equalsIgnoreCase(base.getScheme())
                && host != null && host.equalsIgnoreCase(base.getHost())
                && origin.getPort() == base.getPort();
    }

    private void updateBackgroundColor() {
        View rlWebBrowser = findViewById(R.id.rlWebBrowser);
        rlWebBrowser.setBackgroundColor(backgroundColor);
    }

    /**
     * Keeps the callback for onActivityResult and opens a system picker for image content under
     * FILE_CHOOSER_RESULT_CODE.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Wraps the image picker in an explicit ACTION_CHOOSER intent; the answer returns under
     * FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5.
     */
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            ViewGroup parent = findViewById(R.id.rlWebBrowser);
            parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * The back step is posted to the main thread, where it moves back in history if it can and
     * otherwise closes the page.
     */
    @JavascriptInterface
    public void htmlClose() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void goBackRefresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() == null) {
                    getActivity().setResult(RESULT_RELOAD);
                }
                onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public boolean showLogin() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CookieUtils.getInstance().clearCache(CookieUtils.CACHE_TOKEN);
                ShowLoginUtils.showLoginAty(getContext());
            }
        });
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled pick or a missing intent passes null to the callback. The callback is then
        // cleared so each chooser gets exactly one answer.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) { // android < 5.0
            if (null == mUploadMessage)
                return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5) { // android >= 5.0
            if (null == mUploadMessageForAndroid5) {
                return;
            }
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            // A picked file gives a one-element array; a cancelled pick gives an empty array, not
            // null.
            if (result != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
            } else {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            }
            mUploadMessageForAndroid5 = null;
        } else if (resultCode == RESULT_RELOAD) {
            webView.reload();
        }
    }

    /**
     * Empty implementations of both callbacks, so a subclass overrides only the one it needs.
     */
    public static class SimpleWebEventListener implements OnWebEventListener {

        @Override
        public void shareGarden() {
        }

        @Override
        public void onLoadComplete() {
        }

    }
}
