/*
 * Shows a full-screen card for another user, built from the public peer_* fields that the caller
 * fills in before showing it. onCreateView fills in name, age, gender styling and photo from those
 * fields, then calls getInfo, which fetches rating, like count, favourite status and level over
 * HttpService and writes them to the views on the UI thread. The favourite row sends a like or a
 * delete depending on isFavourite and adjusts the shown count locally. The photo opens
 * ProfileActivity, and the call rows hand off to MainActivity. Each request shows the host's
 * loading overlay, so the host must be a BaseActivity.
 */
package com.valronix.day.app.dlg;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.ProfileActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupProfileDialog extends AppCompatDialogFragment {

    /**
     * Caller-supplied peer details, read directly by the views and listeners below; peer_id must
     * be non-empty or the card dismisses itself as soon as its view is created.
     */
    public String peer_id = "";
    public String peer_profile_img_url = "";
    public String peer_nickname = "";
    public String peer_sex = "";
    public String peer_age = "";
    public String peer_index = "";
    public String peer_confirm = "";
    public String peer_distance = "";
    public String peer_content = "";
    public String peer_location = "";

    /**
     * tvLikeCount is bound further down than the listeners that read it, which is fine because
     * those listeners only run after onCreateView has returned.
     */
    TextView tvFavourite, tvLikeCount, tvVideoPoint, tvVideoScore;
    ImageView ivFavourite, ivBadge;
    /**
     * Mirrors the server's ulike_status. It starts false until getInfo answers, and it decides
     * whether a tap on the favourite row likes or unlikes.
     */
    boolean isFavourite;

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty container is only a placeholder; DialogFragment later sets the view returned
        // by onCreateView as the dialog content.
        RelativeLayout container = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // requestWindowFeature must run before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        // The window size is set after the content so that the white card fills the whole screen.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    public
    @Nullable
    @Override
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_popup_profile, container, false);
        // The public fields are not saved, so a card the system recreates (e.g. after a rotation)
        // comes back without its peer and closes.
        if ("".equals(peer_id)) {
            dismiss();
            return root;
        }

        root.findViewById(R.id.fl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancel();
            }
        });

        tvFavourite = root.findViewById(R.id.tv_favourite);
        ivFavourite = root.findViewById(R.id.iv_favourite);
        root.findViewById(R.id.ll_favourite_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the user's own card a tap only shows a toast and sends no request.
                if (peer_id.equals(MyApplication.GetUserID(getActivity()))) {
                    Toast.makeText(getActivity(), "본인은 찜 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A peer whose sex string equals the user's also gets a toast and no request.
                if (MyApplication.getUserSex().equals(peer_sex)) {
                    Toast.makeText(getActivity(), "동성끼리 찜 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // isFavourite picks the call: setUserLike when the peer is not yet a favourite,
                // deleteJjim when it is.
                if (!isFavourite) {
                    ((BaseActivity) getActivity()).showLoading();
                    new HttpService(getActivity()).setUserLike(MyApplication.GetUserID(getActivity()), peer_id, new CustomCallback() {
                        @Override
                        public void onResponseResult(final boolean isSuccess, final String res) {
                            // The reply may arrive after the fragment is gone. The null check
                            // covers a detached fragment before posting, and isAdded covers a
                            // detach between posting and running.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    ((BaseActivity) getActivity()).closeLoading();
                                    if (isSuccess) {
                                        try {
                                            JSONObject jo = new JSONObject(res);
                                            // Only a "success" result bumps the shown count (12
                                            // becomes 13), but any reply that parses turns the
                                            // heart on.
                                            if ("success".equals(jo.getString("result"))) {
                                                tvLikeCount.setText((Integer.parseInt(tvLikeCount.getText().toString()) + 1) + "");
                                            }
                                            isFavourite = true;
                                            updateFavouriteArea();
                                        } catch (JSONException e) {
                                            // A reply without a "result" key throws here, shows
                                            // the message and leaves isFavourite unchanged.
                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ((BaseActivity) getActivity()).showLoading();
                    new HttpService(getActivity()).deleteJjim(MyApplication.GetUserID(getActivity()), peer_id, new CustomCallback() {
                        @Override
                        public void onResponseResult(final boolean isSuccess, final String res) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    ((BaseActivity) getActivity()).closeLoading();
                                    if (isSuccess) {
                                        try {
                                            JSONObject jo = new JSONObject(res);
                                            if ("success".equals(jo.getString("result"))) {
                                                // The count is clamped so it never goes below zero:
                                                // a shown "0" stays "0".
                                                int count = Integer.parseInt(tvLikeCount.getText().toString()) - 1;
                                                if (count < 0) count = 0;
                                                tvLikeCount.setText(count + "");
                                            }
                                            isFavourite = false;
                                            updateFavouriteArea();
                                        } catch (JSONException e) {
                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // The favourite controls are hidden on the user's own card; the click handler above still
        // guards the same case.
        if (peer_id.equals(MyApplication.GetUserID(getActivity()))) {
            tvFavourite.setVisibility(View.INVISIBLE);
            ivFavourite.setVisibility(View.INVISIBLE);
        } else {
            tvFavourite.setVisibility(View.VISIBLE);
            ivFavourite.setVisibility(View.VISIBLE);
        }

        // The heart is drawn off until getInfo reports the real status.
        isFavourite = false;
        updateFavouriteArea();


        ((TextView) root.findViewById(R.id.tv_nickname)).setText(peer_nickname);
        ((TextView) root.findViewById(R.id.tv_age)).setText(peer_age);
        // Any value other than "f", including an empty one, gets the male icon and colour.
        if (peer_sex.equals("f")) {
            ((ImageView) root.findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_w);
            ((TextView) root.findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_women));
        } else {
            ((ImageView) root.findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_m);
            ((TextView) root.findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_man));
        }

        ImageView iv_profile = root.findViewById(R.id.iv_profile);
        // An empty URL shows the default icon. A confirm value of "0" shows the review icon
        // without loading anything. Any other value makes Picasso load and crop the photo, with
        // the default icon as placeholder.
        if (TextUtils.isEmpty(peer_profile_img_url)) {
            iv_profile.setImageResource(R.mipmap.ic_profile_default);
        } else {
            if (peer_confirm.equals("0")) {
                iv_profile.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get().load(Uri.parse(peer_profile_img_url)).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(iv_profile);
            }
        }

        iv_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same-sex peers cannot be opened, but the user's own card always can, even though
                // the sexes match.
                if (MyApplication.getUserSex().equals(peer_sex) && !MyApplication.GetUserID(getActivity()).equals(peer_id)) {
                    Toast.makeText(getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("peer_id", peer_id);
                intent.putExtra("profile_img_url", peer_profile_img_url);
                intent.putExtra("nickname", peer_nickname);
                intent.putExtra("sex", peer_sex);
                intent.putExtra("age", peer_age);
                // The like count is read from the view, so it carries the latest value from
                // getInfo or from a toggle.
                intent.putExtra("ulike", tvLikeCount.getText().toString());
                intent.putExtra("index", peer_index);
                intent.putExtra("confirm", peer_confirm);
                intent.putExtra("distance", peer_distance);
                intent.putExtra("content", peer_content);
                intent.putExtra("location", peer_location);
                startActivity(intent);

                // The profile activity is started first, and then the card closes.
                closeDialog();
            }
        });


        tvLikeCount = root.findViewById(R.id.tv_score);

        tvVideoPoint = root.findViewById(R.id.tv_video_call_point);
        tvVideoScore = root.findViewById(R.id.tv_video_call_score);
        root.findViewById(R.id.ll_video_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card closes before MainActivity's request starts; the current like count
                // text is passed along.
                closeDialog();
                MainActivity.getInstance().requestVideoChat(peer_id, peer_profile_img_url, peer_nickname, peer_age, peer_sex, tvLikeCount.getText().toString(), peer_confirm, getActivity());
            }
        });
        root.findViewById(R.id.ll_audio_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
                MainActivity.getInstance().requestAudioChat(peer_id, peer_profile_img_url, peer_nickname, peer_age, peer_sex, tvLikeCount.getText().toString(), peer_confirm, getActivity());
            }
        });

        // The badge stays hidden until getInfo reports a VIP level.
        ivBadge = root.findViewById(R.id.iv_badge);
        ivBadge.setVisibility(View.GONE);

        // getInfo runs last so that every view it writes is already bound.
        getInfo();

        return root;
    }

    /**
     * Close path for the close button, the photo and the call rows; it clears Common.call_id
     * before dismissing.
     */
    private void closeDialog() {
        Common.call_id = "";
        dismiss();
    }

    private void onClickCancel() {
        closeDialog();
    }

    /**
     * Redraws the heart from isFavourite: the women colour with the on icon, or the text colour
     * with the off icon. It is called after each change of the flag.
     */
    private void updateFavouriteArea() {
        if (isFavourite) {
            tvFavourite.setTextColor(getResources().getColor(R.color.color_women));
            ivFavourite.setImageDrawable(getResources().getDrawable(R.mipmap.ic_user_favo_on));
        } else {
            tvFavourite.setTextColor(getResources().getColor(R.color.color_text));
            ivFavourite.setImageDrawable(getResources().getDrawable(R.mipmap.ic_user_favo_off));
        }
    }

    /**
     * Reads the fields avg, ulike_count, ulike_status and level from the review-score reply. A
     * failed request leaves the placeholders and shows a connection toast.
     */
    private void getInfo() {
        ((BaseActivity) getActivity()).showLoading();
        new HttpService(getActivity()).getReviewScore(peer_id, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        ((BaseActivity) getActivity()).closeLoading();
                        if (isSuccess) {
                            try {
                                JSONObject jo = new JSONObject(res);
                                tvVideoPoint.setText(jo.getString("avg"));
                                tvLikeCount.setText(jo.getString("ulike_count"));
                                // "0" means not a favourite; any other value, for example "1",
                                // counts as a favourite.
                                isFavourite = !(jo.getString("ulike_status").equals("0"));
                                int level = Integer.parseInt(jo.getString("level"));
                                // Level 10 shows the vvip badge with "999+", and level 5 the vip
                                // badge with "555+". Any other level, for example 7, hides the
                                // badge and shows "99+".
                                if (level == 10) {
                                    ivBadge.setVisibility(View.VISIBLE);
                                    ivBadge.setImageResource(R.mipmap.ic_badge_vvip02);
                                    tvVideoScore.setText("999+");
                                }else if(level == 5){
                                    ivBadge.setVisibility(View.VISIBLE);
                                    ivBadge.setImageResource(R.mipmap.ic_badge_vip02);
                                    tvVideoScore.setText("555+");
                                } else {
                                    ivBadge.setVisibility(View.GONE);
                                    tvVideoScore.setText("99+");
                                }
                                updateFavouriteArea();
                            } catch (JSONException e) {
                                // A missing key aborts the rest of the update, so views after the
                                // failing field keep their old values.
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
