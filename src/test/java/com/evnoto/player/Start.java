/*
 * Boots MainActivity under Robolectric and plays the page, the system and the user around it. Page
 * shadows WebView so every script the app evaluates that calls a window.__ocean handler is turned
 * into a "name json" string for the static sink. launch grants permissions, builds the activity
 * and takes the bridge registered as "Native"; pump advances the main looper in 10 ms steps and
 * calls system, which builds and starts MusicService for queued intents, opens and closes
 * LoginActivity and logs new toasts. run replays a calls file line by line, mapping commands to
 * views, cookies, media keys and service actions, and anything else to a reflective bridge call.
 */
package com.evnoto.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.evnoto.player.api.Http;
import com.evnoto.player.player.MediaButtonReceiver;
import com.evnoto.player.player.MusicService;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric, the way a user does, then plays the page's and the
 * user's part from a calls file (see README). Run by run.sh, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class Start {
    /** The page: hands each event the app pushes to window.__ocean, as "name json", to the sink. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Group 1 is the handler name inside __ocean['...'], group 2 the argument up to
         * ");}catch"; DOTALL lets the argument span lines.
         */
        static final Pattern PUSH = Pattern.compile("__ocean\\['(\\w+)'\\];if\\(f\\)f\\((.*)\\);\\}catch", Pattern.DOTALL);

        @Implementation @Override
        protected void evaluateJavascript(String js, ValueCallback<String> cb) {
            Matcher m = PUSH.matcher(js);
            // Non-matching scripts are not reported, and super still runs so the shadow keeps its
            // own record.
            if (m.find() && sink != null) sink.accept(m.group(1) + " " + m.group(2));
            super.evaluateJavascript(js, cb);
        }
    }

    /**
     * Static because the shadow instance has no reference to a Start; set it before launch to
     * catch startup events.
     */
    static java.util.function.Consumer<String> sink;
    MainActivity main;
    com.evnoto.player.bridge.MusicBridge bridge;
    /**
     * The LoginActivity on top, or null; view() looks ids up only in it, so it needs a login
     * screen open.
     */
    Activity screen;
    org.robolectric.android.controller.ActivityController<LoginActivity> login;
    ServiceController<MusicService> service;
    /**
     * toasts counts toasts already logged; ticks counts pump steps so every third step calls
     * Device.capture.
     */
    int toasts, ticks;

    /** Builds MainActivity through its lifecycle, with the permissions granted, and takes the bridge it registered. */
    String launch() {
        Device.setUp();
        shadowOf(android.app.Application.class.cast(org.robolectric.RuntimeEnvironment.getApplication()))
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.RECORD_AUDIO);
        // setup() drives the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is found through the private web field of MainActivity.
        WebView web = org.robolectric.util.ReflectionHelpers.getField(main, "web");
        bridge = (com.evnoto.player.bridge.MusicBridge) shadowOf(web).getJavascriptInterface("Native");
        // Runs system once so services started during setup are built before the first call.
        system();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test public void run() throws Exception {
        System.setProperty(Http.BASE_PROPERTY, System.getProperty("api"));
        sink = e -> System.out.println("  <- " + e);
        System.out.println("started: " + launch());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits into at most three parts so the last keeps its spaces, e.g. "type etCode 12
            // 34" gives ["type", "etCode", "12 34"].
            String[] w = line.split(" ", 3);
            switch (w[0]) {
                case "wait": pump(Long.parseLong(w[1])); break;
                // type with no text clears the field.
                case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "click": view(w[1]).performClick(); break;
                case "back": screen.onBackPressed(); break;
                case "cookie": CookieManager.getInstance().setCookie(w[1], w[2]); break;
                // w[1] is the field id and w[2] the mobile whose code is typed in.
                case "sms": ((TextView) view(w[1])).setText(textedCode(w[2])); break;
                // w[1] is the key's suffix, e.g. NEXT gives KEYCODE_MEDIA_NEXT.
                case "button": mediaKey(KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + w[1])); break;
                case "service":
                    main.startService(new Intent(main, MusicService.class).setAction("com.evnoto.player.action." + w[1]));
                    break;
                // The rest of the line is a JSON array of arguments, e.g. search ["kg","x",1].
                default: call(w[0], line.substring(w[0].length()).trim());
            }
            // pump(0) still runs one step, since pump's loop checks time only after a step.
            pump(0);
        }
        System.out.println("done");
    }

    /** The code the replacement server texted to mobile, as the user reads it off the phone. */
    static String textedCode(String mobile) throws Exception {
        // Asks the server for the code it issued to this mobile.
        return Http.get(System.getProperty(Http.BASE_PROPERTY) + "/stub/sms?mobile=" + mobile);
    }

    /** Presses and releases a media key, as the system sends it to MediaButtonReceiver. */
    void mediaKey(int code) {
        // Sends ACTION_DOWN then ACTION_UP as two explicit broadcasts to MediaButtonReceiver.
        for (int a : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(main, MediaButtonReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(a, code)));
    }

    /** Calls a @JavascriptInterface method of the registered bridge as the page would. */
    void call(String name, String args) throws Exception {
        // An empty argument string means a call with no arguments.
        JSONArray a = new JSONArray(args.isEmpty() ? "[]" : args);
        for (Method m : bridge.getClass().getMethods()) {
            // The first public method with this name, the annotation and matching arity is called;
            // methods differing only in parameter types are not told apart.
            if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)
                    || m.getParameterCount() != a.length()) continue;
            Object[] v = new Object[a.length()];
            Class<?>[] t = m.getParameterTypes();
            for (int i = 0; i < v.length; i++) {
                // Converts each JSON value to the parameter's primitive type; any other type gets
                // the value's string form, and JSON null becomes null.
                v[i] = t[i] == int.class ? a.getInt(i) : t[i] == long.class ? a.getLong(i)
                        : t[i] == float.class ? (float) a.getDouble(i) : t[i] == double.class ? a.getDouble(i)
                        : t[i] == boolean.class ? a.getBoolean(i) : a.isNull(i) ? null : a.get(i).toString();
            }
            Object r = m.invoke(bridge, v);
            // Prints the result only for non-void methods.
            if (m.getReturnType() != void.class) System.out.println("  = " + r);
            return;
        }
        System.out.println("  no such Native method: " + name + " with " + a.length() + " arguments");
    }

    android.view.View view(String id) {
        // Resolves the id name to its resource id in the screen's package.
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    /** Lets the main looper and background work run for ms, acting as the system does meanwhile. */
    void pump(long ms) throws InterruptedException {
        // Each step sleeps 10 ms of real time, letting background threads run, then idles the main
        // looper 10 ms, so both clocks move together.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (++ticks % 3 == 0) Device.capture();
            system();
        } while (System.currentTimeMillis() < end);
    }

    /** Starts what the app asked the system to start, and shows its toasts. */
    void system() {
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // Drains every queued service intent: the first one creates MusicService and each is
        // delivered with startCommand.
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MusicService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
            // Only LoginActivity intents are built; other started activities are drained and
            // dropped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                screen = (login = Robolectric.buildActivity(LoginActivity.class, i).setup()).get();
                System.out.println("  opened " + i.getComponent().getShortClassName() + " " + i.getExtras());
            }
        }
        // When the login screen finishes, its lifecycle is completed and screen is cleared.
        if (screen != null && screen.isFinishing()) {
            login.pause().stop().destroy();
            System.out.println("  closed LoginActivity");
            screen = null;
        }
        // Only the latest toast is printed, so several toasts shown within one step log as one.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
    }
}
