/*
 * Shows the cash-back terms and lets the user move on to the request form only after agreeing.
 * onCreate wires the views and fetches the server's percentage and minimum. These fill the terms
 * text and are later passed as string extras to CashbackActivity. Until that fetch succeeds, the
 * confirm button only reports a connection failure.
 */
package com.valronix.day.app.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CashbackAgreeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Acts as a checkbox: its selected state records agreement and starts off.
     */
    private ImageButton btnInputCheck;
    private TextView tvContent;

    /**
     * These stay null until the settings load; until then confirm only says the connection failed.
     */
    private String backPercent;
    private String backMinValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback_agree);

        LoadLayout();
        getCashBackSettingInfo();
    }

    private void  LoadLayout()
    {
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_req_content).setOnClickListener(this);
        findViewById(R.id.rly_agree).setOnClickListener(this);
        btnInputCheck = findViewById(R.id.btn_radio);
        btnInputCheck.setOnClickListener(this);
        btnInputCheck.setSelected(false);

        tvContent = findViewById(R.id.tv_content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.tv_confirm:
                // The user moves on only once the settings have loaded and after ticking agreement.
                // This screen finishes so that back from the form does not return here.
                if (backPercent == null) {
                    Toast.makeText(CashbackAgreeActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                } else if (btnInputCheck.isSelected()) {
                    Intent intent = new Intent(this, CashbackActivity.class);
                    // Passed as raw strings; CashbackActivity parses them and divides the percent
                    // by 100.
                    intent.putExtra("backPercent", backPercent);
                    intent.putExtra("backMinValue", backMinValue);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(CashbackAgreeActivity.this, getResources().getString(R.string.exchange_agree_info), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_req_content:
                // The history screen opens on top, so this screen stays underneath.
                startActivity(new Intent(this, CashbackHistoryActivity.class));
                break;
            case R.id.btn_radio:
            case R.id.rly_agree:
                // Tapping the button or its row flips the agreement state.
                btnInputCheck.setSelected(!btnInputCheck.isSelected());
                break;
            default:
                break;
        }

    }

    private void getCashBackSettingInfo() {
        showLoading();

        HttpService httpService = new HttpService(this);
        httpService.getCashBackSetting(MyApplication.GetUserID(this), new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if(isSuccess){
                            try {
                                JSONObject jr = new JSONObject(res);

                                if("success".equals(jr.getString("result"))) {

                                     // Assigning these fields is what allows confirm to go ahead.
                                     backPercent = jr.getString("back_percent");
                                     backMinValue = jr.getString("back_min_value");

                                    // This local shadows the field and only adds "%" for display;
                                    // for example, "90" becomes "90%" in the first paragraph.
                                    String backPercent = CashbackAgreeActivity.this.backPercent + "%";
                                    String content1 = String.format(getString(R.string.exchange_conent1), backPercent);
                                    String content3 = String.format(getString(R.string.exchange_conent3), CashbackAgreeActivity.this.backMinValue);
                                    tvContent.setText(content1 + content3);
                                } else {
                                    Toast.makeText(CashbackAgreeActivity.this, "Checking server.", Toast.LENGTH_SHORT).show();
                                    // Only a non-success result closes the screen. A JSON error or
                                    // failed connection leaves it open with the fields still null.
                                    finish();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(CashbackAgreeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(CashbackAgreeActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
