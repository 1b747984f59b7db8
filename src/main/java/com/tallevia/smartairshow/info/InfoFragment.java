/*
 * Lists the info items that are marked shown, first from the local datastore and then from the
 * server. onCreateView loads the local adapter first. When that load finishes it notifies the host
 * through onShowInfo, shows an error dialog if the load failed, and otherwise starts a second,
 * online adapter. That adapter replaces the list's adapter only if its own load succeeds and the
 * view still exists. Tapping a row logs a tracking event, then either opens a text dialog or
 * starts POIActivity. The host activity must implement OnListFragmentInteractionListener, because
 * onAttach throws otherwise.
 */
package com.tallevia.smartairshow.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.poi.POIActivity;

import java.util.HashMap;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class InfoFragment extends Fragment {

    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Host callback. It is set in onAttach and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Root view from onCreateView. It is set to null in onDestroyView, which is how the online
     * load listener knows the list is gone.
     */
    private View mView;
    /**
     * Reassigned when the online load succeeds. The click handler reads it at click time, so a
     * tapped position always refers to the adapter the list is currently showing.
     */
    InfoViewAdapter viewAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InfoFragment() {
    }

    @SuppressWarnings("unused")
    public static InfoFragment newInstance(int columnCount) {
        // The column count goes into the arguments bundle because the fragment manager re-creates
        // fragments through the empty constructor and keeps only the arguments.
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 if arguments exist but lack this key, so the default of 1 is kept
            // only when there are no arguments at all.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_info_list, container, false);

        // Show the locally pinned items first, then swap in the online list once it has loaded
        viewAdapter = new InfoViewAdapter(getActivity(), false);
        viewAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(List list, Exception e) {
                // This runs after the local load whether it succeeded or failed. The null check
                // skips the call if the fragment was detached before the load finished.
                if(mListener!=null){
                    mListener.onShowInfo();
                }

                if(e!=null){
                    // getString and getContext need an attached fragment, so the dialog is skipped
                    // if the load finishes after the fragment is detached.
                    if(isAdded()) GeneralUsage.ShowErrorDialog(getContext(),getString(R.string.error_server_error));
                }else{
                    // The online adapter, when constructed, also registers its own listener, which
                    // re-pins the fresh objects locally.
                    final InfoViewAdapter onlineViewAdapter = new InfoViewAdapter(getActivity(), true);
                    onlineViewAdapter.loadObjects();
                    onlineViewAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener() {
                        @Override
                        public void onLoading() {

                        }

                        @Override
                        public void onLoaded(List list, Exception e) {
                            // A failed load leaves the cached list in place. The load can finish
                            // after onDestroyView has cleared mView; skipping the swap then avoids
                            // touching a view that no longer exists.
                            if(e==null&&mView!=null){
                                viewAdapter = onlineViewAdapter;
                                // The objects are already loaded, so autoload is turned off to
                                // stop attaching the adapter to the ListView from starting the
                                // query again.
                                viewAdapter.setAutoload(false);
                                ((ListView) mView.findViewById(R.id.list)).setAdapter(viewAdapter);
                            }
                        }
                    });
                }
            }
        });
        ((ListView) mView.findViewById(R.id.list)).setAdapter(viewAdapter);

        ((ListView) mView.findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row position in the current adapter.
                ParseObject object=viewAdapter.getItem(i);
                HashMap<String,String> map=new HashMap<>();
                map.put("信息标题", object.getString("title"));
                GeneralUsage.track("点信息列",map);

                // Items whose content_type is "txt" show their content as dialog text. Any other
                // type treats content as a URL for POIActivity.
                if(object.get("content_type").equals("txt")){
                    new MaterialDialog.Builder(getActivity())
                            .title(object.getString("title"))
                            .content(object.getString("content"))
                            .positiveText(R.string.dialog_ok)
                            .build()
                            .show();
                }else{
                    Intent intent = new Intent(getActivity(), POIActivity.class);
                    intent.putExtra("POI_URL",object.getString("content"));
                    startActivity(intent);
                }
            }
        });



        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view here makes a late online load skip the adapter swap.
        mView=null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Fails fast when the host does not implement the callback, because onLoaded relies on
            // it.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called after each local load finishes, on success or failure.
         */
        void onShowInfo();
    }
}
