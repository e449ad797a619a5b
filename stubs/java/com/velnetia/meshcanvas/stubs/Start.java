package com.velnetia.meshcanvas.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.karumi.dexter.DexterActivity;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.AppInfo;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * The start: does the host's part (the stand-in server, the permissions a device grants) and
 * starts Main in Robolectric, the app's host here, then prints the page that shows and saves a
 * screenshot.
 * Run with README's start command. Tests start the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * The host's part: the stand-in server (one per JVM, its data in target/server-data) as the
     * app's main server, the device's photos (StandInMediaStore) and the permissions a device
     * would grant.
     */
    public static void host() {
        if (System.getProperty("meshcanvas.domain") == null) {
            File data = new File("target/server-data");
            deleteTree(data);
            // Android's HttpURLConnection is OkHttp's; the JDK's own differs where the app relies
            // on it (flushing the request stream after the reply throws there). Only for http, the
            // stand-in's: https stays the JDK's, whose SSL setup the SDKs' clients expect.
            OkUrlFactory android = new OkUrlFactory(new OkHttpClient());
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? android.createURLStreamHandler(protocol) : null);
            System.setProperty("meshcanvas.domain", StandInServer.start(0, data).base());
        }
        AppInfo.newDomain = System.getProperty("meshcanvas.domain");
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        // No Google ad-id service here, as on a device without it (Facebook's SDK would wait for
        // it forever on an AsyncTask thread, one for each start).
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * Starts Main as its host does and runs the app until the first page is up: the catalogue
     * shown and the spinner gone (which a thread of an earlier start may also stop).
     */
    public static Main startMain() {
        host();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idleUntil(() -> !Main.mSpinner.shown && main.findViewById(R.id.choose_product_content).getVisibility() == View.VISIBLE, 20000);
        // lets the animations end
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return main;
    }

    /**
     * How many times its timeout a wait is given: the timeouts are what the waits took at most on
     * the machine the tests were written on, and the machines that run them may be slower, Arm or
     * x86, and shared. A wait that can't end still fails after it.
     */
    static final int SLOWER = 10;

    /**
     * Runs the main looper (and lets the app's background work finish) until done is true, for up
     * to SLOWER times timeoutMs. Like a device, it runs the activity that Dexter starts to ask for
     * a permission.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        return runUntil(done, System.currentTimeMillis() + timeoutMs * SLOWER);
    }

    /** Runs the app for the given time, as idleUntil does, whatever it does meanwhile. */
    public static void idle(long ms) {
        runUntil(() -> false, System.currentTimeMillis() + ms);
    }

    static boolean runUntil(BooleanSupplier done, long end) {
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(DexterActivity.class.getName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Robolectric.buildActivity(DexterActivity.class, next).setup();
            }
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames, so the views' animations never advance: draw as a frame
        // would (its time is the drawing time), once to start them and once when they are over.
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        for (int frame = 0; frame < 2; frame++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(bmp));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        Main main = startMain();
        System.out.println("Main.curPage = " + Main.curPage);
        System.out.println("screenshot: " + screenshot(main, "start").getAbsolutePath());
    }
}
