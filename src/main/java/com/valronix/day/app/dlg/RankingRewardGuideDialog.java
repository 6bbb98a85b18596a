/*
 * A full-screen guide that lists the reward points for the top three weekly and daily ranks. The
 * values come from MyApplication as colon-separated strings. Each part is parsed as a long, passed
 * through Utils.convertCommaString and suffixed with "P". The close button and the OK button both
 * just dismiss.
 */
package com.valronix.day.app.dlg;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.day.app.common.Utils;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

public class RankingRewardGuideDialog extends AppCompatDialogFragment {
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty container is a placeholder; the view from onCreateView becomes the dialog
        // content.
        RelativeLayout container = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The no-title feature must be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        return dialog;
    }
    
    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_ranking_reward_guide, container, false);
        
        // The stored string needs at least three numeric parts, for example "3000:2000:1000".
        // Fewer parts throw ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException, both during view creation. Only the first three parts are used.
        String arr[] = MyApplication.getRankWeekPoint().split(":");
        ((TextView) root.findViewById(R.id.tv_week_rank_point1)).setText(Utils.convertCommaString(Long.parseLong(arr[0])) + "P");
        ((TextView) root.findViewById(R.id.tv_week_rank_point2)).setText(Utils.convertCommaString(Long.parseLong(arr[1])) + "P");
        ((TextView) root.findViewById(R.id.tv_week_rank_point3)).setText(Utils.convertCommaString(Long.parseLong(arr[2])) + "P");

        // arr is reused for the daily values, which follow the same three-part rule.
        arr = MyApplication.getRankDailyPoint().split(":");
        ((TextView) root.findViewById(R.id.tv_day_rank_point1)).setText(Utils.convertCommaString(Long.parseLong(arr[0])) + "P");
        ((TextView) root.findViewById(R.id.tv_day_rank_point2)).setText(Utils.convertCommaString(Long.parseLong(arr[1])) + "P");
        ((TextView) root.findViewById(R.id.tv_day_rank_point3)).setText(Utils.convertCommaString(Long.parseLong(arr[2])) + "P");
        
        // Both buttons route through onClickCancel, so they close the dialog the same way.
        root.findViewById(R.id.fl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancel();
            }
        });
        
        root.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancel();
            }
        });
        
        return root;
    }
    
    private void onClickCancel() {
        dismiss();
    }
}
