/*
 * Hosts the app's navigation. A main content container has its fragment swapped by menu items, and
 * on extra-large tablets a left panel holds a list fragment. On the first creation in a process,
 * while the watch lists are not yet loaded, it reads stored settings and watch lists and fetches
 * remote settings. It then requests prices for every stock in every watch list and reports any
 * error, either through a feedback screen or as a message. Subscription validation runs after that
 * fetch, on later creations, on every back stack change and on a settings activity result. A
 * license check runs once per process, and the remembered title survives recreation through the
 * application's in-memory state map.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.sbstrm.appirater.Appirater;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.S2OUserHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements android.support.v4.app.FragmentManager.OnBackStackChangedListener, MyFrameLayout.LayoutTuched, s2oBroadcastReceiverInterface
{
    /**
     * Restores previousTitle from the State that onSaveInstanceState stored under this class's
     * simple name. getFragmentSavedState also nulls that entry, so one saved State is applied to
     * only the next instance.
     */
    public MainActivity()
    {
        State state = (State) MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (state != null)
        {
            state.Restore(this);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this listener every later push or pop runs onBackStackChanged, which keeps the Up
        // button and the subscription check in step.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Stays false unless the watch lists were never read in this process. In that case
        // validation waits for the remote settings callback instead of running near the end of
        // onCreate.
        boolean bFirstStart = false;
        //AppRater
        Appirater.appLaunched(this);

        // Create s2oBroadcastReceiver to receive commands from other fragments/activities
        receiver = new s2oBroadcastReceiver(s2oBroadcastReceiver.SHOW_LEFT_PANEL, this);

        //Read settings
        if (WatchListHelper.WatchListArray == null) {
            // A null WatchListArray means the stored lists have not been read in this process, so
            // this block runs once per process rather than on each recreation.
            bFirstStart = true;
            //Read from memory
            SettingsHelper.ReadSettings();
            // Read Watch list array from local memory
            SettingsHelper.ReadWatchLists();

            // Reset so that the no-connection message can show once more after this start, however
            // many later calls fail.
            PublicConst.setNoInternetConnectionMessageShown(false);

            // The callback runs whether or not the call failed. It requests prices first, then
            // handles the error e if there is one, and then validates with reloadWatchLists true.
            CommonHelper.GetSettings(this, new CallServiceCallback() {
                @Override
                public void onServiceCallFinished(Object data, Exception e) {
                    //Read prices of all stocks in the watch lists
                    ArrayList<StockItem> stockItems = new ArrayList<>();
                    // Flattens the items of every watch list into one list so that prices are read
                    // in a single call. A stock held in two lists is added twice.
                    for (WatchList watchLst : WatchListHelper.WatchListArray)
                    {
                        for (StockItem stockItem : watchLst.StockItems)
                        {
                            stockItems.add(stockItem);
                        }
                    }

                    PublicConst.ReadStockPrices(MainActivity.this, stockItems, null);

                    if (e != null) {
                        // A no-connection error shows its message only if none has shown since the
                        // flag was reset above. Later failures of this kind stay silent.
                        if (e instanceof NoNetworkConnectionException) {
                            //Show message
                            if (!PublicConst.isNoInternetConnectionMessageShown()) {
                                PublicConst.setNoInternetConnectionMessageShown(true);
                                PublicConst.ShowErrorMessage(MainActivity.this, e);
                            }
                        } else {
                            // When automatic feedback is allowed, any other error opens the
                            // feedback screen with the formatted exception. Otherwise the error is
                            // shown as a message.
                            if (PublicConst.AllowSendAutoFeedback) {
                                //Remove old state
                                MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);
                                // Create new fragment and transaction
                                Fragment fragment = new FeedbackFragment();

                                // EXTRA_START_DATA carries the exception text, labelled with where
                                // it happened, into the feedback fragment.
                                Bundle argumentBundle = new Bundle();
                                argumentBundle.putString("EXTRA_START_DATA", PublicConst.PrepareException("MainActivity.onCreate()", e));
                                fragment.setArguments(argumentBundle);

                                FragmentManager fragmentManager = getSupportFragmentManager();
                                // The commit allows state loss because this callback can arrive
                                // after the activity has saved its state, where a plain commit
                                // would throw.
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                // Replace Main fragment
                                fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
                                // Pushed onto the back stack so that Back or Home returns to the
                                // screen underneath.
                                fragmentTransaction.addToBackStack(null);

                                // Commit the transaction
                                fragmentTransaction.commitAllowingStateLoss();
                            } else {
                                //Show message
                                PublicConst.ShowErrorMessage(MainActivity.this, e);
                            }
                        }
                    }

                    //Do weak validation
                    LicenseValidation(true);
                }
            });
        }

        setContentView(R.layout.activity_main);

        // isLandscape is computed only on tablets. On phones it keeps its default of false.
        isTablet = PublicConst.isXLargeTablet();
        if (isTablet)
        {
            isLandscape = PublicConst.isLandscape();
        }

        // Only landscape tablets show both panels side by side. So only there does the holder
        // forward its touches to LayoutTouched and the left panel get a fixed width.
        if (isTablet && isLandscape)
        {
            //Set left panel size to 40% of display
            View leftPanel = findViewById(R.id.left_panel);

            MyFrameLayout holder = (MyFrameLayout) findViewById(R.id.holder);
            holder.layoutTuchedDelegate = this;

            Display display = getWindowManager().getDefaultDisplay();

            int screenWidth;
            // Display.getSize needs API 13 or later. Older versions use the deprecated getWidth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
            } else {
                screenWidth = display.getWidth();
            }

            //For Tablet only
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftPanel.getLayoutParams();
            // Example: a screen 1280 pixels wide gives a left panel of 512 pixels. The int cast
            // drops any fraction.
            params.width = (int)(screenWidth * 0.40);//40% of screen
            leftPanel.setLayoutParams(params);
        }

        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores them itself, and adding them again would stack duplicates. Phones show the
        // watch list view alone, while tablets show the left fragment plus news.
        if (savedInstanceState == null) {
            if (!isTablet)
            {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_content_container, new WatchListItemViewFragment(), WatchListItemViewFragment.class.getSimpleName())
                        .commit();
            }
            else
            {
                //Show left panel and news fragment
                tabletLeftFragment = new TabletLeftFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.left_panel, tabletLeftFragment)
                        .add(R.id.main_content_container, new NewsFragment())
                        .commit();
            }
        }
        else
        {
            // On recreation the left fragment is found again by its container id.
            // onBackStackChanged is called by hand because the listener fires only on later
            // changes. The call restores the Up state and also runs validation.
            tabletLeftFragment = (TabletLeftFragment) getSupportFragmentManager().findFragmentById(R.id.left_panel);
            this.onBackStackChanged();
        }

        //Set HOME action bar button if manually hided
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isTablet && !isLandscape)
        {
            // On portrait tablets the home button toggles the left panel (see OnMenuItemClicked),
            // so it must be enabled even with an empty back stack. The framework action bar is
            // tried first and the support one is the fallback.
            android.app.ActionBar actionBar = this.getActionBar();
            if (actionBar != null)
            {
                actionBar.setHomeButtonEnabled(true);
            }
            else
            {
                android.support.v7.app.ActionBar sActionBar = this.getSupportActionBar();
                if (sActionBar != null)
                    sActionBar.setHomeButtonEnabled(true);
            }
        }

        // On a first start, validation waits for the settings callback. Otherwise it runs now and
        // does not reload the watch lists.
        if (!bFirstStart) {
            //Do weak validation
            LicenseValidation(false);
        }

        // StartSettingsActivity is a public static request flag. It is cleared here so that
        // settings open only once per request, with LinkSelvizaAccount set first.
        if (StartSettingsActivity)
        {
            StartSettingsActivity = false;
            PublicConst.LinkSelvizaAccount = true;
            OnMenuItemClicked(R.id.menu_settings);
        }


        //Licensing
        mHandler = new Handler();

        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        mLicenseCheckerCallback = new MyLicenseCallBack();

        // Construct the LicenseChecker with a policy.
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

        // LicenseChecked is static, so the check runs once per process even when the activity is
        // recreated. The checker itself is still built on every onCreate because onDestroy always
        // calls its onDestroy.
        if (!LicenseChecked) {
            LicenseChecked = true;
            mChecker.checkAccess(mLicenseCheckerCallback);
        }
    }

    /**
     * Set in onCreate from the screen class. It decides the initial fragments, the home-button
     * behaviour and whether touches reach the left fragment.
     */
    public boolean isTablet;
    public boolean isLandscape;
    private Handler mHandler;
    /**
     * Title to put back when leaving the left panel on a portrait tablet. ShowSearchAndList sets
     * it and State carries it across recreation.
     */
    private CharSequence previousTitle;
    /**
     * Listens for SHOW_LEFT_PANEL. It is registered in onResume and unregistered in onPause, so
     * broadcasts sent while the activity is paused are not handled.
     */
    private s2oBroadcastReceiver receiver;
    /**
     * Request code that onActivityResult matches in order to rerun validation with a watch list
     * reload.
     */
    static final int START_SETTINGS_ACTIVITY = 1;
    public static boolean StartSettingsActivity;
    private TabletLeftFragment tabletLeftFragment;
    private static boolean LicenseChecked;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the license checker that onCreate created.
        mChecker.onDestroy();
    }

    @Override
    protected void onResume() {
        // Register BroadcastReceiver
        receiver.registerReceiver(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregister BroadcastReceiver
        receiver.unRegisterReceiver(this);
        super.onPause();
    }

    /**
     * When the subscription flag is inactive, shows a message whose callback opens settings, but
     * not while settings already fill the main container. When the flag is active and
     * reloadWatchLists is true, fetches the watch lists again.
     */
    private void LicenseValidation(boolean reloadWatchLists)
    {
        //Check for subscription expiration
        if (!PublicConst.IsUserSubscriptionActive)
        {
            //Show message and back to settings (not over the settings page the message sends the user to)
            if (!(getSupportFragmentManager().findFragmentById(R.id.main_content_container) instanceof SettingsFragment))
                PublicConst.LicenseValidationMessage(this, new CallServiceCallback() {
                    @Override
                    public void onServiceCallFinished(Object data, Exception e) {
                        //Back to settings page
                        OnMenuItemClicked(R.id.menu_settings);
                    }
                });
        }
        else
        {
            if (reloadWatchLists)
            {
                //Reload Watch lists
                S2OUserHelper.watchListGetList(new CallServiceCallback() {
                    @Override
                    public void onServiceCallFinished(Object data, Exception e) {
                        if (e ==null) {
                            //Notify UI about changes
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // Errors are ignored. A successful fetch notifies the watch lists
                            // screen only if it is attached under its class-name tag.
                            WatchListsFragment fragment = (WatchListsFragment)fragmentManager.findFragmentByTag(WatchListsFragment.class.getSimpleName());
                            if (fragment !=null)
                            {
                                fragment.NotifyDataChanged();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Hides the soft keyboard if any view has focus, before any item is handled.
        if (this.getCurrentFocus()!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }


        // OnMenuItemClicked returns true only for the items it handles completely. All others go
        // to the superclass.
        boolean bRes = this.OnMenuItemClicked(item.getItemId());

        if (bRes)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes a menu id to its action. Most screen items first clear the whole back stack and drop
     * the target fragment's saved state so that it starts afresh. They then replace the main
     * container and push one entry, so Back leads to the base screen.
     */
    private boolean OnMenuItemClicked(int itemId) {
        // Repeated here because onCreate and callbacks call this method directly, not only through
        // onOptionsItemSelected.
        if (this.getCurrentFocus()!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        //Show hide left part
        if (itemId == android.R.id.home) {
            //HOME button
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return true;
            } else if (isTablet && !isLandscape) {
                //Show/Hide left part
                if (findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
                    ShowSearchAndList();
                } else {
                    ShowMainContent();
                }
                return true;
            }
        } else if (itemId == R.id.menu_left_panel) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Send broadcast to hide-show left panel
            Intent intent = new Intent(s2oBroadcastReceiver.SHOW_LEFT_PANEL);
            MyApplication.getAppContext().sendBroadcast(intent);
            return true;
        } else if (itemId == R.id.menu_settings) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // Create new fragment and transaction
            Fragment fragment = new SettingsFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
            return true;
        } else if (itemId == R.id.menu_news) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Remove old state
            MyApplication.getMyApplication().setFragmentSavedState(NewsFragment.class.getSimpleName(), null);

            // Create new fragment and transaction
            Fragment fragment = new NewsFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
            return true;
        }
        else if (itemId == R.id.menu_watch_list_authorized)
        {
            //Remove child from left container
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Remove old state
            MyApplication.getMyApplication().setFragmentSavedState(WatchListsFragment.class.getSimpleName(), null);

            // Create new fragment and transaction
            Fragment fragment = new WatchListsFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();

            // On a portrait tablet with the left panel open, the panel is closed so that the newly
            // opened lists are visible.
            View lnPanel = findViewById(R.id.left_panel);
            if (PublicConst.isXLargeTablet() && !PublicConst.isLandscape() && lnPanel.getVisibility()==View.VISIBLE)
            {
                ShowMainContent();
            }
            return true;
        }
        else if (itemId == R.id.menu_pick_a_stock)
        {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Remove old state
            MyApplication.getMyApplication().setFragmentSavedState(PickAStockFragment.class.getSimpleName(), null);

            // Create new fragment and transaction
            Fragment fragment = new PickAStockFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
            return true;
        }
        else if (itemId == R.id.menu_faq)
        {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Remove old state
            MyApplication.getMyApplication().setFragmentSavedState(FAQFragment.class.getSimpleName(), null);

            // Create new fragment and transaction
            Fragment fragment = new FAQFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
            return true;
        }
        else if (itemId == R.id.menu_tutorial)
        {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Remove old state
            MyApplication.getMyApplication().setFragmentSavedState(TutorialsFragment.class.getSimpleName(), null);

            // Create new fragment and transaction
            Fragment fragment = new TutorialsFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
            return true;
        }
        else if (itemId == R.id.menu_feedback)
        {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Remove old state
            MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);

            // Create new fragment and transaction
            Fragment fragment = new FeedbackFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
            return true;
        }
        else if (itemId == R.id.menu_earnings_calendar)
        {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                //Clear backstack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //Remove old state
            MyApplication.getMyApplication().setFragmentSavedState(EarningsCalendarFragment.class.getSimpleName(), null);

            // Create new fragment and transaction
            Fragment fragment = new EarningsCalendarFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace Main fragment
            fragmentTransaction.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
            return true;
        }
        else if (itemId == R.id.menu_rate_the_app)
        {
            Appirater.showRateDialog(MainActivity.this);
            return true;
        }
        else if (itemId == R.id.menu_introduction)
        {
            //Clear saved map
            MyApplication.getMyApplication().ClearSavedStateMap();
            // The saved state map is cleared so that every screen starts fresh after the
            // introduction. This activity finishes so that it does not stay underneath.
            Intent newActivity = new Intent(this, IntroductionActivity.class);
            this.startActivity(newActivity);
            this.finish();
        }
        else if (itemId == R.id.menu_refresh)
        {
            // Refreshes the fragments in both containers, each only if it implements
            // RefreshInterface.
            Fragment fragment = fragmentManager.findFragmentById(R.id.main_content_container);
            if (fragment instanceof RefreshInterface)
            {
                ((RefreshInterface)fragment).Refresh();
            }

            fragment = fragmentManager.findFragmentById(R.id.left_panel);
            if (fragment instanceof RefreshInterface)
            {
                ((RefreshInterface)fragment).Refresh();
            }
        }
        return false;
    }

    /**
     * Acts only on extra-large tablets. It shows the left panel in place of the main container,
     * clears the list selection through the left fragment and enables Up. In portrait it remembers
     * the current title before replacing it.
     */
    public void ShowSearchAndList()
    {
        if (!PublicConst.isXLargeTablet())
            return;

        View lnPanel = findViewById(R.id.left_panel);
        View lnContainer = findViewById(R.id.main_content_container);

        //Unselect item in List
        if (tabletLeftFragment !=null) {
            tabletLeftFragment.RightPartTouched();
        }

        lnPanel.setVisibility(View.VISIBLE);
        lnContainer.setVisibility(View.GONE);

        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (!PublicConst.isLandscape())
        {
            // Kept so that ShowMainContent can put this title back.
            previousTitle = this.getTitle();
            this.setTitle(getString(R.string.pick_a_stock_and_history));
        }
    }

    /**
     * Reverses ShowSearchAndList on extra-large tablets. Up is shown only when the back stack has
     * entries, and the remembered title comes back only if it is non-empty.
     */
    public void ShowMainContent()
    {
        if (!PublicConst.isXLargeTablet())
            return;

        View lnPanel = findViewById(R.id.left_panel);
        View lnContainer = findViewById(R.id.main_content_container);

        lnPanel.setVisibility(View.GONE);
        lnContainer.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();

        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(fragmentManager.getBackStackEntryCount() > 0);

        if (previousTitle!=null && previousTitle.length() > 0)
            this.setTitle(previousTitle);
    }

    /**
     * Up follows whether any back stack entry exists. Every change also reruns validation without
     * reloading the lists, so switching screens can bring up the subscription message.
     */
    @Override
    public void onBackStackChanged()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar !=null)
            if (fragmentManager.getBackStackEntryCount() > 0)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            else
            {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }

        //Do weak validation
        this.LicenseValidation(false);
    }

    /**
     * Only START_SETTINGS_ACTIVITY results are handled, whatever the resultCode. Each one
     * revalidates and reloads the watch lists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode){
            case(START_SETTINGS_ACTIVITY) : {
                this.LicenseValidation(true);
                break;
            }
        }
    }

    /**
     * Called for each touch event dispatched into the holder, which is wired only on landscape
     * tablets. The touch is passed to the left fragment's RightPartTouched.
     */
    @Override
    public void LayoutTouched() {
        //Close left panel
        if (isTablet || isLandscape)
        {
            if (tabletLeftFragment != null)
            {
                tabletLeftFragment.RightPartTouched();
            }
        }
    }

    /**
     * Refreshes the fragment in the left panel, only if it implements RefreshInterface.
     */
    public void WatchListChanged() {
        //Notify UI about changes
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.left_panel);
        if (fragment instanceof RefreshInterface)
        {
            ((RefreshInterface)fragment).Refresh();
        }
    }

    @Override
    public void onBroadcastReceive(Intent intent) {
        // Each SHOW_LEFT_PANEL broadcast toggles the left panel. On screens that are not
        // extra-large, both Show methods return at once.
        if (intent.getAction().equals(s2oBroadcastReceiver.SHOW_LEFT_PANEL))
        {
            if (findViewById(R.id.left_panel).getVisibility()!=View.VISIBLE)
            {
                ShowSearchAndList();
            }
            else
            {
                ShowMainContent();
            }
        }
    }

    /**
     * Stores a State snapshot under this class's simple name. The constructor of the next instance
     * takes that entry and clears it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        //Saved state
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());
        super.onSaveInstanceState(outState);
    }

    /**
     * Inner class, so its constructor reads previousTitle from the activity that is saving.
     * Restore copies the title into the new activity.
     */
    private class State
    {
        public State()
        {
            title = previousTitle;
        }
        CharSequence title;

        public void Restore(MainActivity mainActivity)
        {
            mainActivity.previousTitle = title;
        }
    }

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private LicenseCheckerCallback mLicenseCheckerCallback;
    /**
     * Created on every onCreate, so it exists by the time onDestroy calls its onDestroy.
     */
    private LicenseChecker mChecker;

    /**
     * Public key that the license checker uses to verify signed license responses.
     */
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAonwtDS+trPLdtxcYEemKyQoyq0FyiDknY6blkci0eq3NH2+GmbH+WEBsCS7uf32gA2jGUGERGrNMUawo85uXxryE7v5TjLIXLFBI48OnxYLQ5cUTH1ysBIlsxOl3+/S4jJqAZXOfZBEpX4MPqgASIBLOKEWjUsD2LfwAV1nBlc51eJnEvpTkC/z7dC2qrQpYg9/+3f+/cbP8k/9+sq5/kZSwh+R7sugbJ6nd2K4yRfh0n5d/9uSNse5WAgFHzGXhPMrFx38cyYqrSsfs727ph7qaXMM0s5UKLg1swn7K43E9jyJmhjdCuOf6uP5RHUUZuXaaCxv30nHWimrsPlMc8wIDAQAB";

    /**
     * Receives the license check result. Each outcome is only logged, and once the activity is
     * finishing nothing is done.
     */
    private class MyLicenseCallBack implements LicenseCheckerCallback{

        @Override
        public void allow(int reason) {
            if (isFinishing()) {
                return;
            }

            Log.i("License", "Accepted!");
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            Log.i("License", "Denied!");
            // reason is the library's integer code, logged as is.
            Log.i("License", "Reason for denial: " + reason);
        }

        @Override
        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            Log.i("License", "Error:" + errorCode);
        }
    }
}
