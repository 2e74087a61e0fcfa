/*
 * Builds and immediately shows a dialog holding an indeterminate spinner beside a message. A
 * horizontal LinearLayout with 30-pixel padding holds both views. After show(), the dialog
 * window's attributes are copied, set to WRAP_CONTENT in both directions and written back, so the
 * window shrinks to the content. The caller gets a dialog already on screen, which the user can
 * also cancel.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomProgressDialog {

    public static AlertDialog getProgressDialog(Context context, String message) {

        LinearLayout linLayout = new LinearLayout(context);
        linLayout.setOrientation(LinearLayout.HORIZONTAL);
        linLayout.setPadding(30, 30, 30, 30);
        linLayout.setGravity(Gravity.CENTER);
        // The progress bar is given this same params object, so both share centered WRAP_CONTENT
        // sizing.
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linLayoutParam.gravity = Gravity.CENTER;
        linLayout.setLayoutParams(linLayoutParam);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // Right padding of 30 pixels keeps the spinner apart from the label.
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(linLayoutParam);

        LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParam.gravity = Gravity.CENTER;
        TextView label = new TextView(context);
        // A fixed id lets the label be found again through the dialog's view.
        label.setId(R.id.text_view_label);
        label.setText(message);
        label.setTextColor(Color.parseColor("#000000"));
        // The single-argument setTextSize takes scaled pixels, so this is 20sp.
        label.setTextSize(20);
        label.setLayoutParams(labelParam);

        linLayout.addView(progressBar);
        linLayout.addView(label);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(linLayout);

        AlertDialog dialog = builder.create();
        dialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Both window accesses are null-guarded; without a window, the default LayoutParams are
        // not applied at all.
        if (dialog.getWindow() != null) {
            params.copyFrom(dialog.getWindow().getAttributes());
        }

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (dialog.getWindow() != null) {
            dialog.getWindow().setAttributes(params);
        }

        return dialog;
    }
}
