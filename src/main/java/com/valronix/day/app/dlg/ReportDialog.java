/*
 * A report dialog where the user picks one of four reasons and types a description. The chosen
 * reason text and the description go into the shared fields Common.vc_review_star and
 * Common.vc_review_content. The listener's onReport then receives the dialog itself, and the
 * dialog stays open so the listener decides when to dismiss it. Cancel calls onCancel and
 * dismisses. The close button and back dismiss without calling the listener.
 */
package com.valronix.day.app.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valronix.day.app.common.Utils;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.R;

public class ReportDialog extends Dialog implements View.OnClickListener {
    /**
     * Index i holds the button for radio row i+1 and lines up with reasons[i].
     */
    private Button[] bnRadio = new Button[4];

    /**
     * Field initializers run after the Dialog constructor has returned, so getContext() is already
     * usable here.
     */
    private String reasons[] = {getContext().getResources().getString(R.string.str_report_radio1),
            getContext().getResources().getString(R.string.str_report_radio2),
            getContext().getResources().getString(R.string.str_report_radio3),
            getContext().getResources().getString(R.string.str_report_radio4)};

    private EditText etReport;
    private ReportDialogListener m_listener;

    public ReportDialog(Context context, ReportDialogListener _listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The keyboard opens with the dialog, and the window resizes so the text field stays
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(R.layout.dialog_report);

        m_listener = _listener;

        // init must follow setContentView, because it looks up views in that layout.
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void init() {
        // A tap on the background only hides the keyboard.
        findViewById(R.id.rl_content_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(getOwnerActivity());
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_report).setOnClickListener(this);
        findViewById(R.id.fl_close).setOnClickListener(this);

        findViewById(R.id.lly_radio1).setOnClickListener(this);
        findViewById(R.id.lly_radio2).setOnClickListener(this);
        findViewById(R.id.lly_radio3).setOnClickListener(this);
        findViewById(R.id.lly_radio4).setOnClickListener(this);

        bnRadio[0] = findViewById(R.id.btn_report_radio1);
        bnRadio[1] = findViewById(R.id.btn_report_radio2);
        bnRadio[2] = findViewById(R.id.btn_report_radio3);
        bnRadio[3] = findViewById(R.id.btn_report_radio4);

        etReport = findViewById(R.id.ID_ET_REPORT);

        // Reason 1 is preselected, so Common.vc_review_star is set even if the user never taps a
        // row.
        ChangeRadioStatus(1);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                m_listener.onCancel();
                dismiss();
                break;

            case R.id.btn_report:
                String content = etReport.getText().toString();

                // Only an empty description is rejected with a toast; whitespace such as " "
                // passes.
                if (content == null || content.length() < 1) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.report_dialog_msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                Common.vc_review_content = content;
                // The dialog is not dismissed here; onReport gets it so the listener can close it.
                m_listener.onReport(this);
                break;

            case R.id.fl_close:
                dismiss();
                break;

            case R.id.lly_radio1:
                ChangeRadioStatus(1);
                break;

            case R.id.lly_radio2:
                ChangeRadioStatus(2);
                break;

            case R.id.lly_radio3:
                ChangeRadioStatus(3);
                break;

            case R.id.lly_radio4:
                ChangeRadioStatus(4);
                break;

            default:
                break;
        }
    }

    /**
     * The id is 1-based. For example, 3 selects bnRadio[2], stores reasons[2] in
     * Common.vc_review_star and deselects the other three.
     */
    private void ChangeRadioStatus(int id) {
        for (int i = 0; i < 4; i++) {
            if (id - 1 == i) {
                bnRadio[i].setSelected(true);
                Common.vc_review_star = reasons[i];
            } else {
                bnRadio[i].setSelected(false);
            }
        }
    }

    /**
     * onReport is called only with a non-empty description; onCancel is called only from the
     * cancel button.
     */
    public interface ReportDialogListener {
        void onReport(ReportDialog dlg);
        void onCancel();
    }
}
