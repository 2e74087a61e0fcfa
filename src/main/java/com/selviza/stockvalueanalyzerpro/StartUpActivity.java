/*
 * Routes app start: it loads the saved settings on the main thread, then opens MainActivity if the
 * non-first-start flag is set, or IntroductionActivity otherwise. It then finishes itself so Back
 * does not return here.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class StartUpActivity extends AppCompatActivity {
    // A hidden activity for checking conditions of run application
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No UI part here
        SettingsHelper.ReadSettings();
        Intent intent;
        if (PublicConst.NonFirstStart) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, IntroductionActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
