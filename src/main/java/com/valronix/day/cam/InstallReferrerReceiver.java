/*
 * Turns the install referrer extra into a partner ID and reports it through
 * HttpService.installReferrerLog. The ID is saved with MyApplication.setPeerID only when the
 * server's reply parses and its result is "success". The referrer is kept raw when it is one of
 * three fixed tags, or when decrypting it fails or yields none of three accepted prefixes.
 */
package com.valronix.day.cam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private String mPartnerID = "";

    @Override
    public void onReceive(final Context context, Intent intent)
    {

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
        {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            String ref = extras.getString("referrer");
            if (ref == null) {
                return;
            }

            if (ref.equals("kktlink") || ref.equals("gads") || ref.equals("avgbn")) {
                mPartnerID = ref;
            }else {
                if( !TextUtils.isEmpty(mPartnerID) && mPartnerID.contains("cb_param1") ){
                    mPartnerID = ref;
                }else{
                    try {
                        // If EncryptMgr.decrypt throws, the result is treated like a null result,
                        // so the check below falls back to the raw referrer.
                        mPartnerID = EncryptMgr.decrypt(ref);
                    } catch (Exception e) {
                        mPartnerID = null;
                    }

                    // Decrypted text is kept only if it starts with berrycam, newevecam or evecam.
                    // Text decrypting to any other prefix is reported as the raw referrer instead.
                    if(mPartnerID == null || (!mPartnerID.startsWith("berrycam") &&
                            !mPartnerID.startsWith("newevecam") &&
                            !mPartnerID.startsWith("evecam"))){
                        mPartnerID = ref;
                    }
                }
            }

            if(!TextUtils.isEmpty(mPartnerID)) {
                new HttpService(context).installReferrerLog(mPartnerID, new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String res) {
                        try {
                            if (isSuccess) {
                                JSONObject json = new JSONObject(res);
                                // A reply that is not JSON or lacks result throws into the empty
                                // catch, and the peer ID is left unchanged.
                                if ("success".equals(json.getString("result"))) {
                                    // mPartnerID is read when the callback runs, not when the
                                    // request was sent.
                                    MyApplication.setPeerID(mPartnerID);
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }
                });
            }
        }
    }
}
