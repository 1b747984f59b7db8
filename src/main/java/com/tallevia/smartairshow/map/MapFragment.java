/*
 * Builds the venue screen in onCreateView. The venue folder is copied from the assets into app
 * storage, loaded into a new SAILS engine bound to the map view, and located by WiFi fingerprints.
 * Each location change moves the map to the user's floor and is passed to FindFriend. The engine
 * lives from onCreateView to onDestroyView. The find-friend button opens a list dialog whose items
 * chain input dialogs, each callback opening the next, until FindFriend is asked to check,
 * register, join, pick or rename a group; while FindFriend's loop runs, its updates rewrite
 * tvFriends.
 */
package com.tallevia.smartairshow.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.parse.ParseObject;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.findfriend.FindFriend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The venue map: the building shipped in the assets on the engine's map view with the user's
 * location, which is tracked and handed to the friend finder. The button lists the friend
 * finder's actions in a dialog; the friends found are listed over the map.
 */
public class MapFragment extends Fragment {

    /**
     * Names both the asset folder and the folder under the app's files directory that it is copied
     * to, so the engine reads the same relative tree.
     */
    private static final String VENUE = "airshow";

    /**
     * Created anew in each onCreateView and stopped in onDestroyView; the location listener and
     * GeneralUsage's tracking both get this instance.
     */
    private SAILS sails;
    /**
     * Set in onCreateView; the stop item clears it and startFindFriend's callback fills it.
     */
    private TextView tvFriends;

    public MapFragment() {

    }

    /**
     * After a failed copy or load, the steps after the try block still run: the listener,
     * tracking, FindFriend's map and the button are set up on a map without a building.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        final SAILSMapView mapView = (SAILSMapView) view.findViewById(R.id.mapView);
        // The regions' names (such as the tracked in_poi) in the app's Simplified Chinese.
        LocationRegion.FONT_LANGUAGE = LocationRegion.CHINESE_SM;
        sails = new SAILS(getActivity());
        // The view gets its engine before any floor is loaded into it below.
        mapView.setSAILSEngine(sails);
        try {
            // The engine reads files: the venue folder is copied out of the assets first.
            File venue = new File(getActivity().getFilesDir(), VENUE);
            // Runs on every view creation; FileOutputStream truncates each file that is already
            // there, and files no longer in the assets stay in storage.
            copyAssets(getActivity().getAssets(), VENUE, venue);
            // When loading fails, no floor is shown and locating does not start.
            if (sails.loadBuilding(venue)) {
                // Opens the floor named 1F first; the location listener switches floors later if a
                // fix lands on another one.
                mapView.loadFloorMap("1F");
                // WiFi fingerprints, moved between scans by heading and steps.
                sails.setMode(SAILS.WIFI_FINGERPRINT_WITH_IMU);
                sails.startLocatingEngine();
            }
        } catch (IOException e) {
            // A copy failure is only logged, so the screen still opens without a building.
            Log.e("MapFragment", "venue copy error", e);
        }
        // Checked on every view creation, so a permission that is still denied is asked for again
        // each time the map opens.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Scans find nothing without it; the engine's next scan after the grant locates.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        sails.setOnLocationChangeEventListener(new SAILS.OnLocationChangeEventListener() {
            @Override
            public void OnLocationChange() {
                // The map hides a location on another floor: it shows the location's floor.
                if (sails.isLocationFix() && !mapView.isInLocationFloor()) {
                    mapView.loadCurrentLocationFloorMap();
                }
                // Takes longitude before latitude, and runs on every change, whether or not the
                // location is fixed.
                FindFriend.setCurrentLocation(sails.getLongitude(), sails.getLatitude());
            }
        });
        // Tracking gets the same engine after its listener is set.
        GeneralUsage.StartTrackLocation(sails);
        // Hands FindFriend this map view and the drawable it uses for friends.
        FindFriend.setSAILSMapViewAndFriendsIcon(mapView, getResources().getDrawable(R.drawable.ic_friend));

        tvFriends = (TextView) view.findViewById(R.id.tvFriends);
        // Each tap builds the action dialog anew, so its last item's label follows the current
        // isStart.
        view.findViewById(R.id.bFindFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFindFriendActions();
            }
        });
        if (FindFriend.isStart()) {
            // The loop goes on from an earlier map: its friends are now listed on this one.
            startFindFriend();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the locating engine stops here; FindFriend's loop keeps going until the user stops
        // it, which lets a later map pick it up through isStart.
        sails.stopLocatingEngine();
    }

    /**
     * Mirrors an asset path into a file tree by recursion, extending the asset path and the target
     * file by the same name at each level; for example, airshow/1F/map.xml lands at
     * files/airshow/1F/map.xml. A path with no entries is copied as one file in 8192-byte chunks.
     */
    private static void copyAssets(AssetManager assets, String path, File to) throws IOException {
        // A folder lists its entries (or, on some hosts, every file below it); a file lists none.
        String[] names = assets.list(path);
        if (names.length > 0) {
            for (String name : names) {
                copyAssets(assets, path + "/" + name, new File(to, name));
            }
            return;
        }
        // Creates any missing parent folders; the result is ignored, and a folder that cannot be
        // made shows up as an exception from FileOutputStream.
        to.getParentFile().mkdirs();
        InputStream in = assets.open(path);
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        // read blocks until at least one byte arrives and returns -1 at the end of the stream, so
        // the loop stops exactly there.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }

    /**
     * Item positions fix the actions: 0 creates a group, 1 joins one, 2 picks among joined groups,
     * 3 sets the alias, and the last item starts or stops the loop.
     */
    private void showFindFriendActions() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.findfriend)
                .items(getString(R.string.findfriend_create_group), getString(R.string.findfriend_join_group),
                        getString(R.string.findfriend_pick_group), getString(R.string.findfriend_set_alias),
                        getString(FindFriend.isStart() ? R.string.findfriend_stop : R.string.findfriend_start))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        switch (position) {
                            case 0:
                                createGroup();
                                break;
                            case 1:
                                // Joining skips the name check that creating runs, and goes
                                // straight to the code and alias prompts with create set to false.
                                ask(R.string.findfriend_input_group_name, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull MaterialDialog dialog, CharSequence name) {
                                        askCodeAndAlias(name.toString(), false);
                                    }
                                });
                                break;
                            case 2:
                                pickGroup();
                                break;
                            case 3:
                                ask(R.string.findfriend_input_alias, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull MaterialDialog dialog, CharSequence alias) {
                                        // The alias is only handed to FindFriend; no dialog
                                        // confirms it.
                                        FindFriend.setAlias(alias.toString());
                                    }
                                });
                                break;
                            default:
                                // Reads isStart again at tap time rather than relying on the state
                                // the label was built from.
                                if (FindFriend.isStart()) {
                                    FindFriend.stopFindFriend();
                                    // Clears the list, since the loop that filled it has stopped.
                                    tvFriends.setText("");
                                } else {
                                    startFindFriend();
                                }
                        }
                    }
                })
                .show();
    }

    /**
     * Shows one text input with OK and Cancel; allowEmptyInput false keeps an empty entry from
     * being accepted, and the callback runs on OK, so Cancel just closes the chain.
     */
    private void ask(int hint, MaterialDialog.InputCallback callback) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.findfriend)
                .input(hint, 0, false, callback)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .show();
    }

    /**
     * The name is checked with FindFriend first; only on success do the code and alias prompts
     * follow, with create set to true so that the group is registered. A failure message goes to
     * the error dialog and ends the chain.
     */
    private void createGroup() {
        ask(R.string.findfriend_input_group_name, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, final CharSequence name) {
                FindFriend.checkFriendGroupName(getActivity(), name.toString(), new FindFriend.CheckCallback() {
                    @Override
                    public void success() {
                        askCodeAndAlias(name.toString(), true);
                    }

                    @Override
                    public void fail(String msg) {
                        GeneralUsage.ShowErrorDialog(getActivity(), msg);
                    }
                });
            }
        });
    }

    /** Asks for the group's auth code and the user's alias, then creates the group or joins it. */
    private void askCodeAndAlias(final String name, final boolean create) {
        ask(R.string.findfriend_input_authcode, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, final CharSequence code) {
                ask(R.string.findfriend_input_alias, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence alias) {
                        // One callback serves both registering and joining, and carries the group
                        // name for the success message.
                        GroupCallback callback = new GroupCallback(name);
                        if (create) {
                            FindFriend.registerFriendGroup(getActivity(), name, code.toString(), alias.toString(), callback);
                        } else {
                            FindFriend.joinFriendGroup(getActivity(), name, code.toString(), alias.toString(), callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the user's joined groups from FindFriend and lists each as its name, " - " and
     * alias.
     */
    private void pickGroup() {
        FindFriend.getJoinedFriendGroup(getActivity(), new FindFriend.JoinListCallback() {
            @Override
            public void success(final List<ParseObject> groups) {
                // With no groups, an error dialog shows instead of an empty list.
                if (groups.isEmpty()) {
                    GeneralUsage.ShowErrorDialog(getActivity(), getString(R.string.findfriend_no_group));
                    return;
                }
                List<String> names = new ArrayList<>();
                for (ParseObject group : groups) {
                    names.add(group.getString("name") + " - " + group.getString("alias"));
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.findfriend_pick_group)
                        .items(names)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // The row index maps straight back into groups, because names was
                                // built from it in the same order.
                                FindFriend.setJoinFriendGroup(groups.get(position));
                            }
                        })
                        .show();
            }

            @Override
            public void fail(String msg) {
                GeneralUsage.ShowErrorDialog(getActivity(), msg);
            }
        });
    }

    private void startFindFriend() {
        // The callback keeps the TextView that is current when the loop starts, not whatever
        // tvFriends holds later.
        final TextView friends = tvFriends;
        FindFriend.startFindFriend(getActivity(), new FindFriend.LoopCallback() {
            @Override
            public void update(List<FindFriend.User> userList) {
                // Each update rebuilds the whole list: one line per user, giving the alias, " - "
                // and the time since the user's last update.
                StringBuilder text = new StringBuilder();
                for (FindFriend.User user : userList) {
                    text.append(user.alias).append(" - ")
                            .append(GeneralUsage.getAgo(friends.getContext(), user.lastUpdated)).append('\n');
                }
                // trim drops the trailing newline, and an empty user list leaves the view blank.
                friends.setText(text.toString().trim());
            }
        });
    }

    /** Tells how creating or joining a group went. */
    private class GroupCallback implements FindFriend.RegisterCallback, FindFriend.JoinCallback {
        private final String name;

        GroupCallback(String name) {
            this.name = name;
        }

        @Override
        public void success() {
            // Success goes through the same dialog helper as failures, with the group name
            // formatted into the joined message.
            GeneralUsage.ShowErrorDialog(getActivity(), getString(R.string.findfriend_joined, name));
        }

        @Override
        public void fail(String msg) {
            GeneralUsage.ShowErrorDialog(getActivity(), msg);
        }
    }
}
