/*
 * Checks what the REST, upload and download queues start as services, by reading the intents
 * Robolectric records for the application. getNextStartedService hands the recorded intents out
 * one at a time and returns null when none is left, so a null proves a request was held back. The
 * REST and upload managers are singletons cleared by reflection around each test, so every test
 * starts with empty queues. Results and completions are then fed back by hand to release the next
 * queued request.
 */
package com.velrilix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.velrilix.dto.Client;
import com.velrilix.dto.User;
import com.velrilix.rest.client.ShipperRestClient;
import com.velrilix.rest.client.UserRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the REST, upload and download queues hand to their services. */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * The receivers are only compared by identity, so they need no handler.
     */
    private final ResultReceiver r1 = new ResultReceiver(null), r2 = new ResultReceiver(null);

    /**
     * Clearing the static mInstance makes the next getInstance build a fresh manager; the lookup
     * throws if the field is renamed.
     */
    private static void reset(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Running both before and after keeps queue state from reaching other test classes.
     */
    @Before
    @After
    public void resetSingletons() throws Exception {
        reset(RestApiManager.class);
        reset(UploadManager.class);
    }

    /**
     * The three bytes are arbitrary; the queues only need the file to exist.
     */
    private File file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    @Test
    public void restQueueDropsRepeatsUntilTheResultArrives() {
        // Results are handled by the queue, so the callback does nothing.
        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
            }
        };
        receiver.setContext(app);
        UserRestClient users = new UserRestClient();
        new ShipperRestClient().getVehicleTypes(app, receiver);
        // The vehicle-types request starts at once and is still pending during the logins.
        assertEquals("http://localhost:8787/vehicleTypes", shadowApp.getNextStartedService().getDataString());
        // another owner's request starts at once, while the catalogue's is still queued
        users.login("ana@x.co", "clave", receiver, app);
        Intent login = shadowApp.getNextStartedService();
        assertEquals(RestIntentService.class.getName(), login.getComponent().getClassName());
        assertEquals("http://localhost:8787/login", login.getDataString());
        users.login("ana@x.co", "clave", receiver, app);
        // An identical login while the first is pending starts no service and is dropped.
        assertNull(shadowApp.getNextStartedService());

        Bundle data = new Bundle();
        data.putString(RestIntentService.REST_RESULT, "{\"_id\":\"c1\",\"type\":\"client\"}");
        // The owner extra is copied from the login intent so the result is matched to that queued
        // request.
        data.putString(RestIntentService.REST_OWNER, login.getStringExtra(RestIntentService.REST_OWNER));
        receiver.send(200, data);
        // Idling the main looper runs any work the result posted before the next login is tried.
        shadowOf(Looper.getMainLooper()).idle();
        users.login("ana@x.co", "otra", receiver, app);
        Intent again = shadowApp.getNextStartedService();
        // The new password shows that this intent is the fresh request, not the dropped repeat.
        assertEquals("otra", again.getBundleExtra(RestIntentService.EXTRA_PARAMS).getString("password"));

        // a login that failed (nothing listens) can be tried again
        Robolectric.buildIntentService(RestIntentService.class, again).create().get().onHandleIntent(again);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed run, the same login starts again, so a failure also frees its place in
        // the queue.
        users.login("ana@x.co", "otra", receiver, app);
        assertEquals(again.getDataString(), shadowApp.getNextStartedService().getDataString());
    }

    @Test
    public void uploadsGoOneByOneToTheUploadSetting() throws Exception {
        File a = file("a.jpg"), b = file("b.png");
        UploadManager uploads = UploadManager.getInstance(app);
        uploads.uploadFile(a, r1);
        Intent first = shadowApp.getNextStartedService();
        assertEquals(UploadService.class.getName(), first.getComponent().getClassName());
        // The upload service gets the upload URL, the absolute file path and the caller's receiver
        // as extras.
        assertEquals("http://localhost:8787/mobile/upload.php", first.getStringExtra("url"));
        assertEquals(a.getAbsolutePath(), first.getStringExtra("filepath"));
        assertSame(r1, first.getParcelableExtra("receiver"));
        uploads.uploadFile(b, r2);
        uploads.uploadFile(new File(app.getFilesDir(), "missing.jpg"), r2);
        // While the first upload runs, both later files wait in the queue.
        assertNull(shadowApp.getNextStartedService());

        uploads.fileUploadComplete();
        // Each fileUploadComplete starts the next waiting upload, here b with r2.
        Intent second = shadowApp.getNextStartedService();
        assertEquals(b.getAbsolutePath(), second.getStringExtra("filepath"));
        assertSame(r2, second.getParcelableExtra("receiver"));
        uploads.fileUploadComplete();
        // The upload of the missing file is never started.
        assertNull(shadowApp.getNextStartedService());
        File c = file("c.jpg");
        uploads.uploadFile(c, r1);
        // With the queue idle, a new upload starts at once.
        assertEquals(c.getAbsolutePath(), shadowApp.getNextStartedService().getStringExtra("filepath"));
    }

    private static User user(String id, String url) {
        User u = new Client();
        u.setId(id);
        u.setUrlPicture(url);
        return u;
    }

    @Test
    public void avatarsDownloadOnceEachOneAtATime() throws Exception {
        // Running AsyncTasks inline makes the download decisions happen during downloadAllAvatar.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        file("u2");   // already downloaded
        String url = "http://localhost:8787/files/";
        DownloadManager downloads = new DownloadManager(app);
        downloads.downloadAllAvatar(Arrays.asList(user("u1", url + "1"), user("u2", url + "2"),
                user("u3", ""), user("u4", null), user("u5", url + "5"), user("u1", url + "1")), r1);
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> done = new HashSet<>();
        // Downloads start one at a time in no fixed order, so each one is checked, recorded in a
        // set and then removed to release the next.
        for (int i = 0; i < 2; i++) {
            Intent d = shadowApp.getNextStartedService();
            assertEquals(DownloadService.class.getName(), d.getComponent().getClassName());
            String id = d.getStringExtra(DownloadService.FILENAME);
            assertEquals(id, d.getStringExtra(DownloadService.KEY_QUEUE));
            // The URL is the user's picture URL: for "u1" it is url plus "1".
            assertEquals(url + id.substring(1), d.getStringExtra(DownloadService.URL));
            assertSame(r1, d.getParcelableExtra(DownloadService.RECEIVER));
            assertNull(shadowApp.getNextStartedService());
            assertTrue(done.add(id));
            downloads.removeFromQueue(id);
        }
        assertEquals(new HashSet<>(Arrays.asList("u1", "u5")), done);
        // With both removed, nothing more is started.
        assertNull(shadowApp.getNextStartedService());
    }
}
