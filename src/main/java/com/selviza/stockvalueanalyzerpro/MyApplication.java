/*
 * Holds process-wide objects: a static application context and instance, both set in onCreate, and
 * an in-memory map from screen class names to saved state objects. Screens put a state object into
 * the map before recreation and take it back afterwards. A read nulls the entry, so each state is
 * restored at most once, and the map lasts only as long as the process. Also builds simple dialogs
 * that have one OK button.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application
{
    private static Context context;

    private Map<String, Object> savedStateMap;
    @Override
    public void onCreate()
    {
        // Created before the statics are set, so the map already exists whenever getMyApplication
        // returns non-null.
        savedStateMap = new HashMap<>();
        super.onCreate();
        MyApplication.context = getApplicationContext();
        myApplication = this;
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    private static MyApplication myApplication;
    public static MyApplication getMyApplication()
    {
        return myApplication;
    }

    //Save fragment state in memory
    public void setFragmentSavedState(String key, Object data)
    {
        savedStateMap.put(key, data);
    }

    //Get Fragment State from memory and remove it
    public Object getFragmentSavedState(String key)
    {
        // The key stays in the map with a null value, so a second read returns null.
        Object data = savedStateMap.get(key);
        savedStateMap.put(key, null);
        return data;
    }

    public void ClearSavedStateMap()
    {
        savedStateMap.clear();
    }


    /**
     * The OK button cancels the dialog, and setCancelable(true) also lets Back close it.
     */
    public static void createAndShowDialog(final String message, final String title, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setTitle(title).setCancelable(true)
                .setNegativeButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
