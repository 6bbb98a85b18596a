/*
 * Runs the consent screen the user must pass before the permission step: one "agree all" toggle
 * and four individual toggles, each reachable from its button or its surrounding row. The consent
 * state lives only in each button's selected flag, and `updateAgreeAllUI` keeps the all-toggle
 * equal to the AND of the four. Detail rows open `PrivacyActivity` with an index from 1 to 4.
 * Confirming through `goLogin` moves to `PermissionActivity` only when everything is selected.
 * `loadLayout` must run in `onCreate` before any click arrives, because `onClick` dereferences the
 * button fields it assigns.
 */
package com.valronix.day.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.cam.R;

public class AgreementActivity extends BaseActivity implements View.OnClickListener{
    /**
     * The selected flag of these buttons is the consent model itself; no separate booleans exist,
     * so reading state always means asking the views.
     */
    Button bnAgreeAll, bnAgree1, bnAgree2, bnAgree3, bnAgree4;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        loadLayout();
    }

    /**
     * With an empty body the back key does nothing, so this screen is left only through `rl_close`
     * or by proceeding past consent.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        // Each button and its enclosing row share a case, so tapping either one toggles the same
        // state.
        switch (v.getId()){
            case R.id.rl_close:
                finish();
                break;
            case R.id.rl_agree_view_1:
                goPrivacy(1);
                break;
            case R.id.rl_agree_view_2:
                goPrivacy(2);
                break;
            case R.id.rl_agree_view_3:
                goPrivacy(3);
                break;
            case R.id.rl_agree_view_4:
                goPrivacy(4);
                break;

            // Every toggle takes the negation of the all-toggle's current state: with all
            // selected, a tap clears all five; otherwise a tap selects all five, even if, say, two
            // were already selected.
            case R.id.bn_agree_all:
            case R.id.rl_agree_all:
                if(bnAgreeAll.isSelected()){
                    bnAgreeAll.setSelected(false);
                    bnAgree1.setSelected(false);
                    bnAgree2.setSelected(false);
                    bnAgree3.setSelected(false);
                    bnAgree4.setSelected(false);
                }else{
                    bnAgreeAll.setSelected(true);
                    bnAgree1.setSelected(true);
                    bnAgree2.setSelected(true);
                    bnAgree3.setSelected(true);
                    bnAgree4.setSelected(true);
                }
                break;
            case R.id.bn_agree_1:
            case R.id.rl_agree_1:
                if(bnAgree1.isSelected()){
                    bnAgree1.setSelected(false);
                }else{
                    bnAgree1.setSelected(true);
                }
                // Recomputes the all-toggle after a single change: with three selected, selecting
                // the fourth turns it on; clearing any one turns it off.
                updateAgreeAllUI();
                break;

            case R.id.bn_agree_2:
            case R.id.rl_agree_2:
                if(bnAgree2.isSelected()){
                    bnAgree2.setSelected(false);
                }else{
                    bnAgree2.setSelected(true);
                }
                updateAgreeAllUI();
                break;
            case R.id.bn_agree_3:
            case R.id.rl_agree_3:
                if(bnAgree3.isSelected()){
                    bnAgree3.setSelected(false);
                }else{
                    bnAgree3.setSelected(true);
                }
                updateAgreeAllUI();
                break;
            case R.id.bn_agree_4:
            case R.id.rl_agree_4:
                if(bnAgree4.isSelected()){
                    bnAgree4.setSelected(false);
                }else{
                    bnAgree4.setSelected(true);
                }
                updateAgreeAllUI();
                break;
            // Only requests to proceed; `goLogin` decides whether consent is complete.
            case R.id.rl_agreement:
                goLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Listeners are attached before the field lookups, but both happen inside `onCreate`, so no
     * click can reach `onClick` while the fields are still null.
     */
    private void loadLayout(){
        findViewById(R.id.rl_close).setOnClickListener(this);
        findViewById(R.id.rl_agreement).setOnClickListener(this);

        findViewById(R.id.rl_agree_all).setOnClickListener(this);
        findViewById(R.id.rl_agree_1).setOnClickListener(this);
        findViewById(R.id.rl_agree_2).setOnClickListener(this);
        findViewById(R.id.rl_agree_3).setOnClickListener(this);
        findViewById(R.id.rl_agree_4).setOnClickListener(this);

        findViewById(R.id.bn_agree_all).setOnClickListener(this);
        findViewById(R.id.bn_agree_1).setOnClickListener(this);
        findViewById(R.id.bn_agree_2).setOnClickListener(this);
        findViewById(R.id.bn_agree_3).setOnClickListener(this);
        findViewById(R.id.bn_agree_4).setOnClickListener(this);

        findViewById(R.id.rl_agree_view_1).setOnClickListener(this);
        findViewById(R.id.rl_agree_view_2).setOnClickListener(this);
        findViewById(R.id.rl_agree_view_3).setOnClickListener(this);
        findViewById(R.id.rl_agree_view_4).setOnClickListener(this);

        bnAgreeAll = findViewById(R.id.bn_agree_all);
        bnAgree1 = findViewById(R.id.bn_agree_1);
        bnAgree2 = findViewById(R.id.bn_agree_2);
        bnAgree3 = findViewById(R.id.bn_agree_3);
        bnAgree4 = findViewById(R.id.bn_agree_4);
    }

    /**
     * The all-toggle mirrors the four individual flags, which lets `goLogin` check one button
     * instead of four.
     */
    private void updateAgreeAllUI(){
        if(bnAgree1.isSelected() && bnAgree2.isSelected() && bnAgree3.isSelected() && bnAgree4.isSelected()){
            bnAgreeAll.setSelected(true);
        }else{
            bnAgreeAll.setSelected(false);
        }
    }

    /**
     * `finish` after starting the next screen removes the consent screen from the back stack, so
     * back from `PermissionActivity` does not return here.
     */
    private void goLogin(){
        if(!bnAgreeAll.isSelected()){
            Toast.makeText(this,R.string.agree_alarm,Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * `PrivacyActivity` reads `idx` under the `PARAM_IDX` key to pick the title and page, so the
     * keys on both sides must match.
     */
    private void goPrivacy(int idx){

        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.putExtra("PARAM_IDX",idx);
        startActivity(intent);
    }
}
