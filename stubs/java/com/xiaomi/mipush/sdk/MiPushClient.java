package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Xiaomi push client (not served on Maven Central; its push service cannot be
 * reached here). It keeps the registration and the subscribed topics in this process only.
 */
public class MiPushClient {
    private static final List<String> topics = new ArrayList<>();

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void subscribe(Context context, String topic, String category) {
        if (!topics.contains(topic)) {
            topics.add(topic);
        }
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(topics);
    }
}
