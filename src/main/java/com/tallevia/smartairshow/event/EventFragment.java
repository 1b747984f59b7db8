/*
 * Shows the air-show event schedule as a list filtered by six day tabs, and opens a detail screen
 * for events that carry detail content. setLayout first binds an adapter that reads events from
 * the Parse local datastore; once that load succeeds it selects a day tab and starts a second
 * adapter that queries the server, which replaces the first only if the same view is still shown.
 * Each tab click resets all six tabs, highlights the clicked one and tells the current adapter
 * which day to show. mView is the shared handle to the inflated layout; onDestroyView clears it,
 * and each method that touches the tabs checks it first.
 */
package com.tallevia.smartairshow.event;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.poi.POIActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EventFragment extends Fragment {

    /**
     * Adapter currently attached to the list; it starts as the local-datastore adapter and is
     * replaced by the online one, so tab clicks and item clicks act on whichever adapter is
     * current.
     */
    private EventViewAdapter mEventAdapter;
    /**
     * Root of the inflated layout; null before setLayout and after onDestroyView, which lets late
     * query callbacks and tab clicks detect that the view is gone.
     */
    private View mView;

    /**
     * One listener shared by all six day tabs; it works out the day from the clicked view's id,
     * and setDayProcedure also fires it through callOnClick.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mView != null) {
                // Resets every tab first so only the clicked one ends up highlighted.
                clearTextViewColor();
                ((TextView) v).setTextColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
                ((TextView) v).getPaint().setFakeBoldText(true);
                v.setBackgroundColor(Color.parseColor("#ddddee"));

                switch (v.getId()) {
                    // Default falls through to the first day, so an unmatched id behaves like a
                    // click on tvDay1.
                    default:
                    case R.id.tvDay1:
                        GeneralUsage.track("看第一天表演");
                        // The day is passed as a string because the adapter compares it with each
                        // event's string "day" field; setDay also redraws the list so rows of
                        // other days collapse.
                        mEventAdapter.setDay("1");
                        break;
                    case R.id.tvDay2:
                        GeneralUsage.track("看第二天表演");
                        mEventAdapter.setDay("2");
                        break;
                    case R.id.tvDay3:
                        GeneralUsage.track("看第三天表演");
                        mEventAdapter.setDay("3");
                        break;
                    case R.id.tvDay4:
                        GeneralUsage.track("看第四天表演");
                        mEventAdapter.setDay("4");
                        break;
                    case R.id.tvDay5:
                        GeneralUsage.track("看第五天表演");
                        mEventAdapter.setDay("5");
                        break;
                    case R.id.tvDay6:
                        GeneralUsage.track("看第六天表演");
                        mEventAdapter.setDay("6");
                        break;

                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes the pending query callbacks and setDayProcedure skip work
        // on the destroyed layout.
        mView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return setLayout(inflater.inflate(R.layout.fragment_event, container, false));
    }

    /**
     * Wires the tabs, binds the list and its click handling, and returns the same view it was
     * given so onCreateView can hand it back.
     */
    public View setLayout(View view) {
        mView = view;
        setDateOnClickListener();
        // Starts with no tab highlighted; a tab is chosen only after the local data has loaded.
        clearTextViewColor();

        // Kept final so the online callback can later compare it with the list found in the
        // current view.
        final ListView listView = (ListView) mView.findViewById(R.id.lvEvent);
        // Show the locally cached events first, then swap in the server data once it has loaded
        mEventAdapter = new EventViewAdapter(getActivity(), false);
        mEventAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(List objects, Exception e) {
                // A failed local load shows an error dialog and neither selects a tab nor starts
                // the server query.
                if (e != null) {
                    GeneralUsage.ShowErrorDialog(getContext(), getString(R.string.error_server_error));
                } else {
                    // Selecting a tab here sets the day on the local adapter, so its cached rows
                    // appear while the server query runs; for example on 3 November 2016 tvDay3 is
                    // clicked and setDay("3") is called.
                    setDayProcedure();
                    final EventViewAdapter onlineViewAdapter = new EventViewAdapter(getActivity(), true);
                    onlineViewAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener() {

                        @Override
                        public void onLoading() {

                        }

                        @Override
                        public void onLoaded(List objects, Exception e) {
                            // A failed server load leaves the local adapter in place without any
                            // dialog.
                            if (e == null) {
                                // Only into the list of the view it was loaded for: a view made
                                // again since then has its own load.
                                if (mView != null && mView.findViewById(R.id.lvEvent) == listView) {
                                    mEventAdapter = onlineViewAdapter;
                                    // Turning autoload off keeps setAdapter from making this
                                    // adapter query again, since it already holds the loaded
                                    // objects.
                                    mEventAdapter.setAutoload(false);
                                    listView.setAdapter(mEventAdapter);
                                    // Needed again because the new adapter has no day yet; with
                                    // day null, getItemView would hide every row.
                                    setDayProcedure();
                                }
                            }
                        }
                    });
                    onlineViewAdapter.loadObjects();
                }
            }
        });
        // The local adapter keeps autoload on, so attaching it here is what starts its query and,
        // in turn, the callback above.
        listView.setAdapter(mEventAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from mEventAdapter so clicks use the online data after the swap; position
                // counts the hidden rows of other days too.
                ParseObject mEvent = mEventAdapter.getItem(position);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("飞机名称", mEvent.getString("plane"));
                // Logs the tapped plane's name as a tracking event before deciding whether to open
                // details.
                GeneralUsage.track("点表演飞机", map);

                // Opens details only when the event has both a non-empty image URL and content, or
                // a non-empty url; EventViewAdapter shows its highlight marker by the same rule,
                // so only marked rows react.
                if ((mEvent.getString("img_url") != null && mEvent.getString("img_url").length() != 0
                        && mEvent.getString("content") != null && mEvent.getString("content").length() != 0)
                        || (mEvent.getString("url") != null && mEvent.getString("url").length() != 0)) {
                    // All four extras are put even when some are null or empty; an event with only
                    // a url sends null or empty image and content.
                    Intent intent = new Intent(getActivity(), POIActivity.class);
                    intent.putExtra("POI_TITLE", mEvent.getString("plane"));
                    intent.putExtra("POI_IMG_URL", mEvent.getString("img_url"));
                    intent.putExtra("POI_CONTENT", mEvent.getString("content"));
                    intent.putExtra("POI_URL", mEvent.getString("url"));
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    // Preselects the tab of the current show day during November 2016, otherwise the first day
    private void setDayProcedure() {
        // Read once so year, month and day all come from the same moment.
        Calendar cal = Calendar.getInstance();
        if (mView != null) {
            // Calendar.MONTH is zero-based, so it is compared with the NOVEMBER constant rather
            // than the number 11.
            if ((cal.get(Calendar.YEAR) == 2016) && (cal.get(Calendar.MONTH) == Calendar.NOVEMBER)) {
                switch (cal.get(Calendar.DAY_OF_MONTH)) {
                    // Default falls through to case 1, so 7 to 30 November also select the first
                    // day; for example 5 November clicks tvDay5 while 12 November clicks tvDay1.
                    default:
                    case 1:
                        mView.findViewById(R.id.tvDay1).callOnClick();
                        break;
                    case 2:
                        mView.findViewById(R.id.tvDay2).callOnClick();
                        break;
                    case 3:
                        mView.findViewById(R.id.tvDay3).callOnClick();
                        break;
                    case 4:
                        mView.findViewById(R.id.tvDay4).callOnClick();
                        break;
                    case 5:
                        mView.findViewById(R.id.tvDay5).callOnClick();
                        break;
                    case 6:
                        mView.findViewById(R.id.tvDay6).callOnClick();
                        break;
                }
            } else {
                mView.findViewById(R.id.tvDay1).callOnClick();
            }
        }
    }

    /**
     * Gives all six tabs the same listener, which tells them apart by view id.
     */
    private void setDateOnClickListener() {
        if (mView != null) {
            mView.findViewById(R.id.tvDay1).setOnClickListener(dayClickListener);
            mView.findViewById(R.id.tvDay2).setOnClickListener(dayClickListener);
            mView.findViewById(R.id.tvDay3).setOnClickListener(dayClickListener);
            mView.findViewById(R.id.tvDay4).setOnClickListener(dayClickListener);
            mView.findViewById(R.id.tvDay5).setOnClickListener(dayClickListener);
            mView.findViewById(R.id.tvDay6).setOnClickListener(dayClickListener);
        }
    }

    /**
     * Returns all six tabs to the unselected look of gray, non-bold text on white, the opposite of
     * what dayClickListener applies to the chosen tab.
     */
    private void clearTextViewColor() {
        if (mView != null) {
            ((TextView) mView.findViewById(R.id.tvDay1)).setTextColor(Color.GRAY);
            ((TextView) mView.findViewById(R.id.tvDay2)).setTextColor(Color.GRAY);
            ((TextView) mView.findViewById(R.id.tvDay3)).setTextColor(Color.GRAY);
            ((TextView) mView.findViewById(R.id.tvDay4)).setTextColor(Color.GRAY);
            ((TextView) mView.findViewById(R.id.tvDay5)).setTextColor(Color.GRAY);
            ((TextView) mView.findViewById(R.id.tvDay6)).setTextColor(Color.GRAY);
            ((TextView) mView.findViewById(R.id.tvDay1)).getPaint().setFakeBoldText(false);
            ((TextView) mView.findViewById(R.id.tvDay2)).getPaint().setFakeBoldText(false);
            ((TextView) mView.findViewById(R.id.tvDay3)).getPaint().setFakeBoldText(false);
            ((TextView) mView.findViewById(R.id.tvDay4)).getPaint().setFakeBoldText(false);
            ((TextView) mView.findViewById(R.id.tvDay5)).getPaint().setFakeBoldText(false);
            ((TextView) mView.findViewById(R.id.tvDay6)).getPaint().setFakeBoldText(false);
            ((TextView) mView.findViewById(R.id.tvDay1)).setBackgroundColor(Color.parseColor("#ffffff"));
            ((TextView) mView.findViewById(R.id.tvDay2)).setBackgroundColor(Color.parseColor("#ffffff"));
            ((TextView) mView.findViewById(R.id.tvDay3)).setBackgroundColor(Color.parseColor("#ffffff"));
            ((TextView) mView.findViewById(R.id.tvDay4)).setBackgroundColor(Color.parseColor("#ffffff"));
            ((TextView) mView.findViewById(R.id.tvDay5)).setBackgroundColor(Color.parseColor("#ffffff"));
            ((TextView) mView.findViewById(R.id.tvDay6)).setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }
}
