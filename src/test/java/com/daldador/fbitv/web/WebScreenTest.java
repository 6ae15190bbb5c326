/*
 * Opens WebBrowserActivity with each intent extra set and drives the WebView clients the fragment
 * installs, calling them directly, as the page would trigger them. Where no X5 core is installed,
 * the X5 view wraps a system WebView, and that WebView's Robolectric shadow exposes the clients,
 * the JavaScript interface and the recorded loads, scripts, reloads and back steps. The tests
 * cover loading and scaling, the title and progress, refresh, the logout link, opening links in
 * new screens, permission checks against the loaded origin, file picking, alerts, SSL errors, Back
 * and the page bridge. Work the fragment posts is run by idling the looper.
 */
package com.daldador.fbitv.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldador.fbitv.AppTestCase;
import com.daldador.fbitv.LoginActivity;
import com.daldador.fbitv.R;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.utils.DensityUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The web screen, driven through the clients the fragment hands the X5 WebView. */
public class WebScreenTest extends AppTestCase {

    private static final String URL = "http://127.0.0.1:8080/bi/monitorAnimate/101?token=t";

    /**
     * Builds the activity through setup with the URL, a divider and the given fullscreen,
     * open-in-new and title extras, so each test starts at a loaded, resumed screen.
     */
    private static WebBrowserActivity open(boolean fullscreen, boolean openInNew, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class);
        intent.putExtra(WebBrowserActivity.KEY_URL, URL);
        intent.putExtra(WebBrowserActivity.KEY_FULLSCREEN, fullscreen);
        intent.putExtra(WebBrowserActivity.KEY_SHOW_DIVIDER, true);
        intent.putExtra(WebBrowserActivity.KEY_OPEN_IN_NEW, openInNew);
        intent.putExtra(WebBrowserActivity.KEY_TITLE, title);
        return Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
    }

    /** The system WebView that the X5 WebView wraps where no X5 core is installed. */
    private static WebView web(Activity activity) {
        // getView returns the wrapped system WebView, whose shadow records the clients set on it
        // and what was loaded or evaluated.
        return (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.wvDetail)).getView();
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(web(activity)).getWebChromeClient();
    }

    private static WebBrowserFragment bridge(Activity activity) {
        // The fragment itself is registered as the page's JavaScript interface under the name
        // mobile.
        return (WebBrowserFragment) shadowOf(web(activity)).getJavascriptInterface("mobile");
    }

    @Test
    public void loadsTheScreenFullScreenScaledToTheDesign() {
        WebBrowserActivity activity = open(true, false, null);
        WebView web = web(activity);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(View.GONE, activity.findViewById(R.id.titleLayout).getVisibility());
        View layout = (View) activity.findViewById(R.id.wvDetail).getParent();
        // Fullscreen pages are laid out 1920 design dp wide and scaled to the screen: the scale is
        // screen width over dip2px(1920), so 960 px over 1920 px gives 0.5.
        assertEquals(DensityUtils.dip2px(1920f), layout.getLayoutParams().width);
        float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth / DensityUtils.dip2px(1920f), layout.getScaleX(), 1e-4);
    }

    @Test
    public void titleShowsTheGivenTitleThenThePageTitleAndTheProgress() {
        WebBrowserActivity activity = open(false, false, "大屏");
        TextView title = activity.findViewById(R.id.tvWebTitle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleLayout).getVisibility());
        assertEquals("大屏", title.getText().toString());
        // The page title replaces the title given in the intent only once the WebView can go back,
        // so the first page keeps the given title.
        chrome(activity).onReceivedTitle(web(activity), "page");
        assertEquals("大屏", title.getText().toString());
        shadowOf(web(activity)).setCanGoBack(true);
        chrome(activity).onReceivedTitle(web(activity), "page");
        assertEquals("page", title.getText().toString());

        // Below 100 the bar shows the progress value and the loading view is visible; at 100 the
        // loading view becomes INVISIBLE and keeps its space.
        chrome(activity).onProgressChanged(web(activity), 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.webProgressBar)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        chrome(activity).onProgressChanged(web(activity), 100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void refreshButtonRunsThePagesRefreshData() {
        WebBrowserActivity activity = open(false, false, null);
        activity.findViewById(R.id.titleRefresh).performClick();
        // Refresh runs the page's own window.refreshData() script rather than reloading the page.
        assertEquals("window.refreshData()", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void phoneHtmlLinkClearsTokenAndOpensLogin() {
        CookieUtils.getInstance().setCache("token", "t");
        WebBrowserActivity activity = open(true, false, null);
        // A link to phone.html logs out: the token is cleared to an empty string and login starts.
        // The looper is idled because that work is posted.
        client(activity).shouldOverrideUrlLoading(web(activity), "http://127.0.0.1:8080/phone.html");
        ShadowLooper.idleMainLooper();
        assertEquals("", CookieUtils.getInstance().getCache("token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // other links stay in this screen unless it opens them in new ones
        assertFalse(client(activity).shouldOverrideUrlLoading(web(activity), "http://127.0.0.1:8080/other"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openInNewActivityOpensLinksInANewScreenAndReloadsOnItsResult() {
        WebBrowserActivity activity = open(true, true, null);
        // With open-in-new set, the screen's own URL stays in this WebView, while any other URL
        // starts a new WebBrowserActivity for a result with the same flags.
        assertFalse(client(activity).shouldOverrideUrlLoading(web(activity), URL));
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), "http://127.0.0.1:8080/other"));
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/other", next.getStringExtra(WebBrowserActivity.KEY_URL));
        assertTrue(next.getBooleanExtra(WebBrowserActivity.KEY_OPEN_IN_NEW, false));
        assertTrue(next.getBooleanExtra(WebBrowserActivity.KEY_FULLSCREEN, false));

        // A RESULT_RELOAD from the opened screen makes this WebView reload once.
        shadowOf(activity).receiveResult(next, WebBrowserFragment.RESULT_RELOAD, null);
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void permissionsGoToTheLoadedPagesOriginOnly() {
        WebBrowserActivity activity = open(true, false, null);
        // Only the first origin matches the loaded URL's scheme, host and port; the others differ
        // in host, port or scheme, and each is denied.
        String[] origins = {"http://127.0.0.1:8080/", "http://other:8080/", "http://127.0.0.1:9090/", "https://127.0.0.1:8080/"};
        for (int i = 0; i < origins.length; i++) {
            Request request = new Request(Uri.parse(origins[i]));
            chrome(activity).onPermissionRequest(request);
            // The origin is the assertion message, so a failure names its case.
            assertEquals(origins[i], i == 0 ? "granted" : "denied", request.answer);
        }
    }

    @Test
    public void fileInputOpensAChooserAndHandsBackThePick() {
        WebBrowserActivity activity = open(true, false, null);
        Uri[][] picked = new Uri[1][];
        Uri file = Uri.parse("content://media/1");
        // Runs the chooser twice. A picked file comes back as a one-element array, and a cancel
        // with null data comes back as an empty array, not null.
        for (Intent data : new Intent[]{new Intent().setData(file), null}) {
            assertTrue(chrome(activity).onShowFileChooser(web(activity), value -> picked[0] = value, null));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            assertArrayEquals(data == null ? new Uri[0] : new Uri[]{file}, picked[0]);
        }
    }

    @Test
    public void alertShowsADialogAndSslErrorsCancel() {
        WebBrowserActivity activity = open(true, false, null);
        boolean[] confirmed = new boolean[1];
        // The alert shows a dialog with the page's message and confirms the JsResult; the callback
        // records the confirmed result.
        chrome(activity).onJsAlert(web(activity), URL, "hello", new JsResult(r -> confirmed[0] = r.getResult()));
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        boolean[] cancelled = new boolean[1];
        // For an untrusted certificate the client must call the handler's cancel; only cancel is
        // overridden here.
        client(activity).onReceivedSslError(web(activity), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, URL));
        assertTrue(cancelled[0]);
    }

    @Test
    public void backGoesBackInTheHistoryThenCloses() {
        WebBrowserActivity activity = open(true, false, null);
        shadowOf(web(activity)).setCanGoBack(true);
        // Back steps back in the WebView history while it can go back; once it cannot, Back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageBridgeClosesTheScreen() {
        WebBrowserActivity closed = open(true, false, null);
        // htmlClose finishes the screen, and goBackRefresh finishes it with RESULT_RELOAD, which
        // the opener turns into a reload. Both are posted, so the looper is idled.
        bridge(closed).htmlClose();
        ShadowLooper.idleMainLooper();
        assertTrue(closed.isFinishing());

        WebBrowserActivity reloading = open(true, false, null);
        bridge(reloading).goBackRefresh();
        ShadowLooper.idleMainLooper();
        assertTrue(reloading.isFinishing());
        assertEquals(WebBrowserFragment.RESULT_RELOAD, shadowOf(reloading).getResultCode());
    }

    /**
     * A PermissionRequest with a fixed origin that asks for video capture and records whether the
     * chrome client granted or denied it.
     */
    private static class Request extends PermissionRequest {
        private final Uri origin;
        String answer;

        Request(Uri origin) {
            this.origin = origin;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }
}
