/*
 * Collects bank and identity details for a cash-back request and sends them to the server.
 * onCreate reads the percentage and minimum passed in by the agreement screen, wires the views,
 * then loads the pending amount and last-used details to prefill the form. Typing the requested
 * amount updates the payout preview. The request button validates the fields in order and only
 * then calls requestRefund. The waitPoint and bReqStatus fields, set by the two server calls,
 * block a new request while one is pending or in flight.
 */
package com.valronix.day.app.cashback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.SelectListDialog;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CashbackActivity extends BaseActivity implements View.OnClickListener{
    private final String TAG_SELECT_BANK = "SELECT_BANK";

    private TextView tvRealPoint, tvBank;
    private EditText etAccountName, etAccountNumber, etResidentNumber, etAddress, etRequestPoint, etPhoneNumber;

    /**
     * Fraction of the requested points that is paid out; for example, the extra "90" becomes 0.9.
     * It stays 0 until onCreate parses it.
     */
    private float backPercent = 0.0F;
    /**
     * Minimum request in units of 10000 points, shown in tvLimitPoint.
     */
    private int backMinValue = 1;
    private String selectedBank;
    /**
     * True while a refund request is in flight, so a second tap on request does nothing.
     */
    private boolean bReqStatus;

    /**
     * Pending refund amount from getRefundData, already scaled by backPercent. Any nonzero value
     * blocks a new request.
     */
    double waitPoint = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback);

        bReqStatus = false;

        try {
            // A missing or non-numeric extra throws here, and the screen finishes before the
            // layout is used.
            backPercent = Float.parseFloat(getIntent().getStringExtra("backPercent"))/100;
            backMinValue = Integer.parseInt(getIntent().getStringExtra("backMinValue"));

            loadLayout();
            // Order matters: getRefundData writes into views that loadLayout has just looked up.
            getRefundData();
        } catch (Exception e) {
            finish();
        }
    }

    private void  loadLayout()
    {
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.rl_content_bg).setOnClickListener(this);
        findViewById(R.id.ll_sv_content).setOnClickListener(this);
        findViewById(R.id.tv_request).setOnClickListener(this);
        etAccountName = findViewById(R.id.et_account_name);
        etPhoneNumber = findViewById(R.id.et_phone_number);
        etResidentNumber = findViewById(R.id.et_resident_number);
        etAddress = findViewById(R.id.et_address);
        tvBank = findViewById(R.id.tv_bank);
        tvBank.setOnClickListener(this);
        etAccountNumber = findViewById(R.id.et_account_number);
        etRequestPoint = findViewById(R.id.et_request_point);
        etRequestPoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field would make the parse in calcRealPoint throw, so the preview is
                // reset to 0 instead.
                if(s.length()!=0) {
                    calcRealPoint();
                } else {
                    tvRealPoint.setText("0");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tvRealPoint = findViewById(R.id.tv_real_point);

        TextView tvPoint = findViewById(R.id.tv_point);
        // The current balance comes from MyApplication as a string and is parsed as a long for
        // display.
        tvPoint.setText(Utils.convertCommaString(Long.parseLong(MyApplication.getUserPoint())));

        TextView tvLimitPoint = findViewById(R.id.tv_limit_point);
        tvLimitPoint.setText(backMinValue+"");
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the keyboard, before the switch acts on the view.
        Utils.hideSoftKeyboard(this);
        switch (v.getId()) {

            case R.id.rl_back:
                finish();
                break;
            case R.id.tv_bank:
                showSelectDialog(TAG_SELECT_BANK);
                break;
            case R.id.tv_request:
                requestCashback();
                break;
            case R.id.rl_content_bg:
            case R.id.ll_sv_content:
                hideKeyboard();
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed()
    {
        // While the bank list fragment is attached, back closes it instead of leaving the screen.
        if (getSupportFragmentManager().findFragmentByTag(TAG_SELECT_BANK)!=null) {
            closeSelectDialog(TAG_SELECT_BANK);
        } else {
            super.onBackPressed();
        }
    }
    private void calcRealPoint() {
        // the requested amount is entered in units of 10000 points
        long cost = 10000;
        // Example: input 5 with backPercent 0.9 gives 5 × 10000 = 50000, then round(45000.0) =
        // 45000 for display.
        cost = Long.parseLong(etRequestPoint.getText().toString())*cost;
        cost = Math.round(cost * backPercent);
        tvRealPoint.setText(Utils.convertCommaString(cost));
    }

    public void hideKeyboard()
    {
        // Hides the keyboard for each input field in turn, using that field's window token.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etAccountName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etResidentNumber.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etAccountNumber.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etRequestPoint.getWindowToken(), 0);
    }

    private void requestCashback() {
        // Checks run top to bottom and stop at the first failure, which shows a toast and, for
        // every check except the bank, focuses the field. The resident number must be exactly 13
        // characters, and the bank text must differ from the placeholder string.
        if(etRequestPoint.getText().toString().equals("0")) {
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            etRequestPoint.requestFocus();
        }
        else if(etAccountName.getText().toString().equals("")){
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            etAccountName.requestFocus();
        }
        else if(etPhoneNumber.getText().toString().equals("")){
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            etPhoneNumber.requestFocus();
        }
        else if(etAccountNumber.getText().toString().equals("")){
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            etAccountNumber.requestFocus();
        }
        else if(etResidentNumber.getText().toString().length()!=13){
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.limit_reg_num), Toast.LENGTH_SHORT).show();
            etResidentNumber.requestFocus();
        }
        else if(etAddress.getText().toString().equals("")){
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            etAddress.requestFocus();
        }
        else if(tvBank.getText().toString().equals(getString(R.string.bank_select))){
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.input_bank), Toast.LENGTH_SHORT).show();
        }       else if(etRequestPoint.getText().toString().equals("")){
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            etRequestPoint.requestFocus();
        } else {
            // Example: input 3 gives reg_point 30000. With a balance of 20000 the balance check
            // rejects it, and with backMinValue 5 the minimum of 50000 rejects it. Either
            // rejection clears the amount field and resets the preview.
            long reg_point = 10000 * Integer.parseInt(etRequestPoint.getText().toString());
            if(Long.parseLong(MyApplication.getUserPoint()) < reg_point) {
                Toast.makeText(CashbackActivity.this, getResources().getString(R.string.empty_my_point), Toast.LENGTH_SHORT).show();
                etRequestPoint.setText("");
                tvRealPoint.setText("0");
                etRequestPoint.requestFocus();
            } else if(reg_point < 10000 * backMinValue){
                Toast.makeText(CashbackActivity.this, backMinValue + getResources().getString(R.string.cashback_request_point_limit), Toast.LENGTH_SHORT).show();
                etRequestPoint.setText("");
                tvRealPoint.setText("0");
                etRequestPoint.requestFocus();
            } else {
                requestRefund(reg_point);
            }
        }
    }

    private void showSelectDialog(final String target) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SelectListDialog dialog = new SelectListDialog();

        // Each entry repeats the bank name on both sides of "#t". The listener copies the chosen
        // value into selectedBank and tvBank.
        dialog.target = target;
        String[] list = getResources().getStringArray(R.array.array_banks);
        String[] slist = new String[list.length];
        for (int i=0; i<list.length; i++){
            slist[i] = list[i] + "#t" + list[i];
        }
        dialog.items = slist;
        dialog.selectKey = selectedBank;
        dialog.setOnSelectListener(new SelectListDialog.SelectListDialogListener() {
            @Override
            public void onSelected(String target, String title, String val) {
                selectedBank = val;
                tvBank.setText(selectedBank);
            }
        });

        // The fragment is added over rl_content_bg under the given tag, which onBackPressed and
        // closeSelectDialog use to find it.
        ft.add(R.id.rl_content_bg, dialog, target);
        ft.commit();
    }

    private void closeSelectDialog(String target) {
        // Expects the fragment to be attached; onBackPressed checks this before calling.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(target);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(dialog);
        ft.commit();
    }

    private void requestRefund(long reg_point) {
        // Ignored while a request is in flight; the callback clears bReqStatus whatever the
        // outcome.
        if(bReqStatus) return;

        if(waitPoint != 0) {
            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.pending_exist_app), Toast.LENGTH_SHORT).show();
            return;
        }

        bReqStatus = true;

        // Values are read before the call, so the callback can save the resident number and phone.
        final String valueJumin = etResidentNumber.getText().toString();
        String selBank = tvBank.getText().toString();
        String accNum = etAccountNumber.getText().toString();
        String selName = etAccountName.getText().toString();
        String address = etAddress.getText().toString();
        final String valueTel = etPhoneNumber.getText().toString();

        showLoading();

        HttpService httpService = new HttpService(this);
        httpService.requestRefund(MyApplication.GetUserID(this), reg_point + "", selBank, accNum,
                selName, valueJumin, address, valueTel, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                // Views are touched only on the UI thread, so the result handling is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        bReqStatus = false;

                        if(isSuccess) {
                            try {
                                // The resident number and phone are saved on any successful
                                // connection, before the result field is checked. getRefundData
                                // uses them to prefill the form next time.
                                MyApplication.setJuminNum(valueJumin);
                                MyApplication.setRefNum(valueTel);

                                JSONObject jr = new JSONObject(res);

                                if("success".equals(jr.getString("result"))){

                                    // Broadcast only to receivers registered at runtime, telling
                                    // them to refresh.
                                    Intent intent = new Intent(Common.ACT_UPDATE_MORE);
                                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                    sendBroadcast(intent);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(CashbackActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                                    builder.setTitle(getResources().getString(R.string.cash_back))
                                            .setMessage(getResources().getString(R.string.exchange_req_complete))
                                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    // Pressing OK closes the form.
                                                    finish();

                                                }
                                            }).show();
                                } else {
                                    Toast.makeText(CashbackActivity.this, "Checking server.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(CashbackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Prefills the form and sets waitPoint. On a failed connection, a non-success result or a JSON
     * error, the form keeps what was entered and waitPoint stays 0.
     */
    public void getRefundData() {
        showLoading();

        HttpService httpService = new HttpService(this);
        httpService.getRefundData(MyApplication.GetUserID(this), new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if(isSuccess)
                        {
                            try {
                                JSONObject jr = new JSONObject(res);
                                if("success".equals(jr.getString("result"))) {
                                    // Example: refunding "20000" with backPercent 0.9 gives
                                    // waitPoint 18000.
                                    waitPoint = Long.parseLong(jr.getString("refunding"));
                                    waitPoint *= backPercent;

                                    // org.json's getString returns the text "null" for a JSON
                                    // null, so such values are skipped and the field keeps its
                                    // current text.
                                    if(!"null".equals(jr.getString("last_bank"))) {
                                        tvBank.setText(jr.getString("last_bank"));
                                    }

                                    if(!"null".equals(jr.getString("last_bank_account"))){
                                        etAccountNumber.setText(jr.getString("last_bank_account"));
                                    }

                                    if(!"null".equals(jr.getString("last_name"))){
                                        etAccountName.setText(jr.getString("last_name"));
                                    }

                                    // The last_jumin2 value fills the address field.
                                    if(!"null".equals(jr.getString("last_jumin2"))){
                                        etAddress.setText(jr.getString("last_jumin2"));
                                    }

                                    // The resident number and phone come from the values that
                                    // requestRefund saved, not from the server.
                                    String valueJumin = MyApplication.getJuminNum();
                                    etResidentNumber.setText(valueJumin);

                                    String valueTel = MyApplication.getRefNum();
                                    etPhoneNumber.setText(valueTel);
                                }
                            } catch (JSONException e) {
                                Toast.makeText(CashbackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
