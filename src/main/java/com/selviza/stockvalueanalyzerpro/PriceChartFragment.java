package com.selviza.stockvalueanalyzerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.matabii.dev.scaleimageview.ScaleImageView;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.lang.ref.SoftReference;

/**
 * Shows a server-rendered price chart image in a zoomable view. The bitmap is held through a
 * SoftReference, so the garbage collector may drop it under memory pressure. A cleared reference
 * counts as "not downloaded" and triggers a new download.
 */
public class PriceChartFragment extends Fragment
        implements RefreshInterface {

    private StockItem stock;//Stock item, which price chart is being displayed
    private ScaleImageView imageView; //ImageView, which displays price chart
    private ProgressBar progressBar;//Progress bar is shown when image is being downloaded
    private boolean isRefreshStarted;//Flag to check if image download already started

    /**
     * The reference itself, not the pixels, goes into the saved State, so a restored fragment may
     * find it already cleared.
     */
    SoftReference<Bitmap> bitmap;
    private AlertDialog dialog;//Alert dialog is shown if out of memory or chart is not available

    //Constructor, that restores the state of the fragment from previous
    public PriceChartFragment() {
        //Restore fragment state saved last time
        State savedState = (State)MyApplication.getMyApplication().getFragmentSavedState(getClass().getSimpleName());
        // All instances share one saved slot, keyed by the simple class name.
        if(savedState != null)//If fragment state was saved
            savedState.Restore(this); //Restore fragment's members from the saved object
    }//Ctor

    //<editor-fold desc="State">

    public static class State {
        /**
         * Snapshot of the fragment's fields, taken when onSaveInstanceState creates the State. It
         * keeps no reference to the fragment, so the old fragment, its views and the bitmap they
         * show can be freed.
         */
        public StockItem stockItem;//Stock item, which price chart is being displayed
        public SoftReference<Bitmap> bitmapState;

        public State(PriceChartFragment fragment) {
            stockItem = fragment.stock;
            bitmapState = fragment.bitmap;
        }

        //Set fragment's members from the state object
        public void Restore(PriceChartFragment fragment){
            fragment.stock = stockItem; //Stock item, which price chart is being displayed
            fragment.bitmap = bitmapState;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Callbacks">

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_price_chart, container, false);

        isRefreshStarted = false;//Image download not yet started
        setHasOptionsMenu(true);//Options menu

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);//Get progress bar instance

        imageView = (ScaleImageView) rootView.findViewById(R.id.image_view);//Get ImageView instance

        Bundle arg = getArguments();//Get passed arguments, needed to start the fragment

        Gson gson = new Gson();
        // A restored stock takes precedence. The JSON argument is parsed only when nothing was
        // restored.
        if(stock == null)
            if(arg != null && arg.containsKey("EXTRA_START_DATA"))
                stock = gson.fromJson(arg.getString("EXTRA_START_DATA"), StockItem.class);

        // Past this point the stock must be non-null.
        getActivity().setTitle(stock.Identifier + ":" + stock.CountryCode + " " + getString(R.string.title_activity_price_chart));//Set fragment name

        // A cached bitmap avoids a download. A cleared soft reference falls through to Refresh().
        if(bitmap != null && bitmap.get() != null) {//If image already downloaded
            imageView.setImageBitmap(bitmap.get());//Set image
        } else //If image isn't stored
            Refresh();//Start image download

        return rootView;
    }//onCreateView

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        MyApplication.getMyApplication().setFragmentSavedState(getClass().getSimpleName(), new State(this));
        super.onSaveInstanceState(savedInstanceState);
    }//onSaveInstanceState

    @Override
    public void onDestroy() {
        if (dialog != null)//If an error dialog is still displayed
            dialog.dismiss();
        super.onDestroy();
    }//onDestroy

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.price_chart_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {//If menu selected
            Refresh();//Download image
            return true;
        }//if

        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected

    @SuppressWarnings("deprecation")
    @Override
    public void Refresh() {
        // Only one download runs at a time. The flag is reset in the callback, and onCreateView
        // also resets it.
        if(isRefreshStarted) //Check if image download in  progress
            return;//if

        isRefreshStarted = true;//Loading in progress

        final Activity activity = getActivity(); //Used in the method below Refresh
        //Get screen resolution (depending on SDK version to eliminate SDK Issues on early SDKs)
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width;
        int height;
        // Display.getSize() exists only from API 13, so older devices use the deprecated getters.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = display.getWidth();//Use deprecated method (API 12 or below)
            height = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);//Use new method (API 13 or above)
            width = size.x;
            height = size.y;
        }

        //We need size larger than the device screen size, because we need to scaleImageView
        int size = width > height ? width : height;
        // Compound assignment on an int truncates the result. For example, 1920x1080 gives
        // 1920*1.2 = 2304, and 1001 gives 1201.2, stored as 1201.
        size *= 1.2;

        progressBar.setVisibility(View.VISIBLE);//Show progress bar

        // Clearing the shared flag lets each refresh show the no-network message once again.
        PublicConst.setNoInternetConnectionMessageShown(false);

        //Perform download the chart image
        StockAnalyzerHelper.getPriceChartImgURL(activity, stock, size, new CallServiceCallback() {
            @Override//Called after the stocks are returned from calling of service
            public void onServiceCallFinished(Object data, Exception e) {

                // When the fragment has been closed, the flag and progress bar are left untouched.
                // A new view resets the flag in onCreateView.
                if (PriceChartFragment.this.getActivity() == null) {
                    return; //If fragment already closed
                }//if

                if (e == null && data != null) {//If no error occurred and image is available

                    // The service is expected to return raw image bytes for a successful call.
                    byte[] img = (byte[])data;//Convert from Object

                    try {
                        // Decoding a screen-sized image can run out of memory. Only the decode and
                        // the assignment sit inside the catch.
                        bitmap = new SoftReference<>(BitmapFactory.decodeByteArray(img, 0, img.length));//Convert bytes to Bitmap;

                        imageView.setImageBitmap(bitmap.get());//Set Bitmap in ImageView
                    } catch (OutOfMemoryError ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.out_of_memory)
                                .setCancelable(true)
                                .setNegativeButton(
                                        getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                PriceChartFragment.this.dialog = null;//Indicate that dialog is not displayed
                                            }
                                        });
                        // Kept in a field so the dialog can be closed with the fragment. The OK
                        // handler clears it.
                        dialog = builder.create();
                        dialog.show();//Show error dialog
                    }
                }//if

                // Runs for every outcome that reaches this point, so the progress bar is hidden on
                // success, error and missing data.
                progressBar.setVisibility(View.GONE);//Hide progress bar

                isRefreshStarted = false;//Loading not in progress
                if (e != null) {//If error occurred
                    if (PriceChartFragment.this.getActivity() == null) {
                        return; //If fragment was closed
                    }//if

                    if(e instanceof NoNetworkConnectionException) {//No internet connection
                        if (!PublicConst.isNoInternetConnectionMessageShown()) {
                            PublicConst.setNoInternetConnectionMessageShown(true);//Not show message second time
                            PublicConst.ShowErrorMessage(activity, e); //Show error message

                            // The window closes only when there is no image to fall back on, and
                            // only together with the first no-network message.
                            if (bitmap == null  || bitmap.get() == null)//If not downloaded yet
                                PriceChartFragment.this.getActivity().getSupportFragmentManager().popBackStack();//Close window
                        }//if
                    }
                    else if (PublicConst.AllowSendAutoFeedback) {
                        //Reset previously saved fragment, so it will be re-created from scratch
                        MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);

                        //Send auto feedback to the developers by opening Feedback Notification Fragment
                        Fragment newContent = new FeedbackFragment();
                        Bundle arg = new Bundle();
                        String message = PublicConst.PrepareException("PriceChartFragment.Refresh()", e);
                        arg.putString("EXTRA_START_DATA", message);
                        newContent.setArguments(arg);
                        FragmentTransaction fragmentTransaction = PriceChartFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.main_content_container, newContent);
                        // Unlike the extended chart fragment, this always adds the feedback screen
                        // to the back stack, tablets included.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else//if
                        PublicConst.ShowErrorMessage(PriceChartFragment.this.getActivity(), e); //Show error message
                } else if (data == null){//if Image data are null, it means price data not available
                    AlertDialog.Builder builder = new AlertDialog.Builder(PriceChartFragment.this.getActivity());
                    builder.setTitle(R.string.price_chart_not_available_title)
                            .setMessage(R.string.price_chart_not_available)
                            .setCancelable(true)
                            .setNegativeButton(
                                    getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            PriceChartFragment.this.dialog = null;//Indicate that dialog is not displayed
                                            PriceChartFragment.this.getActivity().getSupportFragmentManager().popBackStack();//Close window
                                        }
                                    });
                    dialog = builder.create();
                    dialog.show();//Show error dialog
                }//if
            }//onServiceCallFinished
        });
    }//Refresh
    //</editor-fold>
}
