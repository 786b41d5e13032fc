/*
 * Base class for the Robolectric tests. Its static block starts MobileAndroidAppServer once per
 * JVM on a free port and puts that URL in the "hsrp.server" system property. The server answers
 * from a Store whose replies a test can replace per web method through the replies map. Before
 * each test the store is reloaded and AsyncTasks are sent to a paused executor, so no network work
 * runs until runTasks drains it. The other helpers act as the user, the scanner and the camera,
 * and read back toasts, dialogs and stored orders.
 */
package com.oblafen.hsrp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import webservice.MobileAndroidAppServer;
import webservice.Store;

/** Runs the app under Robolectric against the web-service replacement of stubs/, fresh from its data file each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Replies the service gives instead of its own, by web method; cleared before each test. */
    static final Map<String, String> replies = new HashMap<String, String>();

    /**
     * A method listed in replies returns its canned text whatever parameters were sent; every
     * other method falls through to the loaded data. The method is synchronized because the server
     * and the test thread (through order) can both call it.
     */
    static final Store store = new Store() {
        @Override
        public synchronized String answer(String method, Map<String, String> p) throws JSONException {
            return replies.containsKey(method) ? replies.get(method) : super.answer(method, p);
        }
    };

    static {
        try {
            // Port 0 lets the system pick a free port, and the real port is read back from the
            // bound address.
            HttpServer server = MobileAndroidAppServer.start(0, store);
            System.setProperty("hsrp.server", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (Exception e) {
            // Turning a startup failure into ExceptionInInitializerError makes every subclass fail
            // to load, instead of running against a server that is not there.
            throw new ExceptionInInitializerError(e);
        }
    }

    private PausedExecutorService executor;

    @Before
    public void freshStoreAndPausedTasks() throws Exception {
        // Reloading the file undoes closes and sign-ups from the previous test, so record ids such
        // as 15 to 19 start in their listed state.
        store.load("stubs/store.txt");
        replies.clear();
        executor = new PausedExecutorService();
        // After this, AsyncTask.execute only queues its background work; nothing runs until
        // runTasks.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Runs each AsyncTask the app starts, and those their results start, to the end. */
    void runTasks() {
        do {
            // Idling the main looper runs onPreExecute, onPostExecute and posted callbacks. runAll
            // then runs any queued background work. The loop repeats because a result may start
            // another task, and it stops on the first pass where runAll ran nothing.
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /** Logs in as the fitter of state 1, opens the dashboard and taps one of its buttons. */
    <T extends Activity> T fromDashboard(int button, Class<T> screen) {
        // The last two arguments are the uid and sid that the login screen would store, here both
        // "1".
        new SessionManagement(RuntimeEnvironment.getApplication()).createLoginSession("fitter", "fit123", "1", "1");
        // setup() carries the dashboard through create, start and resume, so checkLogin already
        // sees the session saved above.
        dashboard board = Robolectric.buildActivity(dashboard.class).setup().get();
        board.findViewById(button).performClick();
        return next(board, screen);
    }

    /** The screen that the activity started last, asserted to be of that class and started as the app starts it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call sees
        // the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the app started, so extras such as "strimgupload"
        // reach it as they would on a device.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types a registration number, taps Go and waits for the service's answer. */
    void lookUp(Activity screen, String registrationNumber) {
        type(screen, R.id.editText, registrationNumber);
        click(screen, R.id.button);
        runTasks();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Gives null when no toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Plays the zxing scanner: scanned contents, or a cancelled scan for null. */
    static void scan(Activity activity, String contents) {
        // R.id.button3 is the scan button on the QR screens.
        click(activity, R.id.button3);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        // "SCAN_RESULT" is the extra that zxing's IntentIntegrator.parseActivityResult reads. A
        // cancelled scan carries no intent at all.
        shadowOf(activity).receiveResult(started.intent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents));
    }

    /** Plays the camera: the fitter allows it, taps Camera and takes a photo. */
    static void photo(Activity activity) {
        // Granting CAMERA first means the screen goes straight to the capture intent instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(activity, R.id.bt_camera);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns its picture as a Bitmap in the "data"
        // extra; this one is a blank 40 by 30 image.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
    }

    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The order as the replacement's store now holds it. */
    static JSONObject order(String recordid) throws Exception {
        // Goes to the store directly rather than over HTTP, but through the override above, so a
        // canned AffixViewRecord reply would be returned here too.
        String content = store.answer("AffixViewRecord", Collections.singletonMap("SearchRecordid", recordid));
        return new JSONArray(content).getJSONObject(0);
    }
}
