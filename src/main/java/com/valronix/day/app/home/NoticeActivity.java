/*
 * Shows a two-tab list, notices and events, backed by a single adapter. `selectIdx` holds the
 * active tab, and `updateTitle` restyles the tab headers and fetches the matching list through
 * `HttpService`. Each response is handled on the UI thread, where a named JSON field is extracted
 * as a string and handed to the adapter together with the current tab index. Only the notice fetch
 * also sets the read-notice flag in `MyApplication`.
 */
package com.valronix.day.app.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.home.adapter.NoticeListAdapter;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.ChatContentListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 0 means the notice tab and 1 the event tab; any other value makes `updateTitle` restyle
     * nothing and fetch nothing.
     */
    private int selectIdx = 0;

    private ListView lvNotice;
    private NoticeListAdapter adapterNotice;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.tv_title_notice).setOnClickListener(this);
        findViewById(R.id.tv_title_event).setOnClickListener(this);

        lvNotice = findViewById(R.id.lv_notice);
        // The row listener expects the tapped view's tag to hold an `Integer` position; any other
        // tag makes the cast throw.
        adapterNotice = new NoticeListAdapter(this,"", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int menuIdx = (int)v.getTag();
                ChatContentListInfo info = (ChatContentListInfo) adapterNotice.getItem(menuIdx);
            }
        });
        lvNotice.setAdapter(adapterNotice);

        // The first load uses the default `selectIdx` of 0, so the screen opens on notices.
        updateTitle();
    }

    /**
     * Each call starts a new request, so tapping the already active tab fetches its list again.
     */
    private void updateTitle(){
        TextView tvNotice = findViewById(R.id.tv_title_notice);
        TextView tvEvent = findViewById(R.id.tv_title_event);

        if(selectIdx == 0){
            tvNotice.setBackgroundResource(R.drawable.xml_round_wb);
            tvEvent.setBackgroundResource(R.drawable.xml_round_wg);

            tvNotice.setTextColor(getResources().getColor(R.color.color_main2));
            tvEvent.setTextColor(getResources().getColor(R.color.color_line));

            getNotiList();
        }else if(selectIdx == 1){
            tvNotice.setBackgroundResource(R.drawable.xml_round_wg);
            tvEvent.setBackgroundResource(R.drawable.xml_round_wb);

            tvNotice.setTextColor(getResources().getColor(R.color.color_line));
            tvEvent.setTextColor(getResources().getColor(R.color.color_main2));

            getEventList();
        }
    }

    private void getNotiList(){
        showLoading();
        HttpService http = new HttpService(this);
        // User id, sex and level are read from `MyApplication` at call time; the notice request
        // also carries a count of 20, which the event request lacks.
        http.getNotice(MyApplication.GetUserID(this), MyApplication.getUserSex(), MyApplication.getUserLevel(), 20, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                // The callback may arrive off the main thread, so all view and adapter work is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading indicator is closed before the success check, so it is
                        // dismissed on failure as well.
                        closeLoading();
                        if(isSuccess){
                            // The read flag is set on any successful response, even if the parsing
                            // below then fails.
                            MyApplication.setReadNotice(true);

                            try {
                                JSONObject jsObj = new JSONObject(res);
                                // `getString` throws `JSONException` when the key is missing; in
                                // that case the adapter is left unchanged.
                                String list = jsObj.getString("noticeList");
                                // `selectIdx` is read when the response arrives, not when the
                                // request was sent, so a tab switch during loading changes the
                                // index the adapter receives.
                                adapterNotice.addListItem(list,selectIdx);
                                adapterNotice.notifyDataSetChanged();

                            } catch (JSONException je) {
                            }
                        }
                    }
                });
            }
        });
    }

    private void getEventList(){
        showLoading();
        HttpService http = new HttpService(this);
        http.getEvent(MyApplication.GetUserID(this), MyApplication.getUserSex(), MyApplication.getUserLevel(), new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if(isSuccess){
                            try {
                                JSONObject jsObj = new JSONObject(res);
                                // Same flow as the notice fetch, but the key is `eventList` and no
                                // read flag is touched.
                                String list = jsObj.getString("eventList");
                                adapterNotice.addListItem(list,selectIdx);
                                adapterNotice.notifyDataSetChanged();

                            } catch (JSONException je) {
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                finish();
                break;
            case R.id.tv_title_notice:
                selectIdx = 0;
                updateTitle();
                break;
            case R.id.tv_title_event:
                selectIdx = 1;
                updateTitle();
                break;
        }
    }
}
