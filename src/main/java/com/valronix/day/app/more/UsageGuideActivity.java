/*
 * Shows a usage guide in one of two variants, chosen by MyApplication.getUserSex(): "f" shows the
 * woman area, and any other value shows the man area. Every guide line is a string resource whose
 * "POINT" placeholder is swapped for an orange-colored value from MyApplication before
 * Html.fromHtml renders it. Four link rows open PrivacyActivity with a numeric PARAM_IDX extra.
 */
package com.valronix.day.app.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.home.PrivacyActivity;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

public class UsageGuideActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_guide);
        loadLayout();
    }

    private void loadLayout(){
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.rl_license).setOnClickListener(this);
        findViewById(R.id.rl_location).setOnClickListener(this);
        findViewById(R.id.rl_policy).setOnClickListener(this);
        findViewById(R.id.rl_access).setOnClickListener(this);
        // Only the visibility of the two areas depends on this check. initSpannableUI still fills
        // the text of both areas, so the prices and rewards must parse for both, even for the
        // hidden one.
        if(MyApplication.getUserSex().equals("f")){
            findViewById(R.id.ll_area_man).setVisibility(View.GONE);
            findViewById(R.id.ll_area_woman).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ll_area_man).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_area_woman).setVisibility(View.GONE);
        }

        initSpannableUI();
    }

    private void initSpannableUI() {
        ((TextView)findViewById(R.id.tv_usage_guide_man1)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_man1).replace("POINT","")));
        ((TextView)findViewById(R.id.tv_usage_guide_man2)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_man2).replace("POINT","<font color='#ff8b00'>"+MyApplication.getChatPrice()+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_man3)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_man3).replace("POINT","<font color='#ff8b00'>"+Integer.parseInt(MyApplication.getVideoPrice())*2+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_man4)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_man4).replace("POINT","<font color='#ff8b00'>"+Integer.parseInt(MyApplication.getAudioPrice())*2+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_man5)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_man5).replace("POINT","<font color='#ff8b00'>"+MyApplication.getPhotoPrice()+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_man6)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_man6).replace("POINT","")));

        ((TextView)findViewById(R.id.tv_usage_guide_woman1)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_woman1).replace("POINT","")));
        ((TextView)findViewById(R.id.tv_usage_guide_woman2)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_woman2).replace("POINT","<font color='#ff8b00'>"+MyApplication.getChatReward()+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_woman3)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_woman3).replace("POINT","<font color='#ff8b00'>"+Integer.parseInt(MyApplication.getVideoReward())*2+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_woman4)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_woman4).replace("POINT","<font color='#ff8b00'>"+Integer.parseInt(MyApplication.getAudioReward())*2+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_woman5)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_woman5).replace("POINT","<font color='#ff8b00'>"+MyApplication.getPhotoReward()+"</font>")));
        ((TextView)findViewById(R.id.tv_usage_guide_woman6)).setText(Html.fromHtml(getResources().getString(R.string.usage_guide_woman6).replace("POINT","")));
    }

    /**
     * The index does not follow the order of the rows: license sends 1, policy 2, location 3 and
     * access 4. Any change to these numbers must match whatever PrivacyActivity does with
     * PARAM_IDX.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                finish();
                break;

            case R.id.rl_license:
                goPrivacy(1);
                break;

            case R.id.rl_location:
                goPrivacy(3);
                break;

            case R.id.rl_policy:
                goPrivacy(2);
                break;

            case R.id.rl_access:
                goPrivacy(4);
                break;
        }
    }

    /**
     * Starts a new PrivacyActivity each time it is called, with option stored under the
     * "PARAM_IDX" key as an int extra.
     */
    private void goPrivacy(int option){
        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.putExtra("PARAM_IDX", option);
        startActivity(intent);
    }
}
