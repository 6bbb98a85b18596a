/*
 * Collects a free-text message for the help desk and submits it. onCreateView sets up the text
 * field, a tap-anywhere handler that hides the keyboard, the write and cancel buttons, and a
 * watcher that caps the field's line count. onClickWrite checks the text, shows the host
 * activity's loading indicator and sends the text with writeHelpDesk. The callback runs on the UI
 * thread, closes the indicator, and either dismisses on "success" or shows a message and keeps the
 * dialog open. The host must be a BaseActivity, because the loading calls cast to it.
 */
package com.valronix.day.app.dlg;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCenterDialog extends AppCompatDialogFragment {
    private EditText etTalk;
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Requested before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_service_center, container, false);
        // Taps on empty parts of the layout hide the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity());
            }
        });

        etTalk = view.findViewById(R.id.et_talk);
        // Starts empty every time the view is created; nothing typed earlier is restored.
        etTalk.setText("");

        view.findViewById(R.id.tv_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   onClickWrite();   }
        });

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   onClickCancel();   }
        });

        // 11줄 이상 입력되면 이전 내용으로 되돌림
        etTalk.addTextChangedListener(new TextWatcher()    {
            // Holds the text as it was just before the latest edit, so an edit that pushes the
            // field past the line cap can be undone.
            String previousString = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                previousString = s.toString();
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // getLineCount counts laid-out lines, so long lines that wrap count toward the cap
                // as well as explicit line breaks.
                if (etTalk.getLineCount() >= 11) {
                    etTalk.setText(previousString);
                    // Moves the cursor to the end of the restored text.
                    etTalk.setSelection(etTalk.length());
                }
            }
        });
        return view;
    }

    private void onClickWrite() {
        // 내용을 입력하지 않는 경우
        if (etTalk.length() == 0)	{
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }
        String content = etTalk.getText().toString().trim();
        // Newlines are dropped from what is sent, so "hi\nthere" goes out as "hithere". Text made
        // only of spaces and line breaks trims to empty and is rejected below.
        String contents = content.replaceAll("\n","");
        if(contents.length() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }
        // The 200-character cap applies after trimming and newline removal, so line breaks don't
        // count toward it.
        if(contents.length() > 200) {
            Toast.makeText(getContext(), "The maximum input character is 200.", Toast.LENGTH_SHORT).show();
            return;
        }
        ((BaseActivity)getActivity()).showLoading();
        String usrID = MyApplication.GetUserID(getActivity());
        (new HttpService(getActivity())).writeHelpDesk(usrID, "", contents, getString(R.string.app_name), new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String result) {
                // Drops the response if the fragment is no longer attached to an activity.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because the fragment can be detached
                        // before the Runnable runs.
                        if (!isAdded()) return;
                        ((BaseActivity)getActivity()).closeLoading();
                        // When the request itself fails, the indicator closes but no message is
                        // shown and the dialog stays open.
                        if (isSuccess)	{
                            JSONObject jo;
                            try {
                                jo = new JSONObject(result);
                                if("success".equals(jo.getString("result")))	{
                                    Toast.makeText(getActivity(), getString(R.string.received_comments), Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }	else	{
                                    // A result other than "success" keeps the dialog and its text,
                                    // so the user can try again.
                                    Toast.makeText(getActivity(), "Checking server.", Toast.LENGTH_SHORT).show();
                                }
                            }	catch (JSONException e)	{
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

    private void onClickCancel() {
        dismiss();
    }
}
