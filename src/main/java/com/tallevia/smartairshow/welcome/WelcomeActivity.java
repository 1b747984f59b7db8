/*
 * Decides at launch between moving on and showing the welcome pager. A cached Parse user sends it
 * straight to SignUpActivity and closes this screen; otherwise each page fragment is built on
 * demand, with its index as the page argument.
 */
package com.tallevia.smartairshow.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.parse.ParseUser;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.signup.SignUpActivity;

/**
 * The launcher: the four welcome pages on a first run; with a cached session it hands on to
 * SignUpActivity, which opens the main screen without the form.
 */
public class WelcomeActivity extends AppCompatActivity {
    private static final int NUM_PAGES = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish removes this screen from the back stack, and return stops before any layout is
        // set.
        if (ParseUser.getCurrentUser() != null) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter may drop off-screen pages and call getItem for them again, so
        // each call must build a fresh fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle arg = new Bundle();
                // Positions run from 0 to NUM_PAGES - 1, so here from 0 to 3.
                arg.putInt("page", position);
                Fragment page = new ScreenSlidePageFragment();
                page.setArguments(arg);
                return page;
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }
        });
    }
}
