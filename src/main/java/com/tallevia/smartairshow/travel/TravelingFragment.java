/*
 * Shows transport information for one travel mode at a time, chosen from a BottomBar of tabs.
 * updateTravelObjects first loads the "traveling" objects pinned in the local datastore and shows
 * them. It then queries the server, shows the fresh list and replaces the pinned copy with it.
 * Both callbacks set travelObjects and redraw through showRelatedTravelContent. That method does
 * nothing once the view is gone and shows a no-internet message when no objects have arrived.
 * setLayout binds mView and tabBar, and each tab selection redraws the content.
 */
package com.tallevia.smartairshow.travel;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.R;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class TravelingFragment extends Fragment {

    /**
     * Null until the local query returns; after that it holds the local list, and after a
     * successful server query, the server list.
     */
    List<ParseObject> travelObjects;
    void updateTravelObjects() {

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("traveling");
        // The local query goes first so content can appear without network; the server query
        // starts only if the local query succeeds.
        query.fromLocalDatastore();

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // まずローカルのデータを表示する
                    travelObjects = objects;
                    // Guards against the callback arriving before setLayout assigns tabBar.
                    if(tabBar!=null)
                        showRelatedTravelContent(tabBar.getCurrentTabId());
                    // Fetch latest data from server.
                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("traveling");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null) {
                                travelObjects = objects;
                                if(tabBar!=null)
                                    showRelatedTravelContent(tabBar.getCurrentTabId());
                                // Clear local data.
                                ParseObject.unpinAllInBackground("traveling",
                                        new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                // New pins are saved only after the old ones are
                                                // removed, so the local store holds just the latest
                                                // server list.
                                                if (e == null) {
                                                    // Save a new copy of data.
                                                    ParseObject.pinAllInBackground("traveling", travelObjects);
                                                }
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        });

    }

    // Viewをクリアに
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting mView to null makes late query callbacks skip drawing into a destroyed view.
        mView = null;
    }

    View mView;
    private BottomBar tabBar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 最新交通情報を持ってくる
        updateTravelObjects();
        // The query starts before the view exists; its result is drawn only once mView and tabBar
        // are set.
        return setLayout(inflater.inflate(R.layout.fragment_traveling, container, false));
    }


    //データがないときのInternet切断言葉を出す
    private void showNoInternet()
    {
        ((TextView)mView.findViewById(R.id.tvTravelingTitle)).setText(R.string.error_traveling_no_internet);
        mView.findViewById(R.id.tvTravelingHighlight).setVisibility(View.GONE);
        mView.findViewById(R.id.tvTravelingContent).setVisibility(View.GONE);
    }

    private void showRelatedTravelContent(@IdRes int tabId) {
        String searchFor;
        if(mView==null) return;
        if(travelObjects==null) {  // 内部ストレージから取得しなかったらInternet Error
            showNoInternet();
            return;
        }

        // Any tab id other than the four listed, including the bus tab, searches for "bus" and
        // sends no tracking event.
        switch (tabId){
            case R.id.tab_car:
                searchFor = "car";
                GeneralUsage.track("看开车交通");
                break;
            case R.id.tab_train:
                searchFor = "train";
                GeneralUsage.track("看动车交通");
                break;
            case R.id.tab_flight:
                searchFor = "flight";
                GeneralUsage.track("看飞机交通");
                break;
            case R.id.tab_boat:
                searchFor = "boat";
                GeneralUsage.track("看船舶交通");
                break;
            default:
                searchFor = "bus";
        }

        String title=null, highlight=null, url=null, content = "";

        // Takes the first object whose type matches; e.g. on the train tab the first "train"
        // object is shown and later ones are ignored.
        for(ParseObject o: travelObjects) {
            if(!o.getString("type").equals(searchFor)) continue;
            url = o.getString("url");
            title = o.getString("title");
            highlight = o.getString("highlight");
            content = o.getString("content");
            break;
        }
        // When no object matches, the no-internet message is shown as well.
        if(title==null) {
            showNoInternet();
            return;
        }
        ((TextView)mView.findViewById(R.id.tvTravelingTitle)).setText(title);

        // An empty or missing url hides the WebView; otherwise the page loads with JavaScript and
        // pinch zoom on but no on-screen zoom buttons.
        if(url==null||url.length()==0) {
            ((WebView)mView.findViewById(R.id.webView)).setVisibility(View.GONE);
        }
        else {  //WebView
            ((WebView)mView.findViewById(R.id.webView)).loadUrl(url);
            WebSettings settings = ((WebView)mView.findViewById(R.id.webView)).getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            ((WebView)mView.findViewById(R.id.webView)).setVisibility(View.VISIBLE);
        }
        // Each field is made visible again here because an earlier showNoInternet may have hidden
        // it.
        if(highlight==null||highlight.length()==0) {
            mView.findViewById(R.id.tvTravelingHighlight).setVisibility(View.GONE);
        }
        else {
            mView.findViewById(R.id.tvTravelingHighlight).setVisibility(View.VISIBLE);
            ((TextView)mView.findViewById(R.id.tvTravelingHighlight)).setText(highlight);
        }
        mView.findViewById(R.id.tvTravelingContent).setVisibility(View.VISIBLE);
        ((TextView)mView.findViewById(R.id.tvTravelingContent)).setText(content);
    }

    private View setLayout(View view) {
        mView = view;
        // Handle traveling tabs,初期化
        tabBar = (BottomBar) view.findViewById(R.id.rightBar);
        tabBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                showRelatedTravelContent(tabId);
            }
        });

        return view;
    }

    public TravelingFragment() {
        // Required empty public constructor
    }
}
