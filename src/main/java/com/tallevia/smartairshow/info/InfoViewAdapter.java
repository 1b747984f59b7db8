/*
 * Parse query adapter over "info" objects with show set to true, sorted by descending "num" and
 * capped at 1000 rows in a single page. With online false the query reads only the local
 * datastore. With online true it queries the server, and after a successful load it replaces
 * everything pinned under the "info" label with the new objects and saves their count as
 * "info_read" in the "airshow" preferences. Each row shows a circular image from "img", the title,
 * and a relative creation time.
 */
package com.tallevia.smartairshow.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.R;

import java.util.List;

/**
 * {@link ParseQueryAdapter} listing the shown "info" objects, either from the
 * local datastore or online from Parse.
 */
public class InfoViewAdapter extends ParseQueryAdapter {

    /**
     * online picks the server or the local pin store, and also decides whether results get
     * re-pinned.
     */
    public InfoViewAdapter(final Context context, final boolean online) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery create() {

                ParseQuery query = new ParseQuery("info");

                query.whereEqualTo("show", true);

                // The limit equals setObjectsPerPage below, so one page holds every result and no
                // paging happens.
                query.setLimit(1000);
                if(!online){
                    query.fromLocalDatastore();
                }
                query.addDescendingOrder("num");

                return query;

            }
        });

        // Matches the query limit. For example, 40 shown items fit on one page of 1000.
        setObjectsPerPage(1000);
        addOnQueryLoadListener(new OnQueryLoadListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(final List objects, Exception e) {

                // Replace the locally pinned copy with the freshly loaded online objects
                if (e == null&&online) {
                    // Pinning runs inside the unpin callback so the new objects are pinned only
                    // after the old ones are removed. The unpin exception is not checked, so
                    // pinning happens even if unpinning fails.
                    ParseObject.unpinAllInBackground("info", new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Pinning under the same "info" label lets the next online load unpin
                            // these objects, and lets an offline adapter read them back through
                            // fromLocalDatastore.
                            ParseObject.pinAllInBackground("info", objects);
                            if (context != null) {
                                SharedPreferences sp = context.getSharedPreferences("airshow", 0);
                                // Stores the number of objects just loaded; apply writes
                                // asynchronously.
                                sp.edit().putInt("info_read", objects.size()).apply();
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        if (v == null) {
            // Inflates a new row only when there is no recycled view to reuse.
            v = View.inflate(getContext(), R.layout.info_element, null);
        }
        super.getItemView(object, v, parent);
        SimpleDraweeView mIconView = (SimpleDraweeView) v.findViewById(R.id.ivInfoElement);
        TextView mTextView = (TextView) v.findViewById(R.id.tvInfoTitle);
        TextView mTimeView = (TextView) v.findViewById(R.id.tvInfoTime);



        // Starting from zero-radius corners and then setting round-as-circle crops the icon to a
        // circle. The gray flag placeholder shows until "img" loads.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
        roundingParams.setRoundAsCircle(true);

        mIconView.getHierarchy().setPlaceholderImage(R.drawable.ic_flag_gray, ScalingUtils.ScaleType.FOCUS_CROP);
        mIconView.getHierarchy().setRoundingParams(roundingParams);
        mIconView.setImageURI(object.getString("img"));
        mTextView.setText(object.getString("title"));
        // The row shows how long ago the object was created, not an absolute time.
        mTimeView.setText(GeneralUsage.getAgo(getContext(),object.getCreatedAt()));
        return v;
    }

}
