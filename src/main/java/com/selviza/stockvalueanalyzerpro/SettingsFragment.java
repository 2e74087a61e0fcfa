/*
 * Shows the settings screen and handles its two clickable entries: linking or unlinking a site
 * account, and showing the disclaimer. onCreatePreferences fills the summaries from the default
 * SharedPreferences. If PublicConst asks for it, onCreatePreferences also opens the link dialog
 * once, by calling onPreferenceClick after a short delay. Linking goes through LinkAccount, which
 * collects a name and password, then ValidateAccount, which authenticates on an AsyncTask. On
 * success it stores the returned access key, saves and reloads the watch lists, re-reads server
 * settings and fetches the server's lists in a chain of callbacks behind one progress dialog.
 * onStop re-reads settings and broadcasts READ_STOCK_PRICES_FINISHED so receivers redraw.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.S2OUserHelper;

public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey); // Load the preferences from an XML resource

        // Set the action handler, and assign values for a site linked account
        final Preference loginNamePreference = findPreference(getString(R.string.settings_site_login_name_key));
        // The same preferences object is reused below for the watch-list limits, so it is taken
        // once from the login preference's context.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(loginNamePreference.getContext());
        loginNamePreference.setOnPreferenceClickListener(this);
        if(loginNamePreference.getKey().equals(getString(R.string.settings_site_login_name_key))) {
            // An empty stored login name means no account is linked, so the summary shows
            // standalone mode; otherwise the name is formatted into the switch-to-standalone text.
            String loginName = sharedPrefs.getString(getString(R.string.settings_site_login_name_key), getString(R.string.empty_string));
            if(loginName.length() == 0) {
                loginNamePreference.setSummary(getString(R.string.setting_standalone_mode));
            } else {
                loginNamePreference.setSummary(String.format(getString(R.string.settings_switch_to_standalone), loginName));
            }
        }
        // The flag is cleared before posting, so the link dialog opens only once per request even
        // if the preferences are created again.
        if(PublicConst.LinkSelvizaAccount) {
            PublicConst.LinkSelvizaAccount = false;
            // A Handler made here posts to this thread's looper, so the click runs after
            // onCreatePreferences has returned, 100 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    onPreferenceClick(loginNamePreference);
                }
            }, 100);
        }

        Preference disclaimerLink = findPreference(getString(R.string.settings_disclaimer_key));
        disclaimerLink.setOnPreferenceClickListener(this);

        // Load max watch list quantity from preferences and assign for display
        Integer maxWatchListQuantity = sharedPrefs.getInt(getString(R.string.settings_max_watch_list_quantity_key), 1);
        // If nothing is stored, the summary shows 1.
        findPreference(getString(R.string.settings_max_watch_list_quantity_key)).setSummary(maxWatchListQuantity.toString());

        // The count is read under the items-per-watch-list key but shown on the list-items-count
        // preference; 30 is shown when nothing is stored.
        Integer maxListItemsCount = sharedPrefs.getInt(getString(R.string.settings_max_items_per_watch_list_key), 30);
        findPreference(getString(R.string.settings_max_list_items_count_key)).setSummary(maxListItemsCount.toString());

        // Show version of application
        Preference versionPref = findPreference(getString(R.string.application_version_key));
        PackageManager manager = versionPref.getContext().getPackageManager();
        // Any failure while looking up the package, such as a name not found, leaves an empty
        // version summary instead of crashing the screen.
        try {
            versionPref.setSummary(manager.getPackageInfo(versionPref.getContext().getPackageName(), 0).versionName);
        } catch (Exception e) {
            Log.e("SettingsActivity", "Error getting version");
            versionPref.setSummary("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment must be hosted by MainActivity, because the cast fails for any other
        // activity; a null activity just skips the title.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.settings_header));
        }
        return view;
    }

    // For sending intent to reset settings in the main activity
    @Override public void onStop() {
        // Re-read settings from the service
        SettingsHelper.ReReadAllSettings(null);
        // The shared watch list is re-sorted before the broadcast, so receivers that redraw on
        // READ_STOCK_PRICES_FINISHED see it in the current order.
        WatchListHelper.ReSortList();
        Intent intent = new Intent(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED);
        MyApplication.getAppContext().sendBroadcast(intent);
        super.onStop();
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // The stored access key, not the login name, decides the action: an empty key opens a
        // blank link dialog, and a present key asks to unlink.
        if(preference.getKey().equals(getString(R.string.settings_site_login_name_key))) {
            String accessKey = sharedPrefs.getString(getString(R.string.settings_site_key_access_key), getString(R.string.empty_string));
            //If the site key access string not found then ask the name/password
            if(accessKey.length() == 0) {
                LinkAccount(preference, "", "");
            } else {
                // The unlink confirmation updates the two limit summaries twice: at once from the
                // current PublicConst values, and again when the service settings arrive. If that
                // call fails, the first values stay.
                new android.app.AlertDialog.Builder(preference.getContext())
                        .setTitle(getString(R.string.settings_unlink_account_header))
                        .setMessage(getString(R.string.setting_unlink_account_message))
                        .setNegativeButton(getString(R.string.no), null)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                PublicConst.SetDemoMode(preference.getContext(), false);
                                findPreference(getString(R.string.settings_max_watch_list_quantity_key)).setSummary(Integer.toString(PublicConst.getMaxWatchListQuantity()));
                                findPreference(getString(R.string.settings_max_list_items_count_key)).setSummary(Integer.toString(PublicConst.MaxItemsPerWatchList));
                                preference.setSummary(getString(R.string.setting_standalone_mode));
                                SettingsHelper.ReReadAllSettings(new CallServiceCallback() {
                                    @Override
                                    public void onServiceCallFinished(Object result, Exception exception) {
                                        if(exception != null) {
                                            return;
                                        }
                                        findPreference(getString(R.string.settings_max_watch_list_quantity_key)).setSummary(Integer.toString(PublicConst.getMaxWatchListQuantity()));
                                        findPreference(getString(R.string.settings_max_list_items_count_key)).setSummary(Integer.toString(PublicConst.MaxItemsPerWatchList));
                                    }
                                });
                            }
                        })
                        .show();
            }
            // Returning true marks the click as handled; keys other than the two handled here
            // return false and get the default preference handling.
            return true;
        } else if(preference.getKey().equals(getString(R.string.settings_disclaimer_key))) {
            new android.app.AlertDialog.Builder(preference.getContext())
                    .setTitle(getString(R.string.settings_disclaimer))
                    .setMessage(getString(R.string.settings_disclaimer_text))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        // The listener does nothing, so OK only closes the dialog.
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    })
                    .show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the account dialog with the given name and password already filled in. The first call
     * passes blanks; the retry after a rejected login passes back what the user typed. Yes hands
     * the current field text to ValidateAccount, and No just closes the dialog.
     */
    private void LinkAccount(final Preference preference, String loginName, String password) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Needs an attached fragment, since getActivity() supplies both the dialog context and the
        // inflater.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null root because the dialog supplies the parent view.
        View v = inflater.inflate(R.layout.prefernces_user_account, null);
        final EditText loginNameEdit = (EditText) v.findViewById(R.id.loginname);
        final EditText passwordEdit = (EditText) v.findViewById(R.id.password);
        loginNameEdit.setText(loginName);
        passwordEdit.setText(password);
        builder.setView(v)
                // Add action buttons
                .setTitle(getString(R.string.settings_link_account_header))
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        ValidateAccount(preference, loginNameEdit.getText().toString(), passwordEdit.getText().toString());
                    }
                });
        builder.create().show();
    }

    /**
     * Checks the credentials off the UI thread, then on the UI thread either links the account and
     * syncs, or shows why it failed. The progress dialog is dismissed on every path: on a
     * server-settings error, after the watch-list fetch, or in the failure branch.
     */
    private void ValidateAccount(final Preference preference, final String accountName, final String password) {
        // Here is used the local progress dialog box until sync will finish
        final AlertDialog progress = CustomProgressDialog.getProgressDialog(getActivity(), "account validating");

        new AsyncTask<Void, Void, String>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask runs the second after the
            // first has finished, so the value is seen there.
            Exception exception = null;
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // Quote characters are stripped from the returned key. If the call throws,
                    // result stays "" and the exception is kept, so both a rejection and an error
                    // reach onPostExecute as an empty string.
                    result = S2OUserHelper.userAuthenticate(accountName, password);
                    result = result.replace("\"", "");
                } catch (Exception e) {
                    exception = e;
                }
                return result;
            }
            @Override
            protected void onPostExecute(final String result) {
                // Any non-empty result is taken as the access key for the account.
                if(result.length() > 0) {
                    // Order matters: SiteKeyAccess is still the old value here, so the current
                    // lists are saved to the file for the old link state. ReadWatchLists below
                    // runs after the new key is set, so it loads the linked file.
                    SettingsHelper.WriteWatchLists();
                    final TextView text = (TextView) progress.findViewById(R.id.text_view_label);
		    text.setText(getString(R.string.settings_synchronization));
                    PublicConst.setSiteLoginName(accountName);
                    PublicConst.SiteKeyAccess = result;
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(getString(R.string.settings_site_login_name_key), accountName);
                    editor.putString(getString(R.string.settings_site_key_access_key), result);
                    // commit writes the name and key at once, before the background SaveSettings
                    // runs.
                    editor.commit();
                    SettingsHelper.SaveSettings();
                    preference.setSummary(String.format(getString(R.string.settings_switch_to_standalone), accountName));
                    SettingsHelper.ReadWatchLists();
                    // The following steps run only inside this callback, so the server's limits
                    // are known before the lists are fetched.
                    SettingsHelper.ReReadAllSettings(new CallServiceCallback() {
                        @Override
                        public void onServiceCallFinished(Object result, Exception exception) {
                            // On a settings error, the chain stops here and the server's watch
                            // lists are not fetched.
                            if(exception != null) {
                                progress.dismiss();
                                PublicConst.ShowErrorMessage(getActivity(), exception);
                                return;
                            }
                            findPreference(getString(R.string.settings_max_watch_list_quantity_key)).setSummary(Integer.toString(PublicConst.getMaxWatchListQuantity()));
                            findPreference(getString(R.string.settings_max_list_items_count_key)).setSummary(Integer.toString(PublicConst.MaxItemsPerWatchList));
                	    text.setText("Watch list synchronization");
			    // Read new watch list from the service
                            WatchListHelper.WatchListArray.clear();
                            WatchListHelper.setCurrentWatchListIndex(0);
                            S2OUserHelper.watchListGetList(new CallServiceCallback() {
                                @Override
                                public void onServiceCallFinished(Object result, Exception exception) {
                                    // This callback does not check its exception, so on success or
                                    // failure the list is sorted, the progress closed and
                                    // READ_STOCK_PRICES_FINISHED broadcast.
                                    WatchListHelper.ReSortList();
                                    progress.dismiss();
                                    Intent intent = new Intent(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED);
                                    preference.getContext().sendBroadcast(intent);
                                    // Without an active subscription, the summary goes back to
                                    // standalone text and the license message is shown, even
                                    // though the access key stays stored.
                                    if(!PublicConst.IsUserSubscriptionActive) {
                                        preference.setSummary(getString(R.string.setting_standalone_mode));
                                        PublicConst.LicenseValidationMessage(getActivity(), null);
                                    }
                                }
                            });
			}
		    });
		} else {
			// With an exception, the error is shown. Without one, the service rejected the name or
			// password, and Yes reopens the account dialog with the same values for another try.
			progress.dismiss();
			if (exception != null) {
				PublicConst.ShowErrorMessage(getActivity(), exception);
			} else {
				new android.app.AlertDialog.Builder(preference.getContext())
				.setTitle(getString(R.string.settings_link_account_header))
				.setMessage(getString(R.string.settings_account_name_or_password_is_wrong))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							  		public void onClick(DialogInterface arg0, int arg1) {
										LinkAccount(preference, accountName, password);
							  		}
								  })
						.show();
			}
                }
                super.onPostExecute(result);
            }
        }.execute();
    }
}
