// Stand-in for Appirater, the "rate this app" prompt: counts the app's launches and shows a plain
// dialog asking to rate the app. "Rate" opens the app's store page when some app on the device
// handles it; nothing is fetched from the network here.
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {

    private static final String PREFS_NAME = "appirater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";

    /**
     * Counts one launch of the app.
     */
    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0);
        prefs.edit().putInt(PREF_LAUNCH_COUNT, launchCount + 1).apply();
    }

    /**
     * Shows the dialog asking to rate the app.
     */
    public static void showRateDialog(final Context context) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate " + appName);
        builder.setMessage("If you like " + appName + ", please take a moment to rate it.");
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No store app on this device.
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
