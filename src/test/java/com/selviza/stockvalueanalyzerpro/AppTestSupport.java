package com.selviza.stockvalueanalyzerpro;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the service stand-in, idling the main looper while AsyncTasks finish, and
 * the app's static state put back to its start values (Robolectric keeps statics between tests).
 */
public final class AppTestSupport {
    private static final Class<?>[] STATEFUL = {PublicConst.class, WatchListHelper.class, MainActivity.class,
            com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper.class, PickAStockFragment.class};
    private static final Map<Field, Object> START_VALUES = new HashMap<>();
    private static android.app.Application lastApplication;

    private AppTestSupport() {
    }

    public static void startService() {
        stub.service.ServiceStandIn.start();
    }

    /** Puts the app's static fields back to the values they had when first loaded. */
    public static void resetAppState() throws Exception {
        android.app.Application application = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(application);
        Map<String, ?> settings = application != lastApplication ? new HashMap<>(preferences.getAll()) : null;
        // Lets what a previous test left running end before its state is put back
        finishBackgroundWork();
        if (settings != null) {
            // A new test: the settings as the test set them, not as the last test's late writes left them
            lastApplication = application;
            android.content.SharedPreferences.Editor editor = preferences.edit().clear();
            for (Map.Entry<String, ?> setting : settings.entrySet()) {
                if (setting.getValue() instanceof Boolean) {
                    editor.putBoolean(setting.getKey(), (Boolean) setting.getValue());
                } else if (setting.getValue() instanceof Integer) {
                    editor.putInt(setting.getKey(), (Integer) setting.getValue());
                } else {
                    editor.putString(setting.getKey(), (String) setting.getValue());
                }
            }
            editor.commit();
        }
        // Robolectric's keyguard answers an unlocked screen's dismiss request through the
        // callback, which IntroductionActivity leaves null (a device accepts that)
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        for (Class<?> type : STATEFUL) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                if (!START_VALUES.containsKey(field)) {
                    START_VALUES.put(field, field.get(null));
                } else {
                    field.set(null, START_VALUES.get(field));
                }
            }
        }
    }

    /** The screen in MainActivity's main container. */
    public static android.support.v4.app.Fragment screen(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
    }

    /** Chooses an options menu item, as a user does. */
    public static void menu(MainActivity main, int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the AsyncTasks started so far, and those their results start, have finished:
     * execute() runs them one after another, so a marker queued behind them runs last.
     */
    public static void finishBackgroundWork() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            idleUntil("background work", done::get);
        }
    }

    /**
     * Holds the AsyncTasks started from now on behind a task that waits for the returned latch, so
     * a test can act before their results arrive.
     */
    public static java.util.concurrent.CountDownLatch holdBackgroundWork() {
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advances the looper's clock with the real one, so delayed posts run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
