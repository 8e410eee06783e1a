/*
 * Drives the app inside Robolectric for scripted runs. The constructor starts the stub servers,
 * points the SDK at them through system properties and gives the emulated device what a phone has.
 * launch() starts activities in phone-like pause and stop order, and settle() turns the main
 * looper until things go quiet, launching what the app starts and handing back results. perform()
 * acts out one user step, while texts() and screenshot() report what is shown. The started list,
 * the stages map and the background, outside and resultTo fields are shared state these methods
 * keep consistent; stop() ends the servers and clears the properties.
 */
package com.valrorio.appviewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.stubs.StubServer;
import com.valrorio.stubs.TagStreamServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way its host does: the stand-in server from stubs/ on this machine, the base URIs
 * pointed at it through the SDK's settings, activities launched as the app starts them, and the main
 * looper run until the app settles.
 */
public class AppRunner {
    /**
     * The API stub server, started on the stub.port system property or on any free port.
     */
    public final StubServer server;
    /**
     * Serves the tags stream on a free port; its base URI goes into meridian.tagsBaseUri.
     */
    public final TagStreamServer tags;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The lifecycle stage each activity reached last ("home" leaves the foreground from there). */
    private final java.util.Map<Activity, String> stages = new java.util.WeakHashMap<>();
    /**
     * Every controller launch() built, oldest first. current() reads it from the end, and nothing
     * removes entries, so finished activities stay in it.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public AppRunner() throws Exception {
        // the app starts on a fresh bus: an earlier test's application (each has its own) is still on the static one
        SearchTestSupport.freshEventBus();
        // Port 0 unless stub.port is set, which lets the system pick a free port.
        server = StubServer.start(Integer.getInteger("stub.port", 0));
        // -Dapp.server=<base URL>: a second phone, on the stand-in another run started (friends, invites)
        System.setProperty("meridian.apiBaseUri", System.getProperty("app.server", server.baseUrl()));
        tags = TagStreamServer.start(0);
        System.setProperty("meridian.tagsBaseUri", tags.getBaseUri());
        // the tags stream accepts the tokens of its data set
        String data = new String(java.nio.file.Files.readAllBytes(new File("stubs/server/data/tags.json").toPath()));
        // The first entry of the data set's tokens array becomes the editor token; the file path
        // is resolved against the working directory.
        System.setProperty("meridian.editorToken", new org.json.JSONObject(data).getJSONArray("tokens").getString(0));
        // A device has an ANDROID_ID (web pages get their device_id from it); the host has none
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4c60");
        // These callbacks keep stages current for every activity, including the ones settle()
        // starts, so launch, close and sweep act from the stage actually reached.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, android.os.Bundle b) { stages.put(a, "created"); }
            @Override public void onActivityStarted(Activity a) { stages.put(a, "started"); }
            @Override public void onActivityResumed(Activity a) { stages.put(a, "resumed"); }
            @Override public void onActivityPaused(Activity a) { stages.put(a, "paused"); }
            @Override public void onActivityStopped(Activity a) { stages.put(a, "stopped"); }
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { stages.put(a, "destroyed"); }
        });
        // A device installs the manifest's content providers as the app starts (lifecycle-process's initializer, which
        // lets ProcessLifecycleOwner see the app come to the foreground, among them); Robolectric does not
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        // A null providers array, when the manifest declares none, is treated as empty.
        for (android.content.pm.ProviderInfo provider : info.providers == null ? new android.content.pm.ProviderInfo[0] : info.providers) {
            try {
                // Each provider is built and created from its manifest info. One that cannot be
                // loaded is reported and skipped, so the run still starts.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
            } catch (Exception | LinkageError e) {
                System.out.println("Provider " + provider.name + " not installed: " + e);
            }
        }
        // A phone has an accelerometer (the settings' shake detector listens to it); the host has none
        shadowOf((android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        // A phone has a web browser (AppAuth opens the SSO provider's sign-in page in one); the host has none
        android.content.pm.PackageInfo browser = new android.content.pm.PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0a0b")};
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        // Installs a package with an activity that answers browsable http and https VIEW intents,
        // so resolving a web link finds an app.
        shadowOf(app.getPackageManager()).installPackage(browser);
        android.content.ComponentName browserActivity = new android.content.ComponentName(browser.packageName, browser.packageName + ".Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browserActivity);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserActivity, web);
    }

    /** The manifest's launcher intent, optionally carrying a deep link. */
    public Intent launcherIntent(String link) {
        // Precondition: the manifest declares a launcher activity. With a link, the intent becomes
        // a VIEW of that URI aimed at the same component.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setComponent(intent.getComponent());
        }
        return intent;
    }

    public Activity launch(Intent intent) throws Exception {
        // The class comes from the intent's explicit component, so only intents that name a
        // component can be launched here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started " + type.getName() + (intent.getData() != null ? " with " + intent.getData() : ""));
        // as on a phone, the shown activity pauses before the next one starts and stops once that one shows
        List<ActivityController<? extends Activity>> below = new ArrayList<>();
        // Every activity that is currently resumed is paused first and remembered, matching the
        // order on a phone.
        for (ActivityController<? extends Activity> old : started) {
            if ("resumed".equals(stages.get(old.get()))) {
                old.pause();
                below.add(old);
            }
        }
        // Launching anything brings the app back to the foreground.
        background = false;
        // setup() takes the new activity from create through resume and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        for (ActivityController<? extends Activity> old : below) {
            // Only activities still paused are stopped; one that has already moved to another
            // stage is left as it is.
            if ("paused".equals(stages.get(old.get()))) {
                old.stop();
            }
        }
        // With CLEAR_TASK, every earlier activity still alive is finished and closed. The new
        // controller is not in started yet, so it is spared.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // the new task replaces the old one: the activities started before it are closed
            for (ActivityController<? extends Activity> old : started) {
                if (!old.get().isDestroyed()) {
                    old.get().finish();
                    close(old);
                }
            }
        }
        // Added last, so the new activity becomes what current() returns.
        started.add(controller);
        return controller.get();
    }

    /** Set by "home": no screen of the app is in the foreground. */
    private boolean background;

    /** Brings a paused or stopped activity back to the foreground (a stopped one restarts first). */
    private void bringBack(ActivityController<? extends Activity> controller) {
        // restart() takes a stopped activity to started. The second check starts one that is still
        // recorded as stopped, so both paths end ready for resume().
        if ("stopped".equals(stages.get(controller.get()))) {
            controller.restart();
        }
        if ("stopped".equals(stages.get(controller.get()))) {
            controller.start();
        }
        controller.resume();
    }

    /** Pauses, stops and destroys an activity from the stage it reached. */
    private void close(ActivityController<? extends Activity> controller) {
        try {
            // Steps down only from the stage reached: resumed goes through pause, paused or
            // started goes through stop, then destroy. E.g. a stopped activity is only destroyed.
            if ("resumed".equals(stages.get(controller.get()))) {
                controller.pause();
            }
            String stage = stages.get(controller.get());
            if ("paused".equals(stage) || "started".equals(stage)) {
                controller.stop();
            }
            controller.destroy();
        } catch (RuntimeException e) {
            System.out.println("  could not close " + controller.get().getClass().getSimpleName() + ": " + e);
        }
    }

    /** As on a phone: finished activities are destroyed and the one they uncover comes back to the foreground. */
    private boolean sweep() {
        boolean changed = false;
        // Results are delivered first, one per call until none is left, so a caller has its result
        // before it is brought back.
        while (deliverResult()) {
            changed = true;
        }
        // Every finishing activity that is not yet destroyed is closed, as the system does after
        // finish().
        for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                close(controller);
                changed = true;
            }
        }
        Activity top = current();
        // an activity the app has just started comes first
        if (!background && shadowOf(app).peekNextStartedActivity() == null && top != null && !top.isFinishing() && !top.isDestroyed() && !"resumed".equals(stages.get(top))) {
            bringBack(controllerOf(top));
            changed = true;
        }
        // True when anything changed; settle() counts that as activity and resets its quiet timer.
        return changed;
    }

    /** Runs the main looper, starting each activity the app starts, until nothing changes for a while. */
    public Activity settle(long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        // Ends at the deadline or after 4 s with no change; e.g. settle(20000) returns within 20
        // s, and sooner once 4 s pass quietly.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 4000) {
            // Each turn advances the main looper's clock by 100 ms and runs whatever has become
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A pending permission request is answered on every turn so that an activity waiting
            // for it can continue.
            answerPermissionRequest();
            if (newSnackbarAction()) {
                // a snackbar offers an action (UNDO): the person reads it and may tap it before it times out
                return current();
            }
            // getNextStartedActivity consumes the intent, so each start is handled once.
            Intent next = shadowOf(app).getNextStartedActivity();
            // A CLEAR_TOP|SINGLE_TOP intent for a running activity goes to that activity. Other
            // explicit intents launch a new activity, recorded with its caller so a result can go
            // back.
            if (next != null && next.getComponent() != null && singleTop(next)) {
                quietSince = System.currentTimeMillis();
            } else if (next != null && next.getComponent() != null) {
                Activity caller = current();
                // current() is evaluated before launch, so the caller is the activity that asked,
                // not the new one.
                resultTo.put(launch(next), new Object[] {caller, next});
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                // an intent for another app (browser, mail, PDF viewer): shown, not run here
                System.out.println("  opens outside the app: " + next + shared(next));
                // Kept for a later browse or pick step, which act on the last outside intent.
                outside = new Object[] {current(), next};
            } else if (!shadowOf(Looper.getMainLooper()).isIdle() || busy()) {
                quietSince = System.currentTimeMillis();
            }
            if (sweep()) {
                quietSince = System.currentTimeMillis();
            }
            // Drawing on each turn lets animations, drawers and scrolls that advance while drawn
            // move on.
            frame();
            // Real time passes as well, giving the server threads time to answer.
            Thread.sleep(50);
        }
        return current();
    }

    /**
     * A weak set of the snackbar text views already printed; a new snackbar brings a new view, so
     * each is reported once.
     */
    private final java.util.Set<View> seenSnackbars = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());

    /** Prints a snackbar that shows for the first time; true when it offers an action. */
    private boolean newSnackbarAction() {
        Activity activity = current();
        View text = activity != null ? findId(activity.getWindow().getDecorView(), "snackbar_text") : null;
        // add returns false for a view already seen, so a snackbar is printed and acted on only
        // once.
        if (text == null || !seenSnackbars.add(text)) {
            return false;
        }
        View action = findId((View) text.getParent(), "snackbar_action");
        System.out.println("  snackbar: " + ((TextView) text).getText() + (action != null ? " [" + ((TextView) action).getText() + "]" : ""));
        // Returning true makes settle() stop on this screen, so the next step can tap the action
        // before it times out.
        return action != null;
    }

    /** An intent with CLEAR_TOP|SINGLE_TOP goes to the running activity it names (onNewIntent), as Android does. */
    private boolean singleTop(Intent intent) {
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Both flags must be present; e.g. CLEAR_TOP alone returns false, and the intent launches
        // a new activity instead.
        if ((intent.getFlags() & flags) != flags) {
            return false;
        }
        for (ActivityController<? extends Activity> controller : started) {
            Activity running = controller.get();
            // The first live activity with the named component is reused, and every live activity
            // above it in started is finished, as CLEAR_TOP does.
            if (!running.isFinishing() && !running.isDestroyed() && running.getComponentName().equals(intent.getComponent())) {
                for (ActivityController<? extends Activity> above : started.subList(started.indexOf(controller) + 1, started.size())) {
                    if (!above.get().isFinishing() && !above.get().isDestroyed()) {
                        above.get().finish();
                    }
                }
                // Android pauses the activity around onNewIntent (a stopped one is restarted) and resumes it
                if ("resumed".equals(stages.get(running))) {
                    controller.pause();
                }
                // newIntent delivers onNewIntent; bringBack then restarts the activity if it was
                // stopped and resumes it.
                controller.newIntent(intent);
                bringBack(controller);
                return true;
            }
        }
        return false;
    }

    /** The last intent for another app, with the activity that started it (a chooser a person picks from). */
    private Object[] outside;

    /** The text a share sheet hands to the other app. */
    private static String shared(Intent intent) {
        // A chooser or share sheet wraps the real intent in EXTRA_INTENT, so the text is read from
        // the inner intent when there is one.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        CharSequence text = (inner != null ? inner : intent).getCharSequenceExtra(Intent.EXTRA_TEXT);
        return text != null ? " text: " + text : "";
    }

    /** Who started each activity, with the intent: a finished activity's result goes back to its caller. */
    private final java.util.Map<Activity, Object[]> resultTo = new java.util.HashMap<>();

    /** Hands the result of one finished activity started for a result back to the activity that started it. */
    private boolean deliverResult() {
        for (java.util.Iterator<java.util.Map.Entry<Activity, Object[]>> it = resultTo.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<Activity, Object[]> entry = it.next();
            Activity done = entry.getKey();
            Activity caller = (Activity) entry.getValue()[0];
            // Entries whose activity is still running are skipped. The first finished one is
            // removed and handled, so each call hands back at most one result.
            if (!done.isFinishing() && !done.isDestroyed()) {
                continue;
            }
            it.remove();
            if (caller == null) {
                // With no caller, as for the first activity launched, there is nothing to hand the
                // result to.
                return false;
            }
            try {
                // Passes the finished activity's result code and data to the caller's
                // onActivityResult, keyed by the intent the caller used.
                shadowOf(caller).receiveResult((Intent) entry.getValue()[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                return true;
            } catch (RuntimeException notForResult) {
                // started with startActivity: no result to hand back
                return false;
            }
        }
        return false;
    }

    /** A spinner shows while the app waits for the server or a location. */
    private boolean busy() {
        Activity activity = current();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Both the current activity's window and a showing dialog's window are searched, since a
        // dialog draws in its own window.
        return (activity != null && spinning(activity.getWindow().getDecorView()))
                || (dialog != null && dialog.isShowing() && spinning(dialog.getWindow().getDecorView()));
    }

    private static boolean spinning(View view) {
        // Hidden or gone subtrees are skipped, so a spinner inside a hidden view does not count.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Only an indeterminate ProgressBar counts; a determinate bar does not mark the app as
        // waiting.
        if (view instanceof android.widget.ProgressBar && ((android.widget.ProgressBar) view).isIndeterminate()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The system's permission dialog: a person allows what the app asks for. */
    private void answerPermissionRequest() {
        Activity activity = current();
        if (activity == null) {
            return;
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // answered holds the last request handled, compared by identity, so the same request is
        // not answered again on later turns.
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
            // permission reads as allowed.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private Object answered;

    /** The newest started activity that is not finishing. */
    public Activity current() {
        // Searches from the newest down. If every activity is finishing it falls back to the
        // newest one, and with none started it returns null.
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return started.isEmpty() ? null : started.get(started.size() - 1).get();
    }

    /**
     * Acts on the current screen as a person would: "tap:<text>" clicks the view showing the text (or
     * described by it), "tap:#<id name>" the first view with that id, "type:<hint or id>=<text>" types into a field, "back" presses back, "home" sends the app to the
     * background and "reopen" brings it back, "shake" shakes the phone, "wait:<seconds>" waits (":<view class>" after it counts how often those views asked to be redrawn), "pick:<file>" picks a file in a chooser, "bluetooth:on|off" switches Bluetooth, "browse" lets the opened browser load its page and follow its redirect, "notification:<text>" taps a notification, "link:<uri>" opens a link from outside the app, "no-viewers" leaves the phone no other app to open files, "crash-report" prints
     * the attachments the app gives App Center for a crash report, "get:<path>" prints what the stand-in server answers for a path.
     */
    public void perform(String step) {
        // Precondition: an activity has been started, because the step needs current()'s window.
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        if (step.equals("back")) {
            // the back key goes to the views first (an open drawer closes), then to the activity
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else if (step.equals("home")) {
            // every screen of the app leaves the foreground
            background = true;
            for (ActivityController<? extends Activity> controller : started) {
                String stage = stages.get(controller.get());
                if ("resumed".equals(stage)) {
                    controller.pause();
                }
                // Uses the stage read before pausing: a resumed activity is paused then stopped,
                // and a paused or started one is only stopped.
                if ("resumed".equals(stage) || "paused".equals(stage) || "started".equals(stage)) {
                    controller.stop();
                }
            }
        } else if (step.equals("reopen")) {
            background = false;
            // Brings back the activity that was current, restarting it first if it was stopped.
            bringBack(controllerOf(activity));
        } else if (step.equals("no-viewers")) {
            // a phone with no other app that opens files or pages: starting one fails as on such a phone
            shadowOf(app).checkActivities(true);
        } else if (step.startsWith("link:")) {
            // a link opened from outside the app (another app, a notification) while it runs
            app.startActivity(launcherIntent(step.substring(5)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (step.equals("crash-report")) {
            // what App Center would attach to a crash report now: the text of the listener the app registered
            com.microsoft.appcenter.crashes.CrashesListener listener = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                    com.microsoft.appcenter.crashes.Crashes.getInstance(), "getInstanceListener");
            com.microsoft.appcenter.crashes.model.ErrorReport report = new com.microsoft.appcenter.crashes.model.ErrorReport();
            // Only a bare report with an id is passed in, and a null answer from the listener is
            // treated as no attachments.
            report.setId("run");
            Iterable<com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog> logs = listener.getErrorAttachments(report);
            System.out.println("  App Center configured: " + com.microsoft.appcenter.AppCenter.isConfigured()
                    + ", crashes enabled: " + com.microsoft.appcenter.crashes.Crashes.isEnabled().get());
            System.out.println("  crash report listener: " + listener.getClass().getName());
            for (com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog log : logs == null
                    ? new ArrayList<com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog>() : logs) {
                System.out.println("  attachment " + log.getFileName() + ":\n" + new String(log.getData(), java.nio.charset.StandardCharsets.UTF_8));
            }
        } else if (step.startsWith("notification:")) {
            // a person pulls down the notifications and taps the one showing the text
            android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            android.app.Notification tapped = null;
            for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
                String title = String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
                String text = String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                System.out.println("  notification: " + title + " | " + text);
                // The step text is matched against title or text ignoring case. The first match is
                // tapped, but every notification is printed.
                if (tapped == null && (step.substring(13).equalsIgnoreCase(title) || step.substring(13).equalsIgnoreCase(text))) {
                    tapped = notification;
                }
            }
            if (tapped == null || tapped.contentIntent == null) {
                // No match, or a match without a content intent, fails the step.
                throw new IllegalArgumentException("No notification \"" + step.substring(13) + "\" to tap");
            }
            try {
                // Sending the content intent starts what the notification opens; a later settle()
                // picks up any activity it starts.
                tapped.contentIntent.send();
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        } else if (step.equals("jobs")) {
            // the system runs each job the app scheduled with JobScheduler, as it does once the job is due
            android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
            // Every pending job runs once now, whatever its constraints or interval.
            for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
                try {
                    android.app.job.JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                            .asSubclass(android.app.job.JobService.class)).create().get();
                    // The parameters carry only the job's id and extras; the other constructor
                    // arguments are null or false.
                    android.app.job.JobParameters params = new android.app.job.JobParameters(null, null, job.getId(), job.getExtras(),
                            null, null, 0, false, false, false, null, null, null);
                    boolean async = service.onStartJob(params);
                    // a job that goes on working in the background runs until it calls jobFinished
                    for (int i = 0; i < 100 && async && !shadowOf(service).getIsJobFinished(); i++) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                        Thread.sleep(100);
                    }
                    System.out.println("  job " + job.getId() + " " + job.getService().getShortClassName() + " (every "
                            + job.getIntervalMillis() / 60000 + " min): " + (shadowOf(service).getIsJobFinished() ? "finished" : "still running"));
                } catch (ReflectiveOperationException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else if (step.startsWith("wait:")) {
            // a person waits the given seconds with the app open; "wait:<seconds>:<view class>" also counts
            // how often the views of that class asked to be redrawn meanwhile
            String[] wait = step.substring(5).split(":", 2);
            long end = System.currentTimeMillis() + 1000L * Integer.parseInt(wait[0]);
            int redraws = 0;
            // The looper's clock is read as well, since idleFor advances it separately from wall
            // time.
            long start = android.os.SystemClock.uptimeMillis();
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Each turn reads and clears the invalidated flag of every matching view, so a
                // view counts at most once per 100 ms turn.
                redraws += wait.length > 1 ? redrawn(current().getWindow().getDecorView(), wait[1]) : 0;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (wait.length > 1) {
                System.out.println("  " + wait[1] + " redrawn " + redraws + " times in " + (android.os.SystemClock.uptimeMillis() - start) / 1000 + " s of the phone's clock");
            }
        } else if (step.startsWith("bluetooth:")) {
            // a person switches the phone's Bluetooth on or off in its quick settings
            android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
            // Any value other than "on" switches Bluetooth off.
            shadowOf(adapter).setEnabled(step.substring(10).equals("on"));
        } else if (step.equals("browse")) {
            // the browser the app opened loads its page; the page's redirect to the app's own scheme opens the app
            if (outside == null || ((Intent) outside[1]).getData() == null) {
                throw new IllegalArgumentException("No browser page is open");
            }
            String location;
            try {
                java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(((Intent) outside[1]).getData().toString()).openConnection();
                // Redirects are not followed, so the Location header can be read and handed to the
                // app.
                page.setInstanceFollowRedirects(false);
                System.out.println("  browser: " + page.getResponseCode() + " " + page.getURL());
                location = page.getHeaderField("Location");
                page.disconnect();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // The page counts as closed once it has loaded, whatever it answered.
            outside = null;
            if (location == null) {
                throw new IllegalStateException("The page sends the browser nowhere");
            }
            System.out.println("  browser goes to: " + location);
            Intent back = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            android.content.pm.ResolveInfo handler = app.getPackageManager().resolveActivity(back, 0);
            // When the redirect resolves to this app, the intent is made explicit so settle()
            // launches it here; otherwise it is left to open outside.
            if (handler != null && app.getPackageName().equals(handler.activityInfo.packageName)) {
                back.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
            }
            app.startActivity(back);
        } else if (step.startsWith("pick:")) {
            // in the chooser the app opened outside itself, a person picks the file
            if (outside == null) {
                throw new IllegalArgumentException("No chooser is open");
            }
            // The path is made absolute and returned as a file URI in an OK result to the activity
            // that opened the chooser, for the intent it used.
            Intent picked = new Intent().setData(android.net.Uri.fromFile(new File(step.substring(5)).getAbsoluteFile()));
            shadowOf((Activity) outside[0]).receiveResult((Intent) outside[1], Activity.RESULT_OK, picked);
            outside = null;
        } else if (step.equals("shake")) {
            // a person shakes the phone: the accelerometer reports strong acceleration for half a second
            android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
            long start = System.nanoTime();
            // Ten readings 60 ms apart alternate between +20 and -20 on the x axis, with gravity
            // on z; the last timestamp is start plus 540 ms.
            for (int i = 0; i < 10; i++) {
                shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[] {i % 2 == 0 ? 20f : -20f, 0f, 9.8f}).setTimestamp(start + i * 60_000_000L).build());
            }
        } else if (step.equals("bluetooth-on")) {
            // the person turns Bluetooth on in the phone's quick settings
            ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        } else if (step.equals("location-on")) {
            // the person turns location services on in the phone's quick settings
            shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(true);
        } else if (step.startsWith("dump:")) {
            // prints the views whose class name holds the text, with their children (visibility, bounds, text)
            dump(root, step.substring(5), false, "");
        } else if (step.startsWith("tapat:")) {
            // a tap at a screen point (x,y in pixels of the screenshot), e.g. on a map marker
            String[] xy = step.substring(6).split(",");
            // x and y are decor-view pixels, the same coordinates that screenshot() writes.
            float x = Float.parseFloat(xy[0].trim()), y = Float.parseFloat(xy[1].trim());
            long now = android.os.SystemClock.uptimeMillis();
            android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
            android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
            root.dispatchTouchEvent(down);
            // The looper advances 50 ms between down and up, matching the event times, so the tap
            // has a duration.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.dispatchTouchEvent(up);
        } else if (step.startsWith("get:")) {
            // reads back what the stand-in server holds, e.g. get:/api/analytics/3.0/projects/<project>/events
            try (java.io.InputStream in = new java.net.URL(server.baseUrl() + step.substring(4)).openStream()) {
                System.out.println("  stand-in: " + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                System.out.println("  stand-in: " + e);
            }
        } else if (step.startsWith("tap:")) {
            // "tap:#<id name>" taps the first shown view with that id (a picture with no text)
            View view = step.startsWith("tap:#") ? findId(root, step.substring(5)) : find(root, step.substring(4), false);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // When a showing dialog also has a match, the dialog's view wins because it is in
            // front; an id tap always searches the activity window.
            if (!step.startsWith("tap:#") && dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), step.substring(4), false) != null) {
                // a dialog in front takes the tap
                view = find(dialog.getWindow().getDecorView(), step.substring(4), false);
            }
            if (view == null) {
                throw new IllegalArgumentException("Nothing shows \"" + step.substring(4) + "\"");
            }
            // Walks up to the nearest clickable ancestor, stopping below a list so that a row can
            // be tapped through the list's item click.
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView)) {
                view = (View) view.getParent();
            }
            if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView) {
                // a row of a ListView: the list hands the tap to its item click listener
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                // The position is asked of the list, so a recycled row still maps to its current
                // item.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else if (step.startsWith("type:")) {
            // Splits at the first "=" only, so the typed text may contain "="; e.g.
            // "type:Search=a=b" types "a=b" into the field hinted Search.
            String[] field = step.substring(5).split("=", 2);
            // Fields match only EditTexts, by exact hint or by id entry name.
            View view = find(root, field[0], true);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), field[0], true) != null) {
                // a dialog in front takes the typing
                view = find(dialog.getWindow().getDecorView(), field[0], true);
            }
            if (!(view instanceof TextView)) {
                throw new IllegalArgumentException("No field \"" + field[0] + "\"");
            }
            ((TextView) view).setText(field[1]);
        } else {
            // An unrecognised step throws, so a mistyped script step fails instead of being
            // skipped.
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // Only activities started by launch() can be brought back or driven.
        throw new IllegalStateException("Not started here: " + activity);
    }

    private static View findId(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Ids of 0 or below, such as NO_ID, have no entry name and are skipped. Only visible views
        // and their visible descendants are searched, depth first.
        if (view.getId() > 0 && name.equals(entryName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findId(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String label, boolean field) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Fields match an EditText by exact hint or id name. Taps match any TextView's trimmed
        // text or any view's content description, ignoring case. The first match in depth-first
        // order wins, parents before children.
        if (field ? view instanceof android.widget.EditText && (label.equals(String.valueOf(((TextView) view).getHint()))
                        || (view.getId() > 0 && label.equals(entryName(view))))
                : (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
                        || label.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, field);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String entryName(View view) {
        try {
            // An id without a resource entry gives null rather than failing the search.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The texts shown on screen, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // lastToast is static, so a toast is listed once across screen prints, even across
        // AppRunner instances.
        if (toast != null && toast != lastToast) {
            // a toast shown since the last screen print
            texts.add("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            lastToast = toast;
        }
        return texts;
    }

    /** How many views of the class asked to be redrawn since the last look (each is counted once and cleared). */
    private static int redrawn(View view, String name) {
        int count = 0;
        // The class name is matched by substring of the full name; e.g. "Loader" matches
        // com.valrorio.meridian.views.MeridianLoader.
        if (view.getClass().getName().contains(name) && shadowOf(view).wasInvalidated()) {
            shadowOf(view).clearWasInvalidated();
            count++;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += redrawn(((ViewGroup) view).getChildAt(i), name);
            }
        }
        return count;
    }

    private static void dump(View view, String name, boolean inside, String indent) {
        // Once a view matches, all its descendants print too, indented one level deeper per
        // generation below the match.
        boolean match = inside || view.getClass().getName().contains(name);
        if (match) {
            System.out.println("  view: " + indent + view.getClass().getSimpleName() + " vis=" + view.getVisibility()
                    + " " + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight()
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), name, match, match ? indent + "  " : indent);
            }
        }
    }

    private static android.widget.Toast lastToast;

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A web view is listed by the URL it last loaded in place of its content.
        if (view instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) view).getLastLoadedUrl() != null) {
            texts.add("[web page] " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        }
        // Only text views with some part on screen are collected, so ones scrolled or clipped out
        // are left out.
        if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Reused by frame(); it is reallocated only when the decor view's size changes.
     */
    private Bitmap screen;

    /** Draws the shown screen as a display does each frame (drawers and scrolls move on as they are drawn). */
    private void frame() {
        Activity activity = current();
        // Nothing is drawn while the app is in the background or has no live activity.
        if (background || activity == null || activity.isDestroyed()) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        // A view not laid out yet has zero size and is not drawn.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
                screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(screen));
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1, since a bitmap cannot be empty, so a view that is not
        // laid out still gives a file.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the parent directories; the file must have a parent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        // Both servers stop and all three properties are removed, so a following runner sets them
        // afresh.
        server.stop();
        tags.stop();
        System.clearProperty("meridian.apiBaseUri");
        System.clearProperty("meridian.tagsBaseUri");
        System.clearProperty("meridian.editorToken");
    }
}
