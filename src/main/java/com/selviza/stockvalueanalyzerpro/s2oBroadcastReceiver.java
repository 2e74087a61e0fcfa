/*
 * Binds a BroadcastReceiver to the single intent action given at construction and passes each
 * received intent to an s2oBroadcastReceiverInterface. Callers pair registerReceiver and
 * unRegisterReceiver on a Context, as WatchListItemViewFragment does in onResume and onPause.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class s2oBroadcastReceiver extends BroadcastReceiver {

    public static final String READ_STOCK_PRICES_FINISHED = "com.selviza.stockvalueanalyzerpro.READ_STOCK_PRICES_FINISHED";
    public static final String SHOW_LEFT_PANEL = "com.selviza.stockvalueanalyzerpro.SHOW_LEFT_PANEL";

    private IntentFilter filter;
    private s2oBroadcastReceiverInterface receiverInterface;

    public s2oBroadcastReceiver(String intentAction, s2oBroadcastReceiverInterface receiverInt) {
        filter = new IntentFilter(intentAction);
        receiverInterface = receiverInt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener, intents are ignored.
        if (receiverInterface != null) {
            receiverInterface.onBroadcastReceive(intent);
        }
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this, filter);
    }

    public void unRegisterReceiver(Context context) {
        // Context.unregisterReceiver throws IllegalArgumentException when this receiver is not
        // registered, so each call must follow a registerReceiver.
        context.unregisterReceiver(this);
    }
}
