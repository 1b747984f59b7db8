/*
 * Static helpers shared across the app: Mixpanel event tracking with a cached user profile,
 * progress and error dialogs, Parse Cloud calls for an auth code and for registration, relative
 * time labels, and a repeating upload of the user's location. Tracking, cloud callbacks and the
 * Mixpanel lookup all read the static context, so setContext must run first. Tracked events pass
 * through setUserProfile, which caches Parse user fields, and then through bufferTrack, which
 * keeps one pending event. DataFlush decides whether that pending event is sent, then flushes
 * Mixpanel. Location uploads run on a self-rescheduling Handler that holds SAILS weakly.
 */
package com.tallevia.smartairshow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GeneralUsage {
	private static Context context;
	private static TrackLocationHandler trackHandler;
	/**
	 * Time in ms that a buffered event must be held, with no newer event arriving, before it is
	 * sent.
	 */
	private static int KEEP_TRACK_TIME = 3000;

	private static String token = "YOUR_MIXPANEL_TOKEN";

	public interface GetAuthCallback {
		void onSuccess();
		void onFail(String errMsg);
	}

	public interface GetRegisterCallback {
		void onSuccess(String sessionToken);
		void onFail(String errMsg);
	}

	public static void setContext(Context context) {
		GeneralUsage.context = context;
	}

	private static String saveEvent;
	private static JSONObject saveJSON;



	public static void DataFlush() {
		// The pending event is sent only if it has been held longer than KEEP_TRACK_TIME.
		// saveTimestamp is reset to 0 in every case, so a younger pending event is dropped and the
		// next bufferTrack starts fresh.
		if (saveTimestamp != 0 && System.currentTimeMillis() - saveTimestamp > KEEP_TRACK_TIME) {
			MixpanelAPI.getInstance(context, token).track(saveEvent, saveJSON);
		}
		saveTimestamp = 0;
		MixpanelAPI.getInstance(context, token).flush();
	}

	public static MixpanelAPI getMixpanel() {
		return MixpanelAPI.getInstance(context, token);
	}

	public static void track(String event) {
		setUserProfile();
		// Sends only the cached user profile as the event's properties.
		bufferTrack(event, new JSONObject(userProfile));
	}

	/**
	 * Cache of Parse user fields that is built lazily by setUserProfile and merged into tracked
	 * events.
	 */
	static  HashMap<String, String> userProfile = null;
	private static void setUserProfile() {
		// Rebuilt only when absent or empty; with no logged-in user the map stays empty, so the
		// next call tries again.
		if (userProfile == null || userProfile.isEmpty()) {
			userProfile = new HashMap<>();
			if (ParseUser.getCurrentUser()!=null) {
				userProfile.put("手机号", ParseUser.getCurrentUser().getUsername());
				userProfile.put("年龄段", ParseUser.getCurrentUser().getString("age"));

				if (ParseUser.getCurrentUser().getString("sex")!=null) {
					// Any sex value other than "male" gets the second label.
					if (ParseUser.getCurrentUser().getString("sex").equals("male")) {
						userProfile.put("性别", "男");
					} else {
						userProfile.put("性别", "女");
					}
				}

				if (ParseUser.getCurrentUser().getString("visit")!=null) {
					// The "not coming" answer is replaced by a fixed label; other visit values are
					// stored unchanged.
					if (ParseUser.getCurrentUser().getString("visit").equals("not coming")) {
						userProfile.put("参加日", "未计划前来");
					}
					else {
						userProfile.put("参加日", ParseUser.getCurrentUser().getString("visit"));
					}
				}
			}
		}

	}

	public static void track(String event, HashMap<String, String> properties) {
		setUserProfile();
		// Modifies the caller's map; profile entries overwrite properties that have the same keys.
		properties.putAll(userProfile);
		bufferTrack(event, new JSONObject(properties));
	}

	public static void trackWithoutFilter(String event, HashMap<String, String> properties) {
		setUserProfile();
		properties.putAll(userProfile);
		// Sent immediately, skipping the bufferTrack hold.
		MixpanelAPI.getInstance(context, token).track(event, new JSONObject(properties));
	}

	private static long saveTimestamp = 0;
	// Holds the latest event; the previous one is only sent if it was kept longer than KEEP_TRACK_TIME
	private static void bufferTrack(String event, JSONObject json) {
		// The first event after a reset is only stored, together with its arrival time.
		if (saveTimestamp == 0) {
			saveTimestamp = System.currentTimeMillis();
			saveEvent = event;
			saveJSON = json;
		} else {
			// Example: event A arrives at 0 ms and B at 2000 ms, so A is dropped (2000 is not over
			// 3000); C at 6000 ms sends B, which was held 4000 ms. The newest event always becomes
			// the pending one.
			if (System.currentTimeMillis() - saveTimestamp > KEEP_TRACK_TIME) {
				MixpanelAPI.getInstance(context, token).track(saveEvent, saveJSON);
			}
			saveEvent = event;
			saveJSON = json;
			saveTimestamp = System.currentTimeMillis();
		}
	}

	public static MaterialDialog ShowProgressing(Context context, int resId) {
		return new MaterialDialog.Builder(context).progress(true, 100)
				.cancelable(false).content(resId).show();
	}

	public static MaterialDialog ShowProgressing(Context context, int resId, boolean cancelable) {
		return new MaterialDialog.Builder(context).progress(true, 100)
				.cancelable(cancelable).content(resId).show();
	}

	public static void ShowErrorDialog(Context context, String message) {
		new MaterialDialog.Builder(context).content(message)
				.positiveText(R.string.dialog_ok).show();
	}

	/**
	 * Calls the "getAuthCode" cloud function and maps known server error messages to localized
	 * strings through the static context; any unrecognized error becomes the generic server error.
	 */
	public static void GetAuthCode(@NonNull String phone, @NonNull final GetAuthCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		ParseCloud.callFunctionInBackground("getAuthCode", params, new FunctionCallback<String>() {
			@Override
			public void done(String s, ParseException e) {
				if (e != null) {
					String errMsg = e.getMessage();
					if (errMsg.equals("insufficient field") || errMsg.equals("invalid phone number format")) {
						callback.onFail(context.getString(R.string.error_input_valid_phone));
					} else if (errMsg.equals("exceed registered count")) {
						callback.onFail(context.getString(R.string.error_exceed_registered_count));
					} else {
						callback.onFail(context.getString(R.string.error_server_error));
					}
				} else {
					callback.onSuccess();
				}
			}
		});
	}

	/**
	 * Sends the registration fields to the "register" cloud function, adding referrer only when it
	 * is non-null. On success the function's string result reaches onSuccess as the session token;
	 * errors map to localized messages in the same way as GetAuthCode.
	 */
	public static void Register(@NonNull String phone,
	                            @NonNull String code,
	                            @NonNull String sex,
	                            @NonNull String age,
	                            @NonNull String visit,
								@Nullable String referrer,
	                            @NonNull final GetRegisterCallback callback) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("sex", sex);
		params.put("age", age);
		params.put("visit", visit);
		params.put("code", code);
		if (referrer != null) {
			params.put("referrer", referrer);
		}
		ParseCloud.callFunctionInBackground("register", params, new FunctionCallback<String>() {
			@Override
			public void done(String s, ParseException e) {
				if (e != null) {
					String errMsg = e.getMessage();
					if (errMsg.equals("insufficient field")) {
						callback.onFail(context.getString(R.string.error_field_insufficient));
					} else if (errMsg.equals("invalid phone number format")) {
						callback.onFail(context.getString(R.string.error_input_valid_phone));
					} else if (errMsg.equals("invalid auth code")) {
						callback.onFail(context.getString(R.string.error_invalid_auth_code));
					} else {
						callback.onFail(context.getString(R.string.error_server_error));
					}
				} else {
					callback.onSuccess(s);
				}
			}
		});
	}

	public static String getAgo(Context context, Date date) {
		String title;

		// Age in whole seconds; a future date gives a negative value and falls into the "now"
		// branch.
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;


		// A month counts as 4 weeks and a year as 48 weeks. Example: 90000 s is over one day
		// (86400) but under a week, so the result is 90000/86400 = 1 followed by the day-ago
		// string.
		if (diff < 60) {
			title = context.getString(R.string.now);
		} else if (diff < 60 * 60) {
			title = Long.toString(diff / 60) + context.getString(R.string.min_ago);
		} else if (diff < 60 * 60 * 24) {
			title = Long.toString(diff / 60 / 60) + context.getString(R.string.hour_ago);
		} else if (diff < 60 * 60 * 24 * 7) {
			title = Long.toString(diff / 60 / 60 / 24) + context.getString(R.string.day_ago);
		} else if (diff < 60 * 60 * 24 * 7 * 4) {
			title = Long.toString(diff / 60 / 60 / 24 / 7) + context.getString(R.string.week_ago);
		} else if (diff < 60 * 60 * 24 * 7 * 4 * 12) {
			title = Long.toString(diff / 60 / 60 / 24 / 7 / 4) + context.getString(R.string.month_ago);
		} else {
			title = Long.toString(diff / 60 / 60 / 24 / 7 / 4 / 12) + context.getString(R.string.year_ago);
		}

		return title;
	}

	/**
	 * loop gates the tracking handler; loopTime is the gap in ms between location uploads.
	 */
	private static boolean loop = false;
	private static long loopTime = 5000;
	/**
	 * Holds SAILS through a WeakReference so the handler does not keep it alive; each message
	 * uploads at most one location sample and schedules the next.
	 */
	private static class TrackLocationHandler extends Handler {
		private WeakReference<SAILS> mSAILS;

		public TrackLocationHandler(SAILS sails) {
			mSAILS = new WeakReference<SAILS>(sails);
		}

		@Override
		public void handleMessage(Message msg) {
			if (loop) {
				SAILS sails = mSAILS.get();
				if (sails != null) {
					// Without a position fix nothing is saved this round, but the next run is
					// still scheduled.
					if (sails.isLocationFix()) {
						ParseObject userLocation = new ParseObject("UserLocation");
						userLocation.put("longitude", sails.getLongitude());
						userLocation.put("latitude", sails.getLatitude());
						userLocation.put("user", ParseUser.getCurrentUser());
						List<LocationRegion> lrlist = sails.getCurrentInRegions();
						LocationRegion inPOI = null;
						// Picks the last region in the list whose type is not "boundary"; a null
						// type counts as not boundary.
						for(LocationRegion lr : lrlist) {
							String type = "";
							if (lr.type != null) {
								type = lr.type;
							}
							if (!type.equals("boundary")) {
								inPOI = lr;
							}
						}
						if (inPOI != null) {
							userLocation.put("in_poi", inPOI.getName());
						}
						userLocation.saveInBackground();
					}
					// Rescheduling happens only while SAILS is still reachable, so the loop stops
					// after it has been collected.
					sleep(loopTime);
				}
			}
		}

		public void sleep(long delayMillis) {
			// Removing any pending message first keeps at most one run scheduled, so repeated
			// starts do not multiply uploads.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	/**
	 * Reuses the single handler, which is bound to the looper of the thread that first called this
	 * method. It points the handler at the given SAILS and runs the first upload right away
	 * through a zero delay.
	 */
	public static void StartTrackLocation(SAILS sails) {
		GeneralUsage.loop = true;
		if (trackHandler == null) {
			trackHandler = new TrackLocationHandler(sails);
		}
		trackHandler.mSAILS = new WeakReference<SAILS>(sails);
		trackHandler.sleep(0);

	}
}
