/*
 * Shows the signed-in user's profile page. The page has a banner image, the app version with the
 * account's last update day, the dashed phone number and the sort value, plus buttons for feedback
 * and for a campaign dialog that can open a share sheet. onCreateView inflates the layout, decodes
 * the banner once into bmp and fills the profile from the cached Parse user. It then refreshes the
 * user in the background and fills the profile again when that returns. updateUserProfile also
 * stores the phone and sort values that sendFeedback attaches, and may pop a gift or no-gift
 * dialog kept in giftDialog.
 */
package com.tallevia.smartairshow.user;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.welcome.ScreenSlidePageFragment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserFragment extends Fragment {

    /**
     * Set in setLanding and cleared in onDestroyView; updateUserProfile does nothing while it is
     * null.
     */
    private View mView;
    /**
     * sPhone holds the dashed phone form, and sSort and sSortEnd hold the user's sort and sortend
     * values, all filled by updateUserProfile and read by sendFeedback and the gift dialog.
     */
    private String sPhone, sSort = null,sSortEnd = null;
    /**
     * Built on the first gift or no-gift notice and reused afterwards, with only its title
     * replaced.
     */
    private MaterialDialog giftDialog;
    /**
     * Banner decoded once per view and recycled when that view is destroyed.
     */
    private Bitmap bmp;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This runs after the view hierarchy is torn down, so the ImageView that showed the bitmap
        // is no longer drawn when its pixels are released.
        if(bmp!=null)bmp.recycle();
        bmp = null;

        // With mView null, a fetch callback that arrives after the page is gone skips all view
        // work in updateUserProfile.
        mView = null;
    }

    public UserFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View cView = setLanding(R.drawable.share, inflater.inflate(R.layout.fragment_user, container, false));
        // Refreshes the current user from the server; on success the profile is filled again with
        // the fresh fields, and on failure the values from the cached user shown in setLanding
        // stay.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null){
                    updateUserProfile();
                }
            }
        });
        return cView;
    }

    /**
     * Keeps the inflated view in mView, shows the banner, fills the profile from the cached user
     * and wires the two buttons; mView must be set here before updateUserProfile can touch any
     * view.
     */
    private View setLanding(int res,View inflate){
        mView = inflate;
        if(bmp == null){
            bmp = readBitMap(getContext(),res);
        }

        ImageView ivLanding = (ImageView)inflate.findViewById(R.id.ivLanding);
        ivLanding.setImageBitmap(bmp);
        updateUserProfile();

        inflate.findViewById(R.id.bFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackAction();
            }
        });

        inflate.findViewById(R.id.bCampaign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the tap under a fixed event label before the dialog is shown.
                GeneralUsage.track("按活动说明");

                // The campaign_new config text is a format string whose placeholder receives the
                // username's characters at indexes 5 to 10, six in all; for the username
                // 13812345678 that is 345678.
                new MaterialDialog.Builder(getActivity())
                        .positiveText(R.string.share_right_now)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                shareAction();
                            }
                        })
                        .content(String.format(ParseConfig.getCurrentConfig().getString("campaign_new"), ParseUser.getCurrentUser().getUsername().substring(5, 11)))
                        .negativeText(R.string.ok)
                        .show();

            }
        });

        return inflate;
    }

    private void feedbackAction() {
        GeneralUsage.track("按意见反馈");

        // Asks for text with empty input not allowed, so submit stays disabled until something is
        // typed; the entered text goes to sendFeedback.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.feedback)
                .input(R.string.input_feedback, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        sendFeedback(input);
                    }
                })
                .positiveText(R.string.dialog_submit)
                .negativeText(R.string.dialog_cancel)
                .show();

    }

    /**
     * Builds a feedback row from the typed text, the current user, the OS description, and the
     * phone and sort values last set by updateUserProfile; sPhone and sSort are null if the
     * profile was never filled.
     */
    private void sendFeedback(CharSequence input) {
        ParseObject fback=ParseObject.create("feedback");
        fback.put("phone",sPhone);
        fback.put("content",input.toString());
        fback.put("user",ParseUser.getCurrentUser());
        fback.put("os",getAndroidVersion());
        fback.put("sort",sSort);

        // The progress dialog is dismissed in the save callback whatever the save result.
        final MaterialDialog md= GeneralUsage.ShowProgressing(getActivity(), R.string.processing);

        fback.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                md.dismiss();
                // The user may have left the page before the save came back: no dialog then.
                if(getActivity() == null) return;

                if(e==null){
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.feedback_sent)
                            .positiveText(R.string.dialog_ok)
                            .show();

                }else{
                    GeneralUsage.ShowErrorDialog(getActivity(),getString(R.string.error_server_error));
                }
            }
        });
    }

    /**
     * 获取Android版本
     */
    private String getAndroidVersion() {
        // Starts with the release string, then reads every public VERSION_CODES constant by
        // reflection and appends the name of each one whose value equals the running SDK level; on
        // API 23, for example, the result is "android : 6.0 : M : sdk=23".
        StringBuilder sb = new StringBuilder();
        sb.append("android : ").append(android.os.Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The constants are static, so the object argument is ignored; if reading fails,
                // fieldValue stays -1, which matches no SDK level.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                sb.append(" : ").append(fieldName).append(" : ");
                sb.append("sdk=").append(fieldValue);
            }
        }

        return sb.toString();
    }

    /**
     * Fills the version, phone and sort views from the current user and may show a gift notice; it
     * returns at once while mView is null, and both setLanding and the fetch callback call it.
     */
    private void updateUserProfile(){
        if(mView != null){

            ParseUser user = ParseUser.getCurrentUser();
            if(user!=null) {
                try {
                    PackageManager manager = getActivity().getPackageManager();
                    PackageInfo info = manager.getPackageInfo(
                            getActivity().getPackageName(), 0);
                    String version = info.versionName;
                    Date date = ParseUser.getCurrentUser().getUpdatedAt();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // Shows the version name, a line break, then the day the user record was last
                    // updated in year-month-day form.
                    version += "\r\n"+sdf.format(date);
                    ((TextView) mView.findViewById(R.id.tvVersion)).setText(version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                sPhone = user.getString("username");
                // Cuts the username at 3 and 7 to build the dashed form, so 13812345678 becomes
                // 138-1234-5678; the username must have at least 11 characters.
                sPhone = sPhone.substring(0,3)+'-'+sPhone.substring(3,7)+'-'+sPhone.substring(7,11);


                sSort = user.getString("sort");
                sSortEnd = user.getString("sortend");

                ((TextView)mView.findViewById(R.id.tvPhone)).setText(sPhone);
            }else{
                ((TextView)mView.findViewById(R.id.tvPhone)).setText("-");
            }

            // The sort view falls back to "-" whenever no sort value is held.
            if(sSort == null){
                ((TextView)mView.findViewById(R.id.tvSort)).setText("-");
            }else{
                ((TextView)mView.findViewById(R.id.tvSort)).setText(sSort);
            }

            // The gift notice needs the gift flag and a non-empty sortend, and its text is the
            // gift_notify config string followed by sortend; otherwise a set no_gift flag shows
            // the no_gift_msg text, and with neither flag no dialog appears.
            if(user!=null && user.getBoolean("gift") && sSortEnd != null && sSortEnd.length() != 0){
                String msg = ParseConfig.getCurrentConfig().getString("gift_notify");
                msg+=sSortEnd;
                // Reusing the one dialog keeps a second profile fill from stacking another notice
                // on top.
                if(giftDialog != null) {
                    giftDialog.setTitle(msg);
                    giftDialog.show();
                }else {
                    giftDialog = new MaterialDialog.Builder(getActivity())
                            .title(msg)
                            .positiveText(R.string.dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Records that the gift notice was acknowledged.
                                    GeneralUsage.track("点击获奖通知");
                                }
                            })
                            .show();
                }
            }else if(user!=null && user.getBoolean("no_gift")){
                String msg = ParseConfig.getCurrentConfig().getString("no_gift_msg");

                if(giftDialog != null) {
                    giftDialog.setTitle(msg);
                    giftDialog.show();
                }else {
                    giftDialog = new MaterialDialog.Builder(getActivity())
                            .title(msg)
                            .positiveText(R.string.dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Records that the no-gift notice was acknowledged.
                                    GeneralUsage.track("点击未获奖通知");
                                }
                            })
                            .show();
                }
            }
        }
    }

    public static Bitmap readBitMap(Context context, int resId){
        // The same RGB_565 decode as the welcome pages' landing images.
        return ScreenSlidePageFragment.readBitMap(context, resId);
    }

    /**
     * Sends a plain-text share through the system chooser, with the app name as subject and the
     * android_share_link1 config format filled with the same six username characters the campaign
     * text uses.
     */
    private void shareAction() {

        GeneralUsage.track("按立即分享");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

        String content = String.format(ParseConfig.getCurrentConfig().getString("android_share_link1"), ParseUser.getCurrentUser().getUsername().substring(5, 11));

        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

        shareIntent = Intent.createChooser(shareIntent,
                getContext().getResources().getString(R.string.share));
        // The new-task flag lets the chooser start from a Context that need not be an Activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(shareIntent);
    }
}
