package com.tallevia.smartairshow.poi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tallevia.smartairshow.R;

/**
 * The detail screen of a show event or a news item: the page at POI_URL in a web view when there
 * is one, otherwise POI_TITLE, the image at POI_IMG_URL and POI_CONTENT.
 */
public class POIActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);

        String url = getIntent().getStringExtra("POI_URL");
        WebView webView = (WebView) findViewById(R.id.wvPOI);
        // An empty URL counts as no URL, so the title, image and content are shown.
        if (url != null && url.length() != 0) {
            findViewById(R.id.svPOIDetail).setVisibility(View.GONE);
            // JavaScript is turned on only for a loaded page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
        } else {
            webView.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvPOITitle)).setText(getIntent().getStringExtra("POI_TITLE"));
            ((SimpleDraweeView) findViewById(R.id.ivPOIImage)).setImageURI(getIntent().getStringExtra("POI_IMG_URL"));
            ((TextView) findViewById(R.id.tvPOIContent)).setText(getIntent().getStringExtra("POI_CONTENT"));
        }
    }
}
