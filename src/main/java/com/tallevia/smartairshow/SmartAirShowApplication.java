package com.tallevia.smartairshow;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.parse.Parse;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Starts the app's services: Parse (with the local datastore) on the server the settings name,
 * Fresco, GeneralUsage's context and the push client.
 */
public class SmartAirShowApplication extends Application {
    private static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any screen, so the Parse queries and config calls in the
        // activities find Parse set up.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        Fresco.initialize(this);
        GeneralUsage.setContext(this);
        MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
    }
}
