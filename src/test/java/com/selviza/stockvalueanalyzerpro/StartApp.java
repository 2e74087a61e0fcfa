/*
 * Runs under Robolectric with native graphics, so views are really measured and drawn into a
 * bitmap. The single method first resets state and starts the service through AppTestSupport,
 * because StartUpActivity may call it at once. It then builds activities one after another from
 * the intents each one starts. Only the last activity built is inspected. printTexts recurses
 * through its view tree, and the screenshot is drawn from the same decor view.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README: `mvn test -Dtest=StartApp`), not a test: starts the
 * service stand-in, launches StartUpActivity as the launcher does, starts each activity it starts,
 * idles until the first screen has loaded, prints its texts and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        Intent next;
        // getNextStartedActivity hands out each started intent once, so the loop ends as soon as
        // the newest activity starts nothing; a chain that never ends would keep the loop running.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The class is found from the component name; asSubclass throws ClassCastException if
            // that class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        // Lets pending work run via AppTestSupport.idleFor(3000) so the first screen's data is in
        // its views before they are printed and drawn.
        AppTestSupport.idleFor(3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        // Measures at exactly the current size so the draw uses the laid-out dimensions; a width
        // or height of 0 would make createBitmap throw IllegalArgumentException.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, so the file lands in target only
        // when run from the project root; try-with-resources closes the stream even if compress
        // fails.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with all its children, and
     * each TextView with non-empty text prints indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
