/*
 * Lets a signed-in Parse user create, check, join and list named friend groups, stored as
 * "FriendGroup" rows where each row ties one user ("join") to a group name and the creator's row
 * also holds "owner". Register, join or setJoinFriendGroup picks one of this user's rows as
 * currentGroup. startFindFriend then drives RunLoopHandler: on each tick it fetches the other rows
 * with the same name, draws them on the map overlay, passes them to the LoopCallback, and saves
 * the position given to setCurrentLocation into currentGroup. All state is static and shared, and
 * stopFindFriend ends the loop at the next tick.
 */
package com.tallevia.smartairshow.findfriend;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.ScreenDensity;
import com.fenrovia.engine.overlay.TextOverlay;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FindFriend{
    /**
     * Map that friends are drawn into; while it is null, updateMapview draws nothing and
     * stopFindFriend has no overlay to remove.
     */
    private static SAILSMapView mSAILSMapView = null;
    private static Drawable mUserIcon = null;
    /**
     * The group name, the user in "join" and the uploaded lon/lat all come from this row; while it
     * is null the loop neither queries friends nor uploads a position.
     */
    private static ParseObject currentGroup = null;//记录当前加入的群组
    //地图上的朋友层
    private static ListOverlay friendsOverlay = new ListOverlay();
    /**
     * Set by startFindFriend and cleared by stopFindFriend; the handler reschedules only while it
     * is true, and query results are drawn only while it is true.
     */
    private static boolean loop = false;
    //默认10秒更新一次
    private static long loopTime = 10000l;
    private static LoopCallback loopCallback = null;
    /**
     * Needed by updateMapview for the "ago" text; stopFindFriend nulls it so a query result that
     * arrives late is not drawn.
     */
    static Context context = null;
    //最近保存和读取的
    static long saveTimestamp = 0l;
    //当前位置经纬度
    static double longitude , latitude;
    //循环器
    private static RunLoopHandler runLoopHandler;

    public static boolean isStart(){
        //是否启动了寻找朋友
        return loop;
    }

    /**
     * Both values must be set before anything is drawn, because updateMapview returns early if
     * either is null; the one icon is reused for every friend marker.
     */
    public static void setSAILSMapViewAndFriendsIcon(SAILSMapView sailsMapView , Drawable icon){
        //设置地图和朋友的图标
        mSAILSMapView = sailsMapView;

        mUserIcon = icon;
    }

    /**
     * Looks up the first row with this name. Parse reports OBJECT_NOT_FOUND when nothing matches,
     * and that is the only case reported as success (name free). A found row means the name is
     * taken, and member rows share the name too. Any other outcome is reported as a network error.
     */
    public static void checkFriendGroupName(@NonNull final Context context ,@NonNull final String groupName ,@NonNull final CheckCallback callback){
        //取同名称的群组若报101类错误，表示没有同名
        ParseQuery<ParseObject> query = new ParseQuery<>("FriendGroup");

        query.whereEqualTo("name" ,groupName);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if(e!=null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    callback.success();
                }else if(e==null && parseObject != null){
                    callback.fail(context.getString(R.string.findfriend_gorup_name_used));
                }else if(e!=null){
                    callback.fail(context.getString(R.string.findfriend_internet_error));
                }else{
                    callback.fail(context.getString(R.string.findfriend_internet_error));
                }
            }
        });

    }

    /**
     * Fails at once, without a network call, when no user is signed in. The name is not checked
     * here, so checkFriendGroupName has to be called first. currentGroup is set before the
     * callback so the caller can start the loop right away.
     */
    public static void registerFriendGroup(@NonNull final Context context ,@NonNull final String groupName ,@NonNull final String authCode ,@NonNull final String alias, @NonNull final RegisterCallback callback){
        //创建朋友组
        if(ParseUser.getCurrentUser() == null){
            callback.fail(context.getString(R.string.findfriend_user_not_register));
        }else {

            final ParseObject object = new ParseObject("FriendGroup");

            object.put("name" ,groupName);
            object.put("owner" , ParseUser.getCurrentUser());
            // Giving the creator a "join" lets other members' name queries in
            // updateFriendsLocation return the creator's position like any other member's.
            object.put("join" , ParseUser.getCurrentUser());//创建者自己也加入群组
            object.put("authcode" ,authCode);
            object.put("alias" ,alias);

            // Public read lets other members' queries read this row's lon, lat and alias; write
            // access is limited to this user, who alone updates the position.
            ParseACL acl = new ParseACL();
            acl.setWriteAccess(ParseUser.getCurrentUser(), true);
            acl.setPublicReadAccess(true);
            object.setACL(acl);

            object.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        currentGroup = object;
                        callback.success();

                        //统计事件
                        HashMap<String ,String> maps =new HashMap<>();
                        maps.put("群组名称" ,groupName);
                        maps.put("创建者昵称" ,alias);
                        GeneralUsage.trackWithoutFilter("建立朋友位置群组" ,maps);

                    } else {
                        callback.fail(context.getString(R.string.findfriend_internet_error));
                    }
                }
            });
        }
    }

    /**
     * Fetches every row with the name, then looks for an "owner" row and for this user's own row.
     * Without an owner row the group counts as not found. An existing own row is re-saved with the
     * typed auth code; otherwise a new member row is created. A failing save with SCRIPT_ERROR is
     * shown as a wrong auth code, and any other failure as a network error.
     */
    public static void joinFriendGroup(@NonNull final Context context ,@NonNull final String groupName ,@NonNull final String authCode ,@NonNull final String alias ,@NonNull final JoinCallback callback){
        //加入朋友组，如果已有自己的记录则直接成功

        if(ParseUser.getCurrentUser() == null){
            callback.fail(context.getString(R.string.findfriend_user_not_register));
        }else {
            ParseQuery<ParseObject> query = new ParseQuery<>("FriendGroup");
            query.whereEqualTo("name", groupName);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {

                    if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        callback.fail(context.getString(R.string.findfriend_groupname_notfound));
                        return;
                    }

                    if(e == null && objects == null){
                        callback.fail(context.getString(R.string.findfriend_groupname_notfound));
                        return;
                    }

                    if(e == null){
                        ParseObject owner = null;
                        ParseObject self = null;

                        // Only the presence of an owner row matters; if several rows have "owner",
                        // the last one is kept.
                        for (ParseObject object : objects){
                            if(object.has("owner")){
                                //找到创建群组的记录（授权码只在服务器上，由它检查）
                                owner = object;
                            }

                            // Users are compared by objectId. Rows with no "join" user are never
                            // taken as this user's row.
                            if(object.getParseUser("join")!=null && object.getParseUser("join").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
                                //自己已加入的群组记录
                                self = object;
                            }
                        }

                        // An empty result list also ends here, because no owner row was found.
                        if(owner == null){
                            //根本就找不到
                            callback.fail(context.getString(R.string.findfriend_groupname_notfound));
                            return;

                        }else{
                            //保存时带上输入的授权码，服务器检查是否一致
                            if(self != null){
                                //已经在朋友组里
                                final ParseObject joined = self;
                                // The typed code is sent even when the user already has a row, so
                                // rejoining goes through the same server-side check.
                                joined.put("authcode", authCode);
                                joined.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            currentGroup = joined;
                                            callback.success();
                                        } else {
                                            // Undoes the rejected value on this cached object, so
                                            // a later save of the same object does not send the
                                            // wrong code again.
                                            joined.revert("authcode");
                                            callback.fail(context.getString(e.getCode() == ParseException.SCRIPT_ERROR ? R.string.findfriend_group_authcode_error : R.string.findfriend_internet_error));
                                        }
                                    }
                                });
                                return;
                            }else{
                                // Same fields and ACL as the founder's row except "owner", so the
                                // loops above treat it as a member row.
                                final ParseObject obj = new ParseObject("FriendGroup");
                                obj.put("name", groupName);
                                obj.put("alias", alias);
                                obj.put("join", ParseUser.getCurrentUser());
                                obj.put("authcode", authCode);

                                ParseACL acl = new ParseACL();
                                acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                acl.setPublicReadAccess(true);
                                obj.setACL(acl);


                                obj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            currentGroup = obj;
                                            callback.success();

                                            //统计事件
                                            HashMap<String ,String> maps =new HashMap<>();
                                            maps.put("群组名称" ,groupName);
                                            maps.put("创建者昵称" ,alias);
                                            GeneralUsage.trackWithoutFilter("加入朋友位置群组" ,maps);

                                        } else {
                                            callback.fail(context.getString(e.getCode() == ParseException.SCRIPT_ERROR ? R.string.findfriend_group_authcode_error : R.string.findfriend_internet_error));
                                        }

                                    }
                                });
                            }
                        }
                    }else{
                        //e!=null
                        callback.fail(context.getString(R.string.findfriend_internet_error));
                    }
                }
            });
        }
    }

    /**
     * Each returned row is one membership of the current user and can be passed to
     * setJoinFriendGroup. OBJECT_NOT_FOUND is turned into an empty list rather than a failure.
     */
    public static void getJoinedFriendGroup(@NonNull final Context context, @NonNull final JoinListCallback callback){
        //取当前用户已经加入的朋友组
        ParseQuery<ParseObject> query = new ParseQuery<>("FriendGroup");

        query.whereEqualTo("join" ,ParseUser.getCurrentUser());

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e == null) {
                    //成功
                    callback.success(objects);

                }else if(e.getCode() == ParseException.OBJECT_NOT_FOUND){
                    //没有加入任何的群组
                    callback.success(new ArrayList<ParseObject>());

                }else{
                    callback.fail(context.getString(R.string.findfriend_internet_error));
                    //网络失败

                }
            }
        });


    }

    /**
     * Any object that is not a FriendGroup row, or null, clears currentGroup. This pauses uploads
     * and friend queries without stopping the loop.
     */
    public static void setJoinFriendGroup(ParseObject object){
        //设置需要加入的朋友帮
        if(object != null && object.getClassName().equals("FriendGroup")){
            currentGroup = object;
        }else{
            currentGroup = null;
        }
    }

    /**
     * The overlay is removed and the map redrawn so markers vanish at once. A tick already queued
     * still runs once, but handleMessage sees loop false and schedules no further tick. Clearing
     * the callback and context keeps late query results from being delivered or drawn.
     */
    public static void stopFindFriend(){
        //停止寻找循环
        if(mSAILSMapView != null && mSAILSMapView.getDynamicOverlays().contains(friendsOverlay)){
            mSAILSMapView.getDynamicOverlays().remove(friendsOverlay);
            //提交到地图上重画
            mSAILSMapView.redraw();

        }

        loopCallback = null;
        context = null;
        loop = false;
    }

    /**
     * Saves in the background with no callback, so failures go unreported. Until
     * setCurrentLocation is called both values are 0.0, and updateMapview on friends' devices
     * skips such positions.
     */
    public static void updateCurrentLocation(){
        //更新当前位置，传到服务器
        if(currentGroup!=null) {

            currentGroup.put("lon", longitude);
            currentGroup.put("lat", latitude);
            currentGroup.saveInBackground();

        }
    }
    /**
     * Only stores the values; they are uploaded at the next loop tick.
     */
    public static void setCurrentLocation(double lon ,double lat){
        longitude=lon;
        latitude=lat;
    }
    /**
     * Renames the user in the shared row that the other members read.
     */
    public static void setAlias(String alias){
        if(currentGroup!=null){
            currentGroup.put("alias",alias);
            currentGroup.saveInBackground();
        }
    }

    /**
     * The handler is created on the first call and bound to the calling thread's Looper, so this
     * must run on a thread with a Looper. sleep(0) drops any queued tick and runs one now, so
     * calling this while the loop is running restarts the timer instead of starting a second loop.
     */
    public static void startFindFriend(Context context ,@NonNull LoopCallback callback){


        FindFriend.context = context;
        loopCallback = callback;
        loop = true;

        if(runLoopHandler == null) {
            runLoopHandler = new RunLoopHandler();
        }

        runLoopHandler.sleep(0l);
    }

    /**
     * Asks for rows with the same group name whose "join" is not this user, which gives every
     * other member. The timestamp is taken before the request is sent.
     */
    private static void updateFriendsLocation(){
        if(ParseUser.getCurrentUser() != null && currentGroup != null ){

            final long timestamp = System.currentTimeMillis();

            ParseQuery<ParseObject> query = new ParseQuery<>("FriendGroup");
            query.whereEqualTo("name" ,currentGroup.get("name")).whereNotEqualTo("join" ,currentGroup.getParseUser("join"));

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {

                    // Drops stale answers. Example: request A starts at 1000 and request B at
                    // 11000; B answers first and sets saveTimestamp to about 11500. When A
                    // answers, 1000 < 11500, so A is ignored.
                    if(timestamp >= saveTimestamp){
                        //update newer
                        saveTimestamp = System.currentTimeMillis();

                        if(e==null){
                            //更新成功 查询到自己朋友重新渲染
                            List<User> userList = new ArrayList<>();

                            for (ParseObject obj : objects){

                                User user = new User();
                                user.alias = obj.getString("alias");
                                user.lastUpdated = obj.getUpdatedAt();
                                // A member without an uploaded position gets 0,0, which
                                // updateMapview treats as unknown and does not draw.
                                if(obj.has("lon") && obj.has("lat")) {
                                    //有提交的位置
                                    user.currentLocation = new GeoPoint(obj.getDouble("lat"), obj.getDouble("lon"));


                                }else{
                                    user.currentLocation = new GeoPoint(0.0,0.0);
                                }

                                userList.add(user);
                            }
                            // Drawing depends on loop, while the callback depends only on being
                            // non-null.
                            if(loop) updateMapview(userList);

                            if(loopCallback!=null){
                                loopCallback.update(userList);
                            }

                        }
                    }

                }
            });
        }
    }

    /**
     * Rebuilds the overlay on every call. The two paints draw black text over a wider white
     * stroke, both scaled by screen density, and each friend with a known position on the map gets
     * one marker and one label.
     */
    private static void updateMapview(List<User> userList){
        if(mSAILSMapView == null || mUserIcon == null || context == null){
            return;
        }else {

            Paint pt = new Paint();
            Paint ptBackground = new Paint();

            pt.setStyle(Paint.Style.FILL);
            pt.setColor(Color.argb(255, 0, 0, 0));
            pt.setTextSize(18 * ScreenDensity.density);
            pt.setTextAlign(Paint.Align.CENTER);
            pt.setStrokeWidth(1 * ScreenDensity.density);
            pt.setStrokeJoin(Paint.Join.ROUND);
            pt.setStrokeCap(Paint.Cap.ROUND);
            pt.setFilterBitmap(true);
            pt.setAntiAlias(true);


            ptBackground.setColor(Color.argb(255,255,255,255));
            ptBackground.setStyle(Paint.Style.FILL_AND_STROKE);
            ptBackground.setTextAlign(Paint.Align.CENTER);
            ptBackground.setTextSize(18 * ScreenDensity.density);
            ptBackground.setStrokeWidth(5 * ScreenDensity.density);
            ptBackground.setStrokeJoin(Paint.Join.ROUND);
            ptBackground.setStrokeCap(Paint.Cap.ROUND);
            ptBackground.setFilterBitmap(true);
            ptBackground.setAntiAlias(true);


            //显示

            if (!mSAILSMapView.getDynamicOverlays().contains(friendsOverlay)) {
                // The contains check keeps repeated ticks from adding the same overlay twice.
                mSAILSMapView.getDynamicOverlays().add(0, friendsOverlay);
            }

            // Cleared each time, so members who left or moved off the map are not kept.
            friendsOverlay.getOverlayItems().clear();

            for (User user : userList) {

                // A position counts as unknown when either coordinate is exactly zero; for example
                // latitude 0 with longitude 121 is skipped too.
                if (user.currentLocation.longitude != 0 && user.currentLocation.latitude != 0) {

                    if(mSAILSMapView.isInMap(new GeoPoint(user.currentLocation.latitude,user.currentLocation.longitude))) {
                        Marker marker = new Marker(user.currentLocation, Marker.boundCenterBottom(mUserIcon));

                        String updateDate = GeneralUsage.getAgo(context, user.lastUpdated);

                        TextOverlay textOverlay = new TextOverlay(user.currentLocation, user.alias + " - " + updateDate + " -  -  -  -  -  -  -  -  -   ", pt, ptBackground);

                        friendsOverlay.getOverlayItems().add(marker);
                        friendsOverlay.getOverlayItems().add(textOverlay);
                    }

                }

            }
            mSAILSMapView.invalidate();

        }
    }

    /**
     * One other member's data, built fresh from one row on each tick. currentLocation is never
     * null here, because a missing position becomes 0,0.
     */
    public static class User {

        public Date lastUpdated;
        public GeoPoint currentLocation;
        public String alias;

    }

    public interface CheckCallback {
        void success();
        void fail(String msg);
    }

    public interface RegisterCallback {
        void success();
        void fail(String msg);
    }

    public interface JoinCallback {
        void success();
        void fail(String msg);
    }

    public interface JoinListCallback {
        void success(List<ParseObject> groups);
        void fail(String msg);
    }

    public interface LoopCallback {
        void update(List<User> userList);
    }

    /**
     * Uses a single message, what 0. Each handled message starts both background requests and
     * schedules the next tick loopTime later, without waiting for the requests to finish.
     */
    private static class RunLoopHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (loop) {
                //执行更新朋友位置
                updateFriendsLocation();

                //上传自己的位置
                updateCurrentLocation();

                sleep(loopTime);

            }
        }

        /**
         * Removing queued 0 messages first means at most one tick is ever pending.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

}
