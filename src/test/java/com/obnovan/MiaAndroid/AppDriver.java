package com.obnovan.MiaAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.obnovan.MiaAndroid.infrastructure.MiaApiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part for tests and the start command: hands MiaApiService's binder to the
 * app's bindService calls, opens the activities the app starts, lets time and the main looper run,
 * and saves screens as PNG files.
 */
public class AppDriver {

    /** Binds MiaApiService the way the system would, so MiaApiHelper gets the real binder. */
    public static MiaApiService registerApiService() {
        Application application = RuntimeEnvironment.getApplication();
        MiaApiService service = Robolectric.setupService(MiaApiService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MiaApiService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * The intent as the other side gets it on a phone: the system carries it over in a Parcel, so
     * the two screens never share the extras' objects (lists, loans, contacts).
     */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(AppDriver.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Opens the activity of an intent as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(activityClass, parcelled(intent)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T open(Class<T> activityClass) {
        return open(new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** Opens the activity that the given one started last, or returns null when it started none. */
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    /** Lets the main looper and its clock run for the given time. */
    public static void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the condition holds (server replies arrive on it), or fails. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window, at the screen's size, into target/screens/NAME.png. */
    public static File saveScreen(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
