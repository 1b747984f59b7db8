/*
 * Loads the "event" Parse class from either the local datastore or the server, ordered by day
 * descending then num ascending, with up to 1000 objects in one page. Every loaded event becomes a
 * row, but getItemView collapses rows whose day differs from the one set through setDay, so
 * switching day needs no new query. A successful server load replaces the locally pinned events
 * with the new ones, which later local loads then read.
 */
package com.tallevia.smartairshow.event;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.tallevia.smartairshow.R;

import java.util.List;

public class EventViewAdapter extends ParseQueryAdapter {

    /**
     * Last successfully loaded objects, used for row striping; while it is null, rows get their
     * visibility set but no text or colours.
     */
    private List listObjects = null;
    /**
     * Day to show, compared with each event's "day" string; it stays null until setDay, and until
     * then no row matches.
     */
    String day;

    public void setDay(String d) {
        day = d;
        // Redraws the existing rows with the new filter instead of querying again.
        super.notifyDataSetChanged();
    }

    public EventViewAdapter(Context context, final boolean online) {
        super(context, new QueryFactory<ParseObject>() {
            @Override
            public ParseQuery create() {
                ParseQuery query = new ParseQuery("event");
                if (!online)
                    query.fromLocalDatastore();
                query.addDescendingOrder("day");
                query.addAscendingOrder("num");
                // Together with setObjectsPerPage this brings up to 1000 events in a single page.
                query.setLimit(1000);
                return query;
            }
        });

        setObjectsPerPage(1000);
        addOnQueryLoadListener(new OnQueryLoadListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(final List objects, Exception e) {
                if (e == null) {
                    listObjects = objects;
                    notifyDataSetChanged();
                    // Replace the local cache with the freshly loaded server data
                    if (online) {
                        // Pinning waits for the unpin callback so the unpin cannot remove the new
                        // objects; the pin runs whether or not unpinning reported an error.
                        ParseObject.unpinAllInBackground("event", new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                ParseObject.pinAllInBackground("event", objects);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        // Inflates only when there is no recycled row to reuse.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.event_element, null);
        }

        super.getItemView(object, v, parent);

        // Hidden rows use GONE so they take no space; both branches set visibility because a row
        // may be reused for a different day.
        if (!object.getString("day").equals(day)) {
            v.findViewById(R.id.llEventList).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.llEventList).setVisibility(View.VISIBLE);
        }

        // Same rule as the item click in EventFragment: image URL and content both non-empty, or
        // url non-empty; INVISIBLE keeps the marker's space in the row.
        if (((object.getString("img_url") != null && object.getString("img_url").length() > 0
                && object.getString("content") != null && object.getString("content").length() > 0)
                || (object.getString("url") != null && object.getString("url").length() > 0))) {
            v.findViewById(R.id.ivEventHL).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.ivEventHL).setVisibility(View.INVISIBLE);
        }

        if (listObjects != null) {
            // The index is taken in the full loaded list, hidden rows included; index 0 gives
            // #DDDDEE, 1 gives #CCCCDD, and an object not in the list gives -1, whose remainder -1
            // also selects the second colour.
            if ((listObjects.indexOf(object) % 2) == 0) {
                v.setBackgroundColor(Color.parseColor("#DDDDEE"));
            } else {
                v.setBackgroundColor(Color.parseColor("#CCCCDD"));
            }

            TextView mTime = (TextView) v.findViewById(R.id.tvTime);
            TextView mDuration = (TextView) v.findViewById(R.id.tvDuration);
            TextView mPlane = (TextView) v.findViewById(R.id.tvPlane);

            mTime.setText(object.getString("time"));
            mDuration.setText(object.getString("duration"));
            mPlane.setText(object.getString("plane"));

            // Highlighted events are drawn in red and the rest in dark gray; both branches set
            // colours because a reused row may still hold the other one.
            if (object.getBoolean("highlight")) {
                mTime.setTextColor(Color.RED);
                mDuration.setTextColor(Color.RED);
                mPlane.setTextColor(Color.RED);
            } else {
                mTime.setTextColor(Color.DKGRAY);
                mDuration.setTextColor(Color.DKGRAY);
                mPlane.setTextColor(Color.DKGRAY);
            }
        }

        return v;
    }
}
