// A plain stand-in for Firebase Cloud Messaging's RemoteMessage, which can't be had here: it
// only carries the data map the host hands in.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return mData;
    }
}
