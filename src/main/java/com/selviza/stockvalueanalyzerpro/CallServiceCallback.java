/*
 * Callback that receives either a service call's result or its exception.
 */
package com.selviza.stockvalueanalyzerpro;

public interface CallServiceCallback {
    void onServiceCallFinished(Object result, Exception ex);
}
