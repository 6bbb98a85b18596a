// A plain stand-in for Firebase Cloud Messaging's FirebaseMessaging, which can't be had here: it
// only remembers which topics this process is subscribed to.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> mTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
    }

    /** The topics currently subscribed to (for tests). */
    public Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(mTopics));
    }
}
