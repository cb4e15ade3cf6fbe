package com.bridaren.mood;

import android.support.v7.app.AppCompatActivity;

/**
 * The pro upgrade screen.
 */
public class UpgradeActivity extends AppCompatActivity {
}
