/*
 * Callback through which s2oBroadcastReceiver hands over each received intent.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;

public interface s2oBroadcastReceiverInterface {
    public void onBroadcastReceive(Intent intent);
}
