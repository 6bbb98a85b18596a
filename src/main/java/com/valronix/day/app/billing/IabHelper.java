/*
 * Binds the store's billing service, asks whether in-app billing version 3 is supported for this
 * package, and hands the outcome to a listener. Every outcome, including a failed binding or a
 * failing remote call, goes through report. report posts to the main looper and drops the callback
 * once dispose has run. dispose unbinds only a binding that bindService accepted.
 */
package com.valronix.day.app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Checks that in-app billing is available. It binds the store's billing service, asks
 * isBillingSupported(3, package, "inapp") and reports the result on the main thread. Purchases
 * themselves go through the caller's own binding.
 */
public class IabHelper {
    /**
     * Response codes passed into IabResult. 0 is the only value isSuccess accepts, and -1001 marks
     * a failing remote call rather than an answer from the store.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    private Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    private boolean mBound = false;
    private boolean mDisposed = false;
    private ServiceConnection mServiceConn;

    /** The key is not used: this helper verifies no signatures, so "" is fine. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // With the application context, the binding does not depend on the activity that created
        // the helper.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final String packageName = mContext.getPackageName();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and nothing is reported for
                // it.
                if (mDisposed)
                    return;
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
                if (billing == null) {
                    report(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                int response;
                try {
                    // Version 3 and type "inapp" are fixed. Any non-zero answer is reported as an
                    // error carrying that code.
                    response = billing.isBillingSupported(3, packageName, "inapp");
                } catch (Exception e) {
                    report(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                report(listener, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            // A throwing bindService, such as one raising SecurityException, is treated like a
            // false return. mBound records whether dispose must unbind later.
            mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            mBound = false;
        }
        // When binding fails, onServiceConnected never runs, so this is the only report on that
        // path.
        if (!mBound)
            report(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
    }

    /** Unbinds if bound. Safe at any time, also before setup finished or twice. */
    public void dispose() {
        mDisposed = true;
        if (mBound)
            mContext.unbindService(mServiceConn);
        mBound = false;
        mServiceConn = null;
    }

    private void report(final OnIabSetupFinishedListener listener, final IabResult result) {
        if (mDebugLog)
            Log.d(mDebugTag, "In-app billing setup: " + result.getMessage());
        // Posting delivers the listener call on the main thread whichever thread called report.
        // The disposed check runs at delivery time, so a dispose between post and run suppresses
        // the callback.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed)
                    listener.onIabSetupFinished(result);
            }
        });
    }
}
