/*
 * Shows one terms or FAQ page in a WebView with a matching title, chosen by the `PARAM_IDX` intent
 * extra. Indexes 1 to 4 come from `AgreementActivity`, and 5 selects the FAQ page. Any other index
 * shows a toast and leaves both the title and the WebView untouched.
 */
package com.valronix.day.app.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.cam.R;

public class PrivacyActivity extends BaseActivity  implements View.OnClickListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        loadLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                finish();
                break;
        }
    }


    private void loadLayout(){
        findViewById(R.id.rl_back).setOnClickListener(this);

        WebView webView = findViewById(R.id.wv_contents);
        webView.getSettings().setJavaScriptEnabled(true);
        // With this client, links followed inside the page load in the same WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new PrivacyActivity.MyWebViewClient());

        TextView tvTitle = findViewById(R.id.tv_title);

        // A missing extra defaults to 1, the first terms page.
        int idx = getIntent().getIntExtra("PARAM_IDX",1);
        switch (idx){
            // Listing `default` first does not change matching; for example, an index of 7 skips
            // every case, shows the toast and loads nothing.
            default:
                Toast.makeText(this,"Unknown Value",Toast.LENGTH_LONG).show();
                break;
            case 1:
                tvTitle.setText(R.string.agree_1);
                webView.loadUrl("http://app-host.example/static/license.php");
                break;
            case 2:
                tvTitle.setText(R.string.agree_2);
                webView.loadUrl("http://app-host.example/static/policy.php");
                break;
            case 3:
                tvTitle.setText(R.string.agree_3);
                webView.loadUrl("http://app-host.example/static/location.php");
                break;
            case 4:
                tvTitle.setText(R.string.agree_4);
                webView.loadUrl("http://app-host.example/static/access.php");
                break;
            case 5:
                tvTitle.setText("FAQ");
                webView.loadUrl("http://app-host.example/static/faq.php");
                break;
        }
    }

    //Web View
    class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }
}
