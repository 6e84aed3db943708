/*
 * Shows a URL in an in-app browser screen: a dark 60dp toolbar with a shortened title and a "Done"
 * button sits above a WebView that loads the "url" intent extra. An intent without "url" closes
 * the screen at once. The back button moves back through the WebView's history before it closes
 * the activity.
 */
package com.pelmevex.android.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ClickOutActivity extends Activity {

    private String url;
    private String title;
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a url extra there is nothing to load, so the activity finishes before any layout
        // is built.
        if (getIntent().hasExtra("url")) {
            getIntentData();
            createLayout();
        }
        else{
            finish();
        }
    }

    private void getIntentData() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");

        // A title longer than 15 characters is cut to its first 14 plus "...". A 20-character
        // title becomes 17 characters, and a 15-character title is left as it is.
        if (title != null && title.length() > 15)
            title = title.substring(0, 14) + "...";

    }

    private void createLayout() {
        LinearLayout rootLayout = new LinearLayout(getApplicationContext());

        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        addToolbar(rootLayout);

        addeWebViewToLayout(rootLayout);

        setContentView(rootLayout);
    }

    private void addToolbar(LinearLayout layout) {
        try {
            RelativeLayout toolbar = new RelativeLayout(this);
            // Converts 60dp to pixels for the current screen. At a density of 2.0, this gives 120
            // pixels.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams toolBarparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            toolbar.setLayoutParams(toolBarparams);
            toolbar.setBackgroundColor(Color.DKGRAY);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setGravity(Gravity.CENTER);

            TextView title = createTitle();
            // The title has to be created first, because createDone aligns to the title's view id.
            TextView done = createDone(title);

            toolbar.addView(done);
            toolbar.addView(title);
            layout.addView(toolbar);
        } catch (Exception e) {}
    }

    private TextView createTitle() {
        TextView title = new TextView(this);
        title.setText(this.title);
        title.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinning the title to both sides makes it span the toolbar, so its text is centered.
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        title.setLayoutParams(params);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A fixed id is set so that the Done view's ALIGN_BASELINE and ALIGN_BOTTOM rules can
        // refer to this view.
        title.setId(23);

        return title;
    }

    private TextView createDone(TextView title) {
        TextView done = new TextView(this);
        done.setText("Done");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_BASELINE, title.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, title.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        // The 20 right margin is in raw pixels, not dp, so its visible size changes with screen
        // density.
        params.setMargins(0, 0, 20, 0);
        done.setGravity(Gravity.RIGHT);

        done.setLayoutParams(params);
        done.setTextColor(Color.WHITE);
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        return done;
    }

    private void addeWebViewToLayout(LinearLayout rootLayout) {
        webView = new WebView(this);

        // The WebView fills the width and the space left under the toolbar in the vertical root
        // layout.
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWebViewProperties();
        rootLayout.addView(webView);
        webView.loadUrl(url);
    }

    private void setWebViewProperties() {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The user-gesture media setting was added in API 17, so it is only applied there and
        // above. This lets page media start playing without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // links to an external browser app.
        webView.setWebViewClient(new WebViewClient());

    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the activity only when there is no
        // page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
