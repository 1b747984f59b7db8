/*
 * Runs phone-number sign-up. If a Parse user is already logged in, it goes straight to
 * MainActivity. Otherwise it shows a form, validates it, asks GeneralUsage to send an auth code,
 * then asks for the five-digit code in a dialog. The reg* fields carry the form values from
 * validation to the register call: attemptGetAuthCode fills them, or checkEnterBeforeProcedure
 * restores them from the "signup" preferences when a code was requested earlier. A successful
 * register returns a session token, which becomes the current Parse user before MainActivity
 * starts.
 */
package com.tallevia.smartairshow.signup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.LogInCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.MainActivity;
import com.tallevia.smartairshow.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;

public class SignUpActivity extends AppCompatActivity {
    private AutoCompleteTextView mPhoneView;
    private RadioGroup mrgSex;
    private RadioButton mrbMale, mrbFemale;
    private Spinner mspAgeSection;
    private Spinner mspVisitDate;
    private AutoCompleteTextView mReferrerPhoneView;

    private View mProgressView;
    private View mSignUpFormView;

    /**
     * Form values in the string form sent to GeneralUsage.Register; the asynchronous callbacks in
     * enterAuthCodeProcedure read them after the form may already have changed.
     */
    String regPhone;
    String regSex;
    String regAgeSection;
    String regVisitDate;
    /**
     * Null means no referrer; attemptGetAuthCode turns an empty text field into null before the
     * code request.
     */
    String regReferrerPhone=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A logged-in user skips the layout entirely, so none of the view fields are assigned on
        // this path.
        if(ParseUser.getCurrentUser() != null)
        {
            //画面に飛ばず直接runSignUpSuccessProcedure
            runSignUpSuccessProcedure();
        } else {
            setContentView(R.layout.activity_sign_up);

            ParseConfig.getInBackground();//キャッシュを更新します
            // Set up the sign-up form.
            mPhoneView = (AutoCompleteTextView) findViewById(R.id.phone);
            mrgSex = (RadioGroup) findViewById(R.id.rgSex);
            mrbMale = (RadioButton) findViewById(R.id.rbMale);
            mrbFemale = (RadioButton) findViewById(R.id.rbFemale);
            mspAgeSection = (Spinner) findViewById(R.id.spAgeSection);
            mspVisitDate = (Spinner) findViewById(R.id.spVisitDate);
            mReferrerPhoneView = (AutoCompleteTextView) findViewById(R.id.referrerPhone);

            Button getAuthButton = (Button) findViewById(R.id.get_auth_button);
            getAuthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptGetAuthCode();
                }
            });

            mSignUpFormView = findViewById(R.id.signup_form);
            mProgressView = findViewById(R.id.signup_progress);

            // This runs after every view is bound because restoring a pending request opens the
            // code dialog, whose negative button clears those views.
            checkEnterBeforeProcedure();
        }
    }

    //前にenterしたか確認
    private void checkEnterBeforeProcedure()
    {
        // Reads the "enterAuth" flag from the "signup" file, where the code request sets it and
        // the negative button clears it.
        SharedPreferences sp = getSharedPreferences("signup", 0);
        if(sp.getBoolean("enterAuth", false))
        {
            // The defaults apply only to keys that were never written; an empty referrer is
            // stored as removed and comes back as null.
            regPhone = sp.getString("phone", "12345678901");
            regSex = sp.getString("sex", "male");
            regAgeSection = sp.getString("age", "36-45");
            regVisitDate = sp.getString("visit", "undefined");
            regReferrerPhone = sp.getString("referral", null);
            // Opens the code dialog without requesting a new code; the form stays behind it for
            // when the user chooses to start again.
            enterAuthCodeProcedure();
        }
    }

    //成功の後続
    private void runSignUpSuccessProcedure()
    {
        //主画面を飛ばす
        startActivity(new Intent(SignUpActivity.this, MainActivity.class));

        //サインイン関係のViewを消す
        this.finish();
    }

    //認証コード取得のattemptメソッド
    private void attemptGetAuthCode() {
        // Reset errors.
        mPhoneView.setError(null);
        mReferrerPhoneView.setError(null);

        // データ
        regPhone = mPhoneView.getText().toString();
        regReferrerPhone = mReferrerPhoneView.getText().toString();

        // The checks form an else-if chain, so only the first failing field is reported and
        // focused; e.g. a 10-digit phone shows its error even if sex is also unselected.
        boolean cancel = false;
        View focusView = null;

        //check電話番号
        if (!isChinaPhoneValid(regPhone)) {
            mPhoneView.setError(getString(R.string.error_input_valid_phone));
            focusView = mPhoneView;
            cancel = true;
        }
        //check性別
        else if ((mrgSex.getCheckedRadioButtonId() != mrbMale.getId()) && (mrgSex.getCheckedRadioButtonId() != mrbFemale.getId()))
        {
            // Snackbarを出す
            Snackbar snackbar = Snackbar.make(mSignUpFormView, R.string.error_select_sex, Snackbar.LENGTH_LONG);
            snackbar.show();
            focusView = mrgSex;
            cancel = true;
        }
        //check年齢
        else if (mspAgeSection.getSelectedItemPosition() == 0)
        {
            Snackbar snackbar = Snackbar.make(mSignUpFormView, R.string.error_select_age, Snackbar.LENGTH_LONG);
            snackbar.show();
            focusView = mspAgeSection;
            cancel = true;
        }
        //check来る日
        else if (mspVisitDate.getSelectedItemPosition() == 0)
        {
            Snackbar snackbar = Snackbar.make(mSignUpFormView, R.string.error_select_visit_date, Snackbar.LENGTH_LONG);
            snackbar.show();
            focusView = mspVisitDate;
            cancel = true;
        }
        //check推薦者の電話番号
        else if ((!isChinaPhoneOrReferrerCodeValid(regReferrerPhone)) && (regReferrerPhone.length() != 0))
        {
            mReferrerPhoneView.setError(getString(R.string.error_input_valid_phone_or_referrer_code));
            focusView = mReferrerPhoneView;
            cancel = true;
        }

        //エラーがあるかどうか？
        if (cancel) {
            // エラーがあるEditTextに焦点を当てる
            focusView.requestFocus();
        } else {
            //性別のデータ
            regSex = (mrgSex.getCheckedRadioButtonId() == mrbMale.getId()) ? "male" : "female";
            //年齢のデータ
            switch (mspAgeSection.getSelectedItemPosition())
            {
                // Spinner positions map to fixed strings; e.g. position 4 becomes "36-45", and any
                // position past 7 falls to "undefined".
                case 1://<15歳
                    regAgeSection = "<15";
                    break;
                case 2://16～25
                    regAgeSection = "16-25";
                    break;
                case 3://26～35
                    regAgeSection = "26-35";
                    break;
                case 4://36～45
                    regAgeSection = "36-45";
                    break;
                case 5://46～55
                    regAgeSection = "46-55";
                    break;
                case 6://56～65
                    regAgeSection = "56-65";
                    break;
                case 7:// >65
                    regAgeSection = ">65";
                    break;
                default:
                    regAgeSection = "undefined";
                    break;
            };
            //来る日
            switch (mspVisitDate.getSelectedItemPosition())
            {
                // Position 1 means the visitor is not coming; after registration this string is
                // also used as the push topic name.
                case 1://来ない
                    regVisitDate = "not coming";
                    break;
                case 2://11/1
                    regVisitDate = "11/1";
                    break;
                case 3://2
                    regVisitDate = "11/2";
                    break;
                case 4://3
                    regVisitDate = "11/3";
                    break;
                case 5://4
                    regVisitDate = "11/4";
                    break;
                case 6://5
                    regVisitDate = "11/5";
                    break;
                case 7://6
                    regVisitDate = "11/6";
                    break;
                default:
                    regVisitDate = "undefined";
                    break;
            }

            //推薦者の電話番号
            if(regReferrerPhone.length()==0)
                regReferrerPhone = null;
            // 認証コード取得提案
            getAuthCodeProcedure(GeneralUsage.ShowProgressing(this, R.string.processing));
        }
    }


    //次回のタイムでサインインする時のプロファイル保存
    private void saveCurrentUserProfile()
    {
        // These key names must match the ones checkEnterBeforeProcedure reads back; enterAuth
        // marks that a code is pending.
        SharedPreferences sp = getSharedPreferences("signup", 0);
        sp.edit().putString("phone", regPhone).apply();
        sp.edit().putString("sex", regSex).apply();
        sp.edit().putString("age", regAgeSection).apply();
        sp.edit().putString("visit", regVisitDate).apply();
        sp.edit().putString("referral", regReferrerPhone).apply();
        sp.edit().putBoolean("enterAuth", true).apply();
    }


    //認証コードを取得する
    private void getAuthCodeProcedure(final MaterialDialog progressDg)
    {
        // Sends the phone text from the field, which equals regPhone just validated; the progress
        // dialog is dismissed on both outcomes.
        GeneralUsage.GetAuthCode(mPhoneView.getText().toString(), new GeneralUsage.GetAuthCallback() {
            @Override
            public void onSuccess() {
                progressDg.dismiss();
                // The profile and flag are saved only after the server accepts the request, so a
                // failed request leaves no pending-code state.
                saveCurrentUserProfile();
                enterAuthCodeProcedure();
            }

            @Override
            public void onFail(String err) {

                progressDg.dismiss();
                //エラー表示
                GeneralUsage.ShowErrorDialog(SignUpActivity.this, err);
            }
        });
    }

    //認証コードを入力、サインイン
    private void enterAuthCodeProcedure()
    {

        //ダイアログをポップアップして、5桁の認証コードを入力させます。
        new MaterialDialog.Builder(this)
                .input(R.string.dialog_input_auth_code, 0, false, new MaterialDialog.InputCallback() {
                    // input is the dialog text; inputRange limits it to exactly five characters
                    // before OK accepts it.
                    @Override  public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                        final MaterialDialog md = GeneralUsage.ShowProgressing(SignUpActivity.this, R.string.processing);
                        // Uses the reg* fields rather than the form, so this also works when the
                        // values were restored from preferences.
                        GeneralUsage.Register(regPhone, input.toString(), regSex, regAgeSection,regVisitDate,regReferrerPhone, new GeneralUsage.GetRegisterCallback() {

                            @Override
                            public void onSuccess(String token) {
                                // Turns the token from Register into the current Parse user; on
                                // later launches onCreate sees this user and skips the form.
                                ParseUser.becomeInBackground(token, new LogInCallback() {
                                    @Override
                                    public void done(ParseUser parseUser, ParseException e) {

                                        if(e==null) {
                                            //自動的にトピックにSubscribe
                                            MiPushClient.subscribe(SignUpActivity.this, regVisitDate, null);
                                            //Mixpanelにイベントを送る
                                            HashMap<String,String> dic = new HashMap<>();
                                            // The referrer is added to the analytics properties
                                            // only when one was given.
                                            if(regReferrerPhone != null && regReferrerPhone.length()!=0)
                                                dic.put("推荐者", regReferrerPhone);
                                            GeneralUsage.getMixpanel().identify(regPhone);
                                            GeneralUsage.trackWithoutFilter("注册", dic);
                                        }

                                        // The progress dialog closes on every outcome, but the
                                        // code dialog closes only on success, so after a failure
                                        // the user can enter the code again.
                                        md.dismiss();
                                        if(e==null) {
                                            dialog.dismiss();
                                            runSignUpSuccessProcedure();
                                        }
                                        else
                                            GeneralUsage.ShowErrorDialog(SignUpActivity.this, getString(R.string.error_server_error));
                                    }
                                });
                            }

                            @Override
                            public void onFail(String err) {
                                // The code dialog stays open because autoDismiss is off, so the
                                // user can retry the code.
                                GeneralUsage.ShowErrorDialog(SignUpActivity.this, err);
                                md.dismiss();
                            }
                        });
                    }
                })
                .inputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .inputRange(5,5)
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_again)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        //認証コード入力中のフラグを解除
                        SharedPreferences sp = getSharedPreferences("signup", 0);
                        // Clearing the flag makes the next launch show the form instead of the
                        // code dialog.
                        sp.edit().putBoolean("enterAuth", false).apply();
                        //入力を消す
                        mPhoneView.setText("");
                        mrgSex.clearCheck();
                        mspAgeSection.setSelection(0);
                        mReferrerPhoneView.setText("");

                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 本当の中国のphone番号かどうかチェック
     */
    private boolean isChinaPhoneValid(String phone) {
        // Only the length is checked: any 11-character string passes.
        return phone.length() == 11;
    }

    /**
     * 本当の中国のphone番号あるいはreferrer codeかどうかチェック
     */
    private boolean isChinaPhoneOrReferrerCodeValid(String phone) {
        // Accepts 11 characters for a phone number or 6 for a referrer code; other lengths fail.
        return phone.length() == 11 || phone.length() == 6;
    }

}
