/*
 * Welcome screen activity that only shows the activity_welcome layout and adds no behaviour beyond
 * the base class.
 */
package com.selrora.minis;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {



    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);



    }

}
