/*
 * Shared base for the app's screens. Every subclass that calls super.onCreate gets a secure window
 * outside debug mode, one reusable spinner dialog driven by showLoading and closeLoading, and a
 * helper that checks a set of runtime permissions. The cashback screens call showLoading before a
 * network request and closeLoading from its UI-thread callback.
 */
package com.valronix.day.app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.valronix.day.cam.Common;
import com.valronix.day.cam.IntroActivity;
import com.valronix.day.cam.R;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog loadingDlg = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; debug
        // builds skip it.
        if (!Common.DEBUG_MODE)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showLoading() {
        // The dialog is built once and then reused. Only closeLoading clears it, so a later call
        // builds a fresh one.
        if(loadingDlg==null) {
            // This is an exact class match, so a subclass of IntroActivity gets the default theme.
            if (this.getClass().equals(IntroActivity.class)) {
                loadingDlg = new ProgressDialog(this, R.style.LoadingDialogThemeBottom);
            } else {
                loadingDlg = new ProgressDialog(this, R.style.LoadingDialogTheme);
            }
            loadingDlg.setTitle(null);
            loadingDlg.setIndeterminate(true);
            loadingDlg.setCancelable(false);


            ProgressBar progressBar = new ProgressBar(this);
            // mutate() gives this drawable its own state, so the accent tint does not spread to
            // other spinners that share it.
            Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
            progressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            loadingDlg.setIndeterminateDrawable(progressDrawable);
            loadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        loadingDlg.show();
    }

    public void closeLoading() {
        // A dialog that exists but is not showing is kept, and the next showLoading shows it
        // again.
        if (loadingDlg != null && loadingDlg.isShowing()) {
            loadingDlg.dismiss();
            loadingDlg = null;
        }
    }

    /**
     * Returns true only when every permission is granted, stopping at the first denied one; an
     * empty array returns true. From API 23 it asks the context directly, and below that it uses
     * the support PermissionChecker.
     */
    public boolean checkPermission(Context context, String[] permissionArray){
        boolean result = true;

        for(int i=0; i< permissionArray.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = context.checkSelfPermission(permissionArray[i]) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                result = PermissionChecker.checkSelfPermission(context, permissionArray[i]) ==
                        PackageManager.PERMISSION_GRANTED;
            }

            if (!result)
                break;
        }

        return result;
    }
}
