/*
 * Hosts a WebBrowserFragment configured from intent extras under the KEY_ constants. The fragment
 * uses the same keys when it opens a link in a new instance of this activity.
 */
package com.daldador.fbitv.web;

import android.graphics.Color;
import android.os.Bundle;

import com.daldador.fbitv.R;
import com.daldador.fbitv.TActivity;

public class WebBrowserActivity extends TActivity {

    public static final String KEY_FULLSCREEN = "web_fullscreen";
    public static final String KEY_TITLE = "web_title";
    public static final String KEY_URL = "web_url";
    public static final String KEY_OPEN_IN_NEW = "open_in_new_activity";
    public static final String KEY_SHOW_DIVIDER = "web_show_divider";
    public static final String KEY_BG_COLOR = "web_bg_color";

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requires extras on the launching intent, because bundle is used below without a null
        // check.
        Bundle bundle = getIntent().getExtras();
        int bgColor = bundle.getInt(KEY_BG_COLOR, Color.WHITE);
        // Only a page that is not fullscreen and has the default white background sets
        // isBackgroundWhite. The flag is set before super.onCreate runs.
        if (!bundle.getBoolean(KEY_FULLSCREEN, false) && bgColor == Color.WHITE) {
            isBackgroundWhite = true;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        WebBrowserFragment fragment = new WebBrowserFragment();
        fragment.url = bundle.getString(KEY_URL);
        fragment.initTitle = bundle.getString(KEY_TITLE);
        fragment.openInNewActivity = bundle.getBoolean(KEY_OPEN_IN_NEW, false);
        fragment.fullscreen = bundle.getBoolean(KEY_FULLSCREEN, false);
        // When the extras leave them out, the divider defaults to shown and the background color
        // to white.
        fragment.needShowDivider = bundle.getBoolean(KEY_SHOW_DIVIDER, true);
        fragment.backgroundColor = bgColor;
        showFragment(R.id.layout, fragment, "webview", false, ANIM_TYPE.NULL);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
