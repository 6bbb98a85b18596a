/*
 * Shows the signed-in user's cashback request history as a list, fetched from the server once when
 * the screen is created. onCreate builds the views and binds ReqListAdapter to arrReqListInfo.
 * getReqList then asks HttpService for the records of MyApplication.GetUserID and, on the UI
 * thread, parses the JSON reply into CashbackListInfo items in that same list. The adapter keeps a
 * reference to that list, so refilling it and calling notifyDataSetChanged is what redraws the
 * rows. An empty result shows a placeholder layout instead.
 */
package com.valronix.day.app.cashback;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.CashbackListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashbackHistoryActivity extends BaseActivity implements View.OnClickListener{

    private ReqListAdapter m_adpReqList;
    /**
     * The list created in loadLayout replaces this one and is the instance the adapter shares, so
     * later code clears and refills it; assigning a new list here would leave the adapter on the
     * old one unless it is passed through setData.
     */
    private ArrayList<CashbackListInfo> arrReqListInfo = new ArrayList<CashbackListInfo>();
    private ListView lsvcontent;

    /**
     * Placeholder made visible whenever the fetched list ends up with no entries.
     */
    private RelativeLayout llyReqListEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_cashback_history);

        // Runs before getReqList because the response handler uses the adapter, list and
        // placeholder view that loadLayout assigns.
        loadLayout();
        getReqList();
    }

    private void loadLayout() {
        findViewById(R.id.rl_back).setOnClickListener(this);

        llyReqListEmpty = findViewById(R.id.rl_req_content_empty);
        lsvcontent = findViewById(R.id.lsv_content);

        arrReqListInfo = new ArrayList<CashbackListInfo>();
        m_adpReqList = new ReqListAdapter(this, arrReqListInfo);
        lsvcontent.setAdapter(m_adpReqList);
    }

    // Click Event
    public void onClick(View v) {
        // Only the back button is registered with this listener; any other id falls through with
        // no action.
        switch (v.getId()) {
            case R.id.rl_back:{
                finish();
            }
            break;
        }
    }

    /**
     * convert string yyyy-MM-dd HH:mm:ss --> MM:dd and HH:mm on two lines
     */
    private String ConvertDate(String str_date) {
        // Expects the yyyy-MM-dd HH:mm:ss layout and at least 16 characters: characters 5-6 give
        // the month, 8-9 the day, 11-12 the hour and 14-15 the minute. Shorter input throws
        // StringIndexOutOfBoundsException.
        return str_date.substring(5, 7) + ":" + str_date.substring(8, 10) + "\n"
                + str_date.substring(11, 13) + ":" + str_date.substring(14, 16);
    }

    /**
     * getCount and getView read arSrc directly, so the list passed in is the live data source
     * rather than a snapshot.
     */
    class ReqListAdapter extends BaseAdapter {

        Context mainCon;
        LayoutInflater Inflater;
        ArrayList<CashbackListInfo> arSrc;

        public ReqListAdapter(Context context, ArrayList<CashbackListInfo> items) {
            mainCon = context;
            // The inflater is obtained once from the context's system service and reused for every
            // row.
            Inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = items;
        }

        public int getCount() {
            return arSrc.size();
        }

        public Object getItem(int position) {
            return arSrc.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Swaps the backing list; the caller still has to call notifyDataSetChanged before the
         * ListView shows it.
         */
        public void setData(ArrayList<CashbackListInfo> arrSrc)
        {
            this.arSrc = arrSrc;
        }

        /**
         * Listview dynamically get data
         *
         */
        @TargetApi(16)
        public View getView(final int position, View convertView, ViewGroup parent) {

            CashbackListInfo info = arSrc.get(position);
            if (convertView == null) {
                // Rows are recycled, so a non-null convertView already holds item_cash_history.
                // Both branches of the status test set the status text, its colour and the deposit
                // date, so no value from a reused row carries over.
                convertView = Inflater.inflate(R.layout.item_cash_history, parent, false);
            }

            TextView tvReqAccount = convertView.findViewById(R.id.tv_req_account);
            tvReqAccount.setText(info.req_account);

            TextView tvReqMoney = convertView.findViewById(R.id.tv_req_money);
            // req_money is kept as a String and parsed here; Integer.valueOf throws
            // NumberFormatException for anything that is not a plain integer.
            tvReqMoney.setText(Utils.convertCommaString(Integer.valueOf(info.req_money)));

            TextView tvDepositMoney = convertView.findViewById(R.id.tv_deposit_money);
            tvDepositMoney.setText(Utils.convertCommaString(Integer.valueOf(info.deposit_money)));

            TextView tvReqDate = convertView.findViewById(R.id.tv_req_date);
            tvReqDate.setText(ConvertDate(info.req_date));

            TextView tvDepositDate = convertView.findViewById(R.id.tv_deposit_date);
            TextView tvStatus = convertView.findViewById(R.id.tv_status);
            // Only the exact string "wait" counts as pending; every other value is shown as
            // finished, with its deposit date.
            if (info.status.equals("wait")){
                tvStatus.setText(getResources().getString(R.string.req_wait));
                tvStatus.setTextColor(getResources().getColor(R.color.color_title));
                // A pending request shows the fixed deposit_before text in place of deposit_date.
                tvDepositDate.setText(getResources().getString(R.string.deposit_before));
            }
            else{
                tvStatus.setText(getResources().getString(R.string.req_finish));
                tvStatus.setTextColor(getResources().getColor(R.color.color_red));
                tvDepositDate.setText(ConvertDate(info.deposit_date));
            }


            return convertView;
        }
    }

    /**
     * Get User Event Refund list
     */
    private void getReqList() {

        // The loading indicator is closed as the first step of the response handler, whether or
        // not the request succeeded.
        showLoading();
        HttpService httpService = new HttpService(this);
        httpService.getRefundList(
                MyApplication.GetUserID(this),
                new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, final String res) {
                        // Parsing, list changes and view updates are posted to the UI thread, so
                        // the adapter's list is only modified on the thread that draws it.
                        CashbackHistoryActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();
                                if (isSuccess) {

                                    try {
                                        JSONObject json = new JSONObject(res);

                                        // The list is cleared before the result check. A reply
                                        // whose result is not "success" therefore leaves it empty
                                        // and shows the placeholder.
                                        arrReqListInfo.clear();
                                        // Every element of data must carry all seven keys read
                                        // below, and "ind" must be numeric. Otherwise the getter
                                        // throws JSONException, which stops the loop with the
                                        // items added so far kept and shows the message in a
                                        // toast.
                                        if ("success".equals(json.getString("result"))) {
                                            JSONArray arrData = json.getJSONArray("data");

                                            for (int i = 0; i < arrData.length(); i++) {
                                                JSONObject jsonObject = arrData.getJSONObject(i);
                                                CashbackListInfo item = new CashbackListInfo();
                                                item.uid = jsonObject.getInt("ind");
                                                item.req_account = jsonObject.getString("value_bank_account");
                                                item.req_money = jsonObject.getString("point");
                                                item.deposit_money = jsonObject.getString("refund_point");
                                                item.req_date = jsonObject.getString("event_time");
                                                item.deposit_date = jsonObject.getString("refund_time");
                                                item.status = jsonObject.getString("status");
                                                arrReqListInfo.add(item);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        Toast.makeText(CashbackHistoryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                    // This also runs after a JSONException, so the placeholder
                                    // reflects whatever was parsed.
                                    if (arrReqListInfo.size() == 0)
                                        llyReqListEmpty.setVisibility(View.VISIBLE);
                                    else
                                        llyReqListEmpty.setVisibility(View.INVISIBLE);

                                    // Because the adapter shares arrReqListInfo, notifying it is
                                    // enough to redraw the new contents.
                                    m_adpReqList.notifyDataSetChanged();
                                } else {
                                    // On a failed request the list and the placeholder are left as
                                    // they were.
                                    Toast.makeText(CashbackHistoryActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }
}
