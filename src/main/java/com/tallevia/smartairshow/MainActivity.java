package com.tallevia.smartairshow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The main screen, opened after sign-up; its content container holds the tab pages.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
