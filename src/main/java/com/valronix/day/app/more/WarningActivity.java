/*
 * Shows a warning screen. Its back row closes the screen, and two other rows each open a fixed web
 * address through an implicit ACTION_VIEW intent, so the phone chooses which installed app
 * displays the page.
 */
package com.valronix.day.app.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.cam.R;

public class WarningActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);

        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.rl_cyber).setOnClickListener(this);
        findViewById(R.id.rl_police).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                finish();
                break;

            // If no installed app can handle the ACTION_VIEW intent, startActivity throws
            // ActivityNotFoundException. Each of the two rows builds a new intent on every tap.
            case R.id.rl_cyber:
                Intent webIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cyber1388.kr:447/"));
                startActivity(webIntent1);
                break;

            case R.id.rl_police:
                Intent webIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.police.go.kr/m/main.html"));
                startActivity(webIntent2);
                break;
        }
    }
}
