package com.tallevia.smartairshow;

import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.parse.ConfigCallback;
import com.parse.CountCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.tallevia.smartairshow.event.EventFragment;
import com.tallevia.smartairshow.info.InfoFragment;
import com.tallevia.smartairshow.map.MapFragment;
import com.tallevia.smartairshow.travel.TravelingFragment;
import com.tallevia.smartairshow.user.UserFragment;

/**
 * The main screen, opened after sign-up: the bottom bar's tabs put the schedule, news, venue map,
 * travel and user pages into the content container. It marks the news tab while the server holds more news
 * than the list last read, and downloads the app update the server config names.
 */
public class MainActivity extends AppCompatActivity implements InfoFragment.OnListFragmentInteractionListener {

    private DownloadFile downloadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomBar bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                showTab(tabId);
            }
        });
        // The starting tab is shown directly instead of waiting for a selection callback.
        showTab(bottomBar.getCurrentTabId());

        new ParseQuery<ParseObject>("info").whereEqualTo("show", true).countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // The news tab's count is the server's shown items minus the count stored under
                // info_read: 5 shown and 3 read mark it with 2. On an error, or when nothing is
                // new, the label stays as it is.
                int read = getSharedPreferences("airshow", 0).getInt("info_read", 0);
                if (e == null && count > read) {
                    ((TextView) findViewById(R.id.tab_info)).setText(getString(R.string.tab_info_unread, count - read));
                }
            }
        });

        // The receiver is registered here and unregistered in onDestroy, so its life matches this
        // activity's.
        downloadFile = new DownloadFile(this, new Handler());
        registerReceiver(downloadFile.receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                // Only a config that names an update URL starts a download.
                if (e == null && config.getString(DownloadFile.UPDATEAPP) != null) {
                    downloadFile.ApkDownloadURL = config.getString(DownloadFile.UPDATEAPP);
                    downloadFile.downloadAppFile();
                }
            }
        });
    }

    private void showTab(@IdRes int tabId) {
        Fragment fragment;
        switch (tabId) {
            case R.id.tab_info:
                fragment = new InfoFragment();
                break;
            case R.id.tab_map:
                fragment = new MapFragment();
                break;
            case R.id.tab_traveling:
                fragment = new TravelingFragment();
                break;
            case R.id.tab_user:
                fragment = new UserFragment();
                break;
            // Any other id, the schedule tab among them, shows the schedule.
            default:
                fragment = new EventFragment();
        }
        // Each selection builds a new fragment and replace drops the old one, so a tab keeps no
        // state when it is left.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, fragment).commit();
    }

    /**
     * Puts back the plain news label, without the unread count.
     */
    @Override
    public void onShowInfo() {
        ((TextView) findViewById(R.id.tab_info)).setText(R.string.tab_info);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flushes on every stop, not only when the activity is destroyed.
        GeneralUsage.DataFlush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadFile.receiver);
    }
}
