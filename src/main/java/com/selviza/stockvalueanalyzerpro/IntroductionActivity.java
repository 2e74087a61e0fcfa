/*
 * Runs a three-step introduction in a full-screen activity that shows Introduction1Fragment,
 * Introduction2Fragment or Introduction3Fragment according to StepNumber. The pages move through
 * the NexrPrevInterface calls Next and Prev. The current step survives recreation through the
 * inner State object, which is kept in the application's saved-state map under the class's simple
 * name and restored in the constructor. onCreate records that the first start is done, and
 * StartMainActivity clears the saved-state map before opening MainActivity and finishing.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public class IntroductionActivity extends AppCompatActivity implements NexrPrevInterface {
    /**
     * A value of 0 means no step is set, and onCreate turns it into 1. Next and Prev keep it
     * between 1 and 3.
     */
    private int StepNumber=0;

    private class State {
        public int currentStep = StepNumber;

        public void Restore(IntroductionActivity f) {
            f.StepNumber = currentStep;
        }
    }

    public IntroductionActivity(){
        State activityState = (State)MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if(activityState!=null) {
            activityState.Restore(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // From O_MR1 onward the lock screen is dismissed through KeyguardManager. Earlier versions
        // use the window flag instead. Both paths make the window full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    );
        }
        setContentView(R.layout.activity_introduction);
        if(StepNumber==0){
            StepNumber=1;
        }
        LoadFrame();
        // Saved each time the activity is created, marking that the first start has taken place.
        PublicConst.NonFirstStart=true;
        SettingsHelper.SaveSettings();
    }


    public void LoadFrame() {
        Fragment fragment = null;

        // 0 loads the first page just as 1 does. Any value outside 0 to 3 leaves the current
        // fragment in place.
        switch (StepNumber) {
            case 0:
            case 1:
                fragment = new Introduction1Fragment();
                break;
            case 2:
                fragment = new Introduction2Fragment();
                break;
            case 3:
                fragment = new Introduction3Fragment();
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The content is replaced without a back stack entry, so Back does not step through
            // the pages.
            fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void Next() {
        // Example: at step 3 a Next call does nothing. From step 2 it moves to 3 and loads
        // Introduction3Fragment.
        if(StepNumber==3)return;
        StepNumber++;
        LoadFrame();
    }

    @Override
    public void Prev() {
        // Example: at step 1 a Prev call does nothing. From step 2 it moves back to 1.
        if(StepNumber<2)return;
        StepNumber--;
        LoadFrame();
    }

    public void StartMainActivity(boolean SettingsRequested)
    {
        // The saved-state map is cleared before leaving, so state stored under class names, such
        // as this activity's step, is not restored later.
        MyApplication.getMyApplication().ClearSavedStateMap();
        Intent intent = new Intent(this, MainActivity.class);
        if(SettingsRequested){
            // Sets the static StartSettingsActivity flag on MainActivity before the intent is
            // started.
            MainActivity.StartSettingsActivity=true;
        }
        startActivity(intent);
        finish();
    }
}
