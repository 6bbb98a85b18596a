/*
 * A drop-down menu, anchored below a view of the given activity, with three rows: friend, block
 * and report. Tapping a row closes the menu and passes the matching MENUITEM to the listener, if
 * one is set.
 */
package com.valronix.day.app.dlg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.valronix.day.cam.R;

public class ProfilePopupMenu extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private View popView;
    private OnItemClickListener onItemClickListener;

    public ProfilePopupMenu(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent, so its size comes only from the WRAP_CONTENT
        // values below.
        popView = inflater.inflate(R.layout.popup_menu, null);
        setContentView(popView);

        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // Focusable and outside-touchable with a background set, so a tap outside dismisses the
        // popup. The background is fully transparent.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popView.findViewById(R.id.rly_block).setOnClickListener(this);
        popView.findViewById(R.id.rly_report).setOnClickListener(this);
        popView.findViewById(R.id.rly_friend).setOnClickListener(this);
    }

    public void showLocation(int viewId) {
        // The y offset of -8dp pulls the menu up over the anchor's bottom edge. viewId must belong
        // to the activity's current layout.
        showAsDropDown(activity.findViewById(viewId), dip2px(activity, 0f), dip2px(activity, -8f));
    }

    @Override
    public void onClick(View view) {
        // The popup closes before the listener runs. Only the three rows register this handler, so
        // item is always set.
        dismiss();
        MENUITEM item = null;
        switch (view.getId()) {
            case R.id.rly_block:
                item = MENUITEM.block;
                break;
            case R.id.rly_report:
                item = MENUITEM.report;
                break;
            case R.id.rly_friend:
                item = MENUITEM.friend;
                break;
        }
        // The listener is optional; without one, a tap just closes the menu.
        if (onItemClickListener != null) onItemClickListener.onClick(item);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values. Negative values are truncated toward zero: -8dp at
        // density 2.0 gives -15.5, which becomes -15.
        return (int) (dpValue * scale + 0.5f);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(MENUITEM item);
    }

    public enum MENUITEM {
        friend, block, report
    }
}
