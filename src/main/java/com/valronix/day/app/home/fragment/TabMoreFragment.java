/*
 * Builds the "more" tab of the home screen: a menu of rows whose taps open other screens, and a
 * header with the user's nickname, age, gender icon, level badge and profile photo read from
 * MyApplication. onCreateView wires every row to onClick, adapts the gift and cash-out rows to the
 * user's sex, and then fills the header through updateProfileUI. Editing the profile is started
 * for result with request code 3000, and onActivityResult reruns updateProfileUI so the header
 * shows the edited values. The attendance row calls the server through HttpService. On success it
 * adds the returned points to the stored balance and asks the hosting MainActivity to redraw it.
 */
package com.valronix.day.app.home.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.cashback.CashbackAgreeActivity;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.dlg.ServiceCenterDialog;
import com.valronix.day.app.home.LoginActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.PrivacyActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.more.FriendListActivity;
import com.valronix.day.app.more.PointChargeActivity;
import com.valronix.day.app.more.PointHistoryActivity;
import com.valronix.day.app.more.SettingActivity;
import com.valronix.day.app.more.UsageGuideActivity;
import com.valronix.day.app.more.WarningActivity;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TabMoreFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared by getInstance; once created, the same fragment object is returned for the rest of
     * the process.
     */
    static private TabMoreFragment instance = null;
    /**
     * Header views are kept as fields because updateProfileUI runs again after onCreateView, from
     * onActivityResult, and needs them then.
     */
    private CircleImageView ivProfile;
    private TextView tvNickname, tvAge;
    private ImageView ivGender;

    /**
     * Lazily creates the instance on the first call and returns that same object on every later
     * call.
     */
    static public TabMoreFragment getInstance() {
        if (instance == null){
            instance = new TabMoreFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching (false), because the fragment manager adds the returned view
        // to the container itself.
        View v = inflater.inflate(R.layout.fragment_tab_more, container, false);
        // All menu rows share this fragment as their listener, and onClick tells them apart by
        // view id.
        v.findViewById(R.id.ll_set_gifticon).setOnClickListener(this);
        v.findViewById(R.id.ll_set_usage_history).setOnClickListener(this);
        v.findViewById(R.id.ll_set_present_check).setOnClickListener(this);
        v.findViewById(R.id.ll_set_setting).setOnClickListener(this);
        v.findViewById(R.id.ll_set_friend_list).setOnClickListener(this);
        v.findViewById(R.id.ll_set_block_list).setOnClickListener(this);
        v.findViewById(R.id.ll_set_group_chat).setOnClickListener(this);
        v.findViewById(R.id.ll_set_service_center).setOnClickListener(this);
        v.findViewById(R.id.ll_set_usage_guide).setOnClickListener(this);
        v.findViewById(R.id.ll_set_faq).setOnClickListener(this);
        v.findViewById(R.id.ll_set_war).setOnClickListener(this);
        v.findViewById(R.id.ll_set_share).setOnClickListener(this);
        v.findViewById(R.id.ll_pro_edit).setOnClickListener(this);
        v.findViewById(R.id.ll_out_money).setOnClickListener(this);

        TextView tvGifticon = v.findViewById(R.id.tv_gifticon);
        ImageView ivGift = v.findViewById(R.id.iv_set_gift);
        // Only the value "m" gets the point-charge icon and label and loses the cash-out row;
        // every other value, including "f", gets the gifticon label and a visible cash-out row.
        if (MyApplication.getUserSex().equals("m")) {
            ivGift.setImageResource(R.mipmap.ic_coin_charge);
            v.findViewById(R.id.ll_out_money).setVisibility(View.GONE);
            tvGifticon.setText("포인트충전");
        } else {
            ivGift.setImageResource(R.mipmap.ic_set_gift);
            v.findViewById(R.id.ll_out_money).setVisibility(View.VISIBLE);
            tvGifticon.setText("기프티콘");
        }

        tvNickname = v.findViewById(R.id.tv_nickname);
        tvAge = v.findViewById(R.id.tv_age);
        ivGender = v.findViewById(R.id.iv_gender);
        ivProfile = v.findViewById(R.id.iv_profile);
        ivProfile.setOnClickListener(this);
        ImageView ivLevel = v.findViewById(R.id.iv_level);
        // Levels "5" and "10" each show their own badge. Any other level hides the badge with
        // INVISIBLE, which keeps its space in the layout so the header does not shift.
        if (MyApplication.getUserLevel().equals("5")) {
            ivLevel.setVisibility(View.VISIBLE);
            ivLevel.setImageResource(R.mipmap.ic_badge_vip02);
        } else if (MyApplication.getUserLevel().equals("10")) {
            ivLevel.setVisibility(View.VISIBLE);
            ivLevel.setImageResource(R.mipmap.ic_badge_vvip02);
        } else {
            ivLevel.setVisibility(View.INVISIBLE);
        }

        // Runs last because it needs the header fields assigned just above.
        updateProfileUI();
        return v;
    }

    /**
     * Reads nickname, age, sex and photo URL from MyApplication each time, so a repeated call
     * picks up values changed since the last one. "f" gets the women icon and color, and anything
     * else gets the men's. Picasso fits and center-crops the image to the view, showing the
     * default profile drawable until the load finishes.
     */
    private void updateProfileUI() {
        tvNickname.setText(MyApplication.getUserNickName());
        tvAge.setText(MyApplication.getUserAge());
        if (MyApplication.getUserSex().equals("f")) {
            ivGender.setImageResource(R.mipmap.ic_user_gender_w);
            tvAge.setTextColor(getActivity().getResources().getColor(R.color.color_women));
        } else {
            ivGender.setImageResource(R.mipmap.ic_user_gender_m);
            tvAge.setTextColor(getActivity().getResources().getColor(R.color.color_man));
        }

        Picasso.get().load(Uri.parse(MyApplication.getUserProfileImgUrl()))
                .fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(ivProfile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3000 matches the profile-edit launch in onClick. The header is refreshed
        // whatever the result code is, so a cancelled edit just redraws the same values.
        switch (requestCode) {
            case 3000:
                updateProfileUI();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on view id; ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.ll_set_present_check:
                attendanceCheck();
                break;
            case R.id.ll_set_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.ll_set_gifticon:
                // The gifticon row depends on sex: "f" only gets a long toast pointing to customer
                // service, and any other value opens point charging.
                if (MyApplication.getUserSex().equals("f")) {
                    Toast.makeText(getActivity(), "고객센터로 문의해주세요.", Toast.LENGTH_LONG).show();
                } else {
                    startActivity(new Intent(getActivity(), PointChargeActivity.class));
                }

                break;
            case R.id.ll_set_usage_history:
                startActivity(new Intent(getActivity(), PointHistoryActivity.class));
                break;
            case R.id.ll_set_service_center:
                // Adds the service center dialog as a fragment inside the host activity's
                // dl_content_bg container, tagged so it can be found by name later.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.dl_content_bg, new ServiceCenterDialog(), "ServiceCenterDialog");
                transaction.commit();
                break;
            case R.id.ll_set_war:
                startActivity(new Intent(getActivity(), WarningActivity.class));
                break;
            case R.id.ll_set_faq:
                // The FAQ row reuses PrivacyActivity, chosen by PARAM_IDX 5.
                intent = new Intent(getActivity(), PrivacyActivity.class);
                intent.putExtra("PARAM_IDX", 5);
                startActivity(intent);
                break;
            case R.id.ll_set_block_list:
                // The block list and friend list share FriendListActivity, and the "type" extra
                // picks which list it shows.
                intent = new Intent(getActivity(), FriendListActivity.class);
                intent.putExtra("type", "block");
                startActivity(intent);
                break;
            case R.id.ll_set_group_chat:
                Toast.makeText(getActivity(), "고객센터로 문의해주세요.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_set_friend_list:
                intent = new Intent(getActivity(), FriendListActivity.class);
                intent.putExtra("type", "friend");
                startActivity(intent);
                break;
            case R.id.ll_set_usage_guide:
                startActivity(new Intent(getActivity(), UsageGuideActivity.class));
                break;
            case R.id.ll_pro_edit:
            // Both the edit row and the profile photo open LoginActivity in edit mode. Starting it
            // for result with 3000 is what makes onActivityResult refresh the header afterwards.
            case R.id.iv_profile:
                intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("PARAM_IS_EDIT", true);
                startActivityForResult(intent, 3000);
                break;
            // Asks first through a dialog whose message is formatted from the app name and 500;
            // only its positive button sends anything.
            case R.id.ll_set_share:
                // Share Reword Alarm
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alarm))
                        .setMessage(String.format(getResources().getString(R.string.format_share_reword), getResources().getString(R.string.app_name), 500))
                        .setPositiveButton(getResources().getString(R.string.share), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Sends plain text through ACTION_SEND with no fixed target, so
                                // the system picks the receiving app. The text embeds a store link
                                // built from this app's package name, with the user id passed
                                // through EncryptMgr.encrypt as the referrer parameter.
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.format_share_text), getResources().getString(R.string.app_name), "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&hl=ko&referrer=" + EncryptMgr.encrypt(MyApplication.GetUserID(getActivity()))));
                                shareIntent.setType("text/plain");
                                startActivity(shareIntent);
                            }

                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            // The cancel button needs no code, because AlertDialog dismisses
                            // itself after any button tap.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //cancel
                            }
                        }).create().show();
                break;
            case R.id.ll_out_money:
                // Only "f" reaches the cashback agreement, and other values see a toast. For "m"
                // the row is already hidden in onCreateView, so the toast is reached only by other
                // values.
                if (MyApplication.getUserSex().equals("f")) {
                    startActivity(new Intent(getActivity(), CashbackAgreeActivity.class));
                } else {
                    Toast.makeText(getActivity(), R.string.can_use_women, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shows the host's loading indicator, then sends the user id to the attendance call. The host
     * must be a MainActivity, because the casts here and in the callback assume it.
     */
    private void attendanceCheck() {
        ((MainActivity) getActivity()).showLoading();
        new HttpService(getActivity()).attendance(MyApplication.GetUserID(getActivity()),
                new CustomCallback() {
                    @Override
                    public void onResponseResult(final boolean isSuccess, final String res) {
                        // The reply can arrive after the fragment has left its activity; with no
                        // activity there is nothing to update, so the reply is dropped.
                        if (getActivity() == null) return;
                        //UI Thread 접근
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).closeLoading();
                                if (isSuccess) {
                                    try {
                                        JSONObject jObject = new JSONObject(res);
                                        // A "result" other than "success" is shown with the
                                        // already-attended message and leaves the balance
                                        // unchanged.
                                        if ("success".equals(jObject.getString("result"))) {
                                            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.check_attend), jObject.getString("point")), Toast.LENGTH_LONG).show();
                                            // The balance is stored as a string, so it is parsed,
                                            // summed and written back: a stored "1200" plus a
                                            // reply point of "50" becomes "1250", after which
                                            // MainActivity redraws its point display.
                                            MyApplication.setUserPoint("" + (Long.parseLong(MyApplication.getUserPoint()) + Long.parseLong(jObject.getString("point"))));
                                            ((MainActivity) getActivity()).updateMyPointUI();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.already_attend, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        // Malformed JSON or a missing key shows the parser's
                                        // message in a short toast.
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A false isSuccess means the request itself failed; the
                                    // loading indicator was already closed above in both cases.
                                    Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

}
