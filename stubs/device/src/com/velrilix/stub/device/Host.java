// Stand-in for the phone (the host system that runs the app) under Robolectric: its system part.
package com.velrilix.stub.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velrilix.stub.server.StubServer;
import com.velrilix.utils.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part around the app, for the device console and for tests (inside a Robolectric test):
 * the server stand-in, the network, services, loopers and AsyncTasks, the activity stack and results,
 * a GPS position, and the camera, gallery and crop apps. Call {@link #settle()} after touching a screen.
 */
public class Host {

    /** An activity on the stack; resultTo/requestCode when it was started for a result. */
    public static class Entry {
        public final ActivityController<? extends Activity> controller;
        public final Activity activity;
        final Intent intent;
        final Activity resultTo;
        final int requestCode;
        boolean resumed = true, stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Activity resultTo, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.resultTo = resultTo;
            this.requestCode = requestCode;
        }
    }

    public static final double DEFAULT_LAT = 4.71099, DEFAULT_LNG = -74.07209;  // Bogotá

    public final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final List<PhoneApps.Request> external = new ArrayList<>();
    private final ArrayDeque<Runnable> asyncTasks = new ArrayDeque<>();
    private final Map<Activity, List<Object[]>> pendingResults = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private int toastsSeen;

    /** Starts the server stand-in if none listens, brings the phone up connected with a GPS fix. */
    public Host() {
        app = RuntimeEnvironment.getApplication();
        StubServer.startIfNotRunning();
        resetStatic("com.velrilix.rest.RestApiManager", "mInstance");
        resetStatic("com.velrilix.rest.UploadManager", "mInstance");
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks::add);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PhoneApps.install(app);
        setConnected(true);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        setLocation(DEFAULT_LAT, DEFAULT_LNG);
    }

    private static void resetStatic(String cls, String field) {
        try {
            Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- system: network, GPS, broadcasts ----

    /** Sets the active network and sends the sticky CONNECTIVITY_ACTION broadcast. */
    public void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(ni);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (connected) {
            intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni);
        } else {
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        app.sendStickyBroadcast(intent);
    }

    /** A GPS (and network) fix at lat/lng: last known position and listeners told. */
    public void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** Sends a broadcast as a push would; extras as key/value pairs. */
    public void broadcast(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
    }

    /**
     * GCM's part: fetches the server's pushes for the token the app registered and hands each to
     * the app as the RECEIVE broadcast with its string extras, then settles.
     */
    public void deliverPushes() throws IOException {
        String token = PreferenceUtil.getIdNotification(app);
        if (token.isEmpty()) return;
        HttpURLConnection h = (HttpURLConnection) new URL("http://localhost:" + StubServer.DEFAULT_PORT + "/gcm/" + token).openConnection();
        String text = new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        for (JsonElement push : JsonParser.parseString(text).getAsJsonArray()) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            push.getAsJsonObject().entrySet().forEach(e -> intent.putExtra(e.getKey(), e.getValue().getAsString()));
            events.add("push " + intent.getStringExtra("type"));
            app.sendBroadcast(intent);
            settle();
        }
    }

    // ---- activities ----

    /** Starts the launcher activity of the manifest (MAIN/LAUNCHER) and settles. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        main.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        main.setPackage(null);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(main);
        settle();
        return top();
    }

    /** The activity on top (resumed), or null when the app is closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    public List<Entry> stack() {
        return new ArrayList<>(stack);
    }

    /** Pending requests to other apps (camera, gallery, crop...). */
    public List<PhoneApps.Request> external() {
        return new ArrayList<>(external);
    }

    /** Lines about what the host did since the last call (activities, services, other apps). */
    public List<String> takeEvents() {
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /** Texts of the toasts shown since the last call. */
    public List<String> takeToasts() {
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        List<String> out = new ArrayList<>();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            try {
                Field f = Class.forName("org.robolectric.shadows.ShadowToast").getDeclaredField("text");
                f.setAccessible(true);
                out.add(String.valueOf(f.get(Shadow.extract(toasts.get(i)))));
            } catch (ReflectiveOperationException e) {
                out.add(String.valueOf(e));
            }
        }
        toastsSeen = toasts.size();
        return out;
    }

    private void startActivity(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        Activity caller = top();
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            PhoneApps.Request r = new PhoneApps.Request(intent, caller, started.requestCode);
            external.add(r);
            events.add("another app asked: " + r.app() + " (" + intent.getAction() + ")");
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            events.add("no such activity: " + cn.getClassName());
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : stack) e.activity.finish();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0 && stack.get(i).activity.getClass() != cls; i--) {
                stack.get(i).activity.finish();
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.windowFocusChanged(false).pause();
            below.resumed = false;
        }
        events.add("start " + cls.getSimpleName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        appVisible(c.get(), true);
        stack.add(new Entry(c, intent, started.requestCode >= 0 ? caller : null, started.requestCode));
        if (below != null && !below.stopped) {
            appVisible(below.activity, false);
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Takes finished activities off the stack, hands results back, resumes the new top. */
    private boolean removeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity.isFinishing()) continue;
            changed = true;
            stack.remove(i);
            events.add("finish " + e.activity.getClass().getSimpleName());
            if (e.resumed) e.controller.pause();
            if (!e.stopped) e.controller.stop();
            e.controller.destroy();
            if (e.resultTo != null) {
                ShadowActivity sa = shadowOf(e.activity);
                pendingResults.computeIfAbsent(e.resultTo, k -> new ArrayList<>())
                        .add(new Object[]{e.intent, sa.getResultCode(), sa.getResultIntent()});
            }
        }
        if (changed) resumeTop();
        return changed;
    }

    private void resumeTop() {
        if (stack.isEmpty()) return;
        Entry t = stack.get(stack.size() - 1);
        if (t.resumed) return;
        if (t.stopped) {
            t.controller.restart();
            appVisible(t.activity, true);
            t.stopped = false;
        }
        List<Object[]> results = pendingResults.remove(t.activity);
        if (results != null) {
            for (Object[] r : results) {
                shadowOf(t.activity).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
            }
        }
        t.controller.resume().windowFocusChanged(true);
        t.resumed = true;
    }

    /**
     * Robolectric leaves activity windows GONE (so, e.g., no AutoCompleteTextView drop-down shows);
     * the phone's started window is visible, a stopped one is not. Only the views are told: no drawing.
     */
    private static void appVisible(Activity a, boolean visible) {
        View decor = a.getWindow().peekDecorView();
        Object info = decor == null ? null : ReflectionHelpers.getField(decor, "mAttachInfo");
        if (info != null) {
            int v = visible ? View.VISIBLE : View.GONE;
            ReflectionHelpers.setField(info, "mWindowVisibility", v);
            decor.dispatchWindowVisibilityChanged(v);
        }
    }

    /** Sends a result to whoever asked another app (used by {@link #reply} and back). */
    public void answerExternal(PhoneApps.Request ext, int resultCode, Intent data) {
        external.remove(ext);
        if (ext.from == null || ext.requestCode < 0) return;
        Entry t = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (t != null && t.activity == ext.from) {
            // The other app covered the caller: it comes back paused and resumes with the result.
            if (t.resumed) {
                t.controller.windowFocusChanged(false).pause();
                t.resumed = false;
            }
            pendingResults.computeIfAbsent(ext.from, k -> new ArrayList<>()).add(new Object[]{ext.intent, resultCode, data});
            resumeTop();
        } else {
            pendingResults.computeIfAbsent(ext.from, k -> new ArrayList<>()).add(new Object[]{ext.intent, resultCode, data});
        }
        settle();
    }

    /**
     * The pending camera, gallery or crop app answers with the image file (for the crop app the
     * file may be null: it crops the picture it was given). Returns false when nothing waits.
     */
    public boolean reply(File image) throws IOException {
        if (external.isEmpty()) return false;
        PhoneApps.Request ext = external.get(external.size() - 1);
        String app = ext.app();
        Intent data = PhoneApps.answer(ext, image);
        events.add(app + " answered");
        answerExternal(ext, Activity.RESULT_OK, data);
        return true;
    }

    /** The user leaves the pending other app without choosing: RESULT_CANCELED. */
    public boolean cancelExternal() {
        if (external.isEmpty()) return false;
        PhoneApps.Request ext = external.get(external.size() - 1);
        events.add(ext.app() + " cancelled");
        answerExternal(ext, Activity.RESULT_CANCELED, null);
        return true;
    }

    // ---- the settle loop ----

    /**
     * Runs what the phone would run until nothing is pending: the main looper (with up to a second of
     * its delayed tasks), started activities and finished ones, started IntentServices in order,
     * AsyncTasks and the background loopers (Filter threads).
     */
    public void settle() {
        long advanced = 0;
        for (int round = 0; round < 1000; round++) {
            boolean work = false;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                work = true;
            }
            ShadowApplication sa = shadowOf(app);
            ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
            if (started != null) {
                sa.getNextStartedActivity();
                startActivity(started);
                continue;
            }
            if (removeFinished()) continue;
            Intent service = sa.getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            Runnable task = asyncTasks.poll();
            if (task != null) {
                task.run();
                continue;
            }
            idleBackgroundLoopers();
            if (!main.isIdle()) continue;
            if (!work) {
                Duration next = ((ShadowPausedLooper) main).getNextScheduledTaskTime();
                long wait = next.toMillis() - SystemClock.uptimeMillis();
                if (next.toMillis() > 0 && advanced + Math.max(wait, 0) <= 1000) {
                    main.idleFor(Duration.ofMillis(Math.max(wait, 0)));
                    advanced += Math.max(wait, 0);
                    continue;
                }
                return;
            }
        }
        events.add("still busy after 1000 rounds");
    }

    private void runService(Intent intent) {
        if (StubServer.startIfNotRunning()) {
            events.add("nothing listened on localhost:8787: server stand-in started");
        }
        ComponentName cn = intent.getComponent();
        try {
            Class<?> cls = Class.forName(cn.getClassName());
            if (!IntentService.class.isAssignableFrom(cls)) {
                events.add("service not run: " + cn.getClassName());
                return;
            }
            @SuppressWarnings("unchecked")
            IntentServiceController<IntentService> c =
                    Robolectric.buildIntentService((Class<IntentService>) cls, intent).create();
            c.handleIntent();
            c.destroy();
        } catch (ClassNotFoundException e) {
            events.add("no such service: " + cn);
        }
    }

    private void idleBackgroundLoopers() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l == Looper.getMainLooper()) continue;
            ShadowPausedLooper sl = Shadow.extract(l);
            if (!l.getThread().isAlive()) continue;  // hasQuit() is legacy-mode only: it throws in PAUSED mode
            try {
                sl.idle();
            } catch (RuntimeException e) {
                // a looper quitting meanwhile
            }
        }
    }
}
