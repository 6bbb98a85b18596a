/*
 * Shows a full-screen list of choices built from the caller-set items array and reports which one
 * was tapped. The caller fills items, target and selectKey and may register a listener before the
 * fragment is shown. onCreateView inflates the layout, keeps the inflater and hands off to
 * setListData, which adds one row per item. A tap passes target plus the item's key and value to
 * the listener, if one is set, and then dismisses the dialog.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.day.cam.R;

public class SelectListDialog extends AppCompatDialogFragment {
    /**
     * Each entry must contain the "#t" separator, because setListData reads the part after it; an
     * entry without one fails there.
     */
    public String[]         items;
    /**
     * Passed back unchanged in every onSelected call, so one listener can tell several lists
     * apart.
     */
    public String           target;
    /**
     * Compared with each item's display value, not its key, to decide which row shows the checked
     * box; null leaves every box unchecked.
     */
    public String           selectKey;
    private LayoutInflater  inflater = null;

    TextView                tv_Title;
    LinearLayout            ll_ItemList;

    public interface SelectListDialogListener {
        void onSelected(String target, String key, String value);
    }
    private SelectListDialogListener listener;
    /**
     * Set callback listener
     */
    public void setOnSelectListener(SelectListDialogListener listener) {
        this.listener = listener;
    }
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window features once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        // The window size is set after the content so the dialog fills the screen instead of
        // wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_selectlist, container, false);

        tv_Title = view.findViewById(R.id.tv_Title);
        ll_ItemList = view.findViewById(R.id.ll_ItemList);

        // Kept for setListData, which inflates the rows outside this callback.
        this.inflater = inflater;
        // The public fields are not saved, so a list the system recreates (e.g. after a rotation)
        // comes back without its items and closes.
        if ( items == null ) {
            dismiss();
            return view;
        }
        setListData();

        return view;
    }

    private void setListData() {
        int i;
        // Clearing first means a repeat call rebuilds the list instead of appending duplicate
        // rows.
        ll_ItemList.removeAllViews();
        for ( i=0; i<items.length; i++ ) {
            View view = inflater.inflate(R.layout.item_selectlist, null);
            LinearLayout ll_item = view.findViewById(R.id.ll_item);
            TextView tv_item_name = view.findViewById(R.id.tv_item_name);
            ImageView iv_check = view.findViewById(R.id.iv_check);

            // each item is "key#tvalue"
            String[] parts = this.items[i].split("#t");
            // For the entry "a#tApple", split gives ["a","Apple"], so the key is "a" and the
            // displayed value is "Apple".
            final String key = parts[0];
            final String value = parts[1];
            tv_item_name.setText(value);

            if ( selectKey != null && selectKey.equals(value) ) {
                iv_check.setImageResource(R.mipmap.ic_checkbox_on);
            } else {
                iv_check.setImageResource(R.mipmap.ic_checkbox_off);
            }

            // key and value are final locals, so each row's listener captures its own pair.
            ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( listener != null ) {
                        listener.onSelected(target, key, value);
                    }
                    // The dialog dismisses even when no listener is set, so a tap always closes
                    // the list.
                    dismiss();
                }
            });

            ll_ItemList.addView(view);
        }
    }
}
