/*
 * Static helpers the tests share. startDevice prepares the Robolectric device and returns a new
 * StubServer. waitFor steps the main looper until a condition holds. The start helpers drain
 * Robolectric's started activities into a shared queue, from which tests take intents by class
 * while the rest wait for later checks. Other helpers set up device state (installed packages,
 * task record rows), deliver service starts, lay out and tap a grid, and collect visible text.
 * State lives in static fields, so startDevice must run first in every test to clear starts left
 * over from the last one.
 */
package com.talretix.redpacket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretix.redpacket.freewall.RecordDbHelper;
import com.talretix.redpacket.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in a run: the device (phone id, granted permission), the replacement server,
 * waiting for replies, and starting the activity or service the app asked for.
 */
public final class AppHost {

    /**
     * Device id that TelephonyManager reports once startDevice has run.
     */
    public static final String IMEI = "864000000000017";

    public static StubServer startDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before anything reads the device id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        // the device's networks (mobile connected, wifi off) carry no type names on this SDK
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Set by reflection, so getTypeName reports WIFI or MOBILE according to each network's
            // type.
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // Clearing the queue means takeStart never returns a start from an earlier test.
        started.clear();
        return StubServer.start();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (15 s unless told). */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15, condition);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // The deadline is wall-clock time, while each pass moves the looper clock 50 ms, so a wait
        // can cover several times more looper time than real time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling first runs posted work, such as handler messages sent from HTTP threads,
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // A short real sleep gives background threads time to progress between passes.
            sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being lost.
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the app asked for last, checked to be of the given class. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = nextIntent(type);
        // Builds the activity from the app's own intent, so its extras reach onCreate.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Activity starts seen but not yet taken, oldest first. */
    private static final List<Intent> started = new ArrayList<>();

    /**
     * The oldest activity start the app asked for that is of the given class (others stay); with
     * no class, the oldest start of another app's activity (no component: the installer...).
     */
    public static Intent nextIntent(Class<?> type) {
        Intent intent = takeStart(type);
        if (intent == null) {
            throw new AssertionError("no start of " + (type == null ? "another app" : type.getSimpleName()) + " in " + started);
        }
        return intent;
    }

    /** As nextIntent, or null when there is none. */
    public static Intent takeStart(Class<?> type) {
        nextIntentsToList();
        for (Intent candidate : started) {
            // Explicit starts are matched by component class name; an implicit start has no
            // component.
            String name = candidate.getComponent() == null ? null : candidate.getComponent().getClassName();
            // With a null type, only intents with neither component nor package match.
            if (type == null ? name == null && candidate.getPackage() == null : type.getName().equals(name)) {
                // The loop returns straight after the removal, so the iterator is not used again.
                started.remove(candidate);
                return candidate;
            }
        }
        return null;
    }

    private static void nextIntentsToList() {
        List<Intent> newest = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Each drained intent goes to the front, which reverses the drain order so that
            // started stays oldest first.
            newest.add(0, intent);
        }
        started.addAll(newest);
    }

    /** First start: splash, update check, WeChat sign-in through the stand-in, on to the main screen. */
    public static MainActivity signIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final View login = splash.findViewById(R.id.login);
        waitFor("the login button", () -> login.getVisibility() == View.VISIBLE);
        // a tap within a second of the last one is ignored (ClickUtil): wait and tap again
        login.performClick();
        // A button that is still clickable after the tap is taken to mean the tap was ignored.
        if (login.isClickable()) {
            sleep(1100);
            login.performClick();
        }
        // The splash finishes once sign-in has gone through and MainActivity has been requested.
        waitFor("the main screen", () -> splash.isFinishing());
        return next(MainActivity.class);
    }

    /** Taps the button until the screen it opens is started (its data may still be on its way). */
    public static Intent tapUntilStarted(View button, Class<?> type) {
        // A one-element array lets the lambda pass the intent back.
        final Intent[] intent = new Intent[1];
        // Every pass taps again and checks for the start, so a tap made before the data arrived is
        // simply repeated; starts of other classes stay queued.
        waitFor(type.getSimpleName(), () -> {
            button.performClick();
            intent[0] = takeStart(type);
            return intent[0] != null;
        });
        return intent[0];
    }

    /** The activity's fragment of the given class. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Only the support fragment manager is searched, and the first match wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps a cell of a grid (laid out first, as on a screen). */
    public static void tapCell(RecyclerView grid, int position) {
        // A fixed 1080 x 4000 layout gives the grid child views; without one, no view holder would
        // be found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Creates the service and hands it every start the app asked of it, oldest first. */
    public static <T extends Service> T runService(Class<T> type) {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts of other services are drained and dropped.
            if (type.getName().equals(intent.getComponent().getClassName())) {
                // Inserting at the front reverses the drain order, so the starts are delivered
                // oldest first.
                intents.add(0, intent);
            }
        }
        T service = Robolectric.buildService(type).create().get();
        for (int i = 0; i < intents.size(); i++) {
            // Start ids count up from 1 in delivery order.
            service.onStartCommand(intents.get(i), 0, i + 1);
        }
        return service;
    }

    /** The device's installer puts the app on the phone, with its launcher screen. */
    public static void install(String packageName) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(pm).installPackage(info);
        // The launcher activity is registered as package + ".MainActivity", with a MAIN/LAUNCHER
        // filter, so a launch intent for the package resolves.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** A row in the app's task records (install "record"/"time", sign-in "signrecord"/"signtime"). */
    public static void record(String table, String column, String pname, long time) {
        SQLiteDatabase db = new RecordDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pname", pname);
        // The time is stored as text in the given column.
        values.put(column, String.valueOf(time));
        db.insert(table, null, values);
        db.close();
    }

    /** Whether the app asked to start a screen of the given app (taken if so). */
    public static boolean takeLaunchOf(String packageName) {
        nextIntentsToList();
        for (Intent candidate : started) {
            // Any explicit start into that package counts, whatever its class.
            if (candidate.getComponent() != null && packageName.equals(candidate.getComponent().getPackageName())) {
                started.remove(candidate);
                return true;
            }
        }
        return false;
    }

    /** Every text shown in the view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE adds nothing, and neither does its subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty texts are skipped, so they leave no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
