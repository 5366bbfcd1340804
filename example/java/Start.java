/*
 * Runs the app under Robolectric and plays a script against it: run builds MainActivity, reads the
 * file named by the system property script, and hands each line to step. After every step, settle
 * advances the main looper in ten 100 ms rounds and moves the emulated activity stack: finishing
 * activities, newly started ones and results. It also calls report to print the RN context
 * loading, new dialogs, toasts, JS events and two log tags. Steps share the Screen stack, the RN
 * views made by the view step and the last permission list asked for. A failing step is printed by
 * error and the script goes on.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.hardware.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.*;
import com.facebook.react.uimanager.*;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.valdanix.ps2.MainActivity;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in Robolectric from MainApplication and MainActivity, as Android starts them, and plays
 * the host's other parts from the script -Dscript, one step a line (README): the JS app, the user, the device and
 * Android's activity stack. It prints each step, what callbacks, JS events and the user get, and writes screenshots.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The intent action and names extra a permission request starts with. start matches the action
     * to record the names, and grant or deny builds the results extra by swapping NAMES for
     * RESULTS in the second.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** An activity on the stack, or an outside screen (no controller: camera, settings) awaiting its answer. */
    private static class Screen {
        /**
         * Null marks an outside screen: outside() treats such a last entry as awaiting an answer,
         * and top() skips it.
         */
        ActivityController<? extends Activity> controller;
        /**
         * Receives the result when this screen finishes or is answered. start sets it to the
         * activity that started it for a result, else to the entry then on top.
         */
        Screen caller;
        Intent intent;
        /**
         * Negative when not started for a result. finished then delivers nothing, and start does
         * not stack an outside screen with it.
         */
        int requestCode;
    }

    /**
     * Index 0 is the first MainActivity, where the view step adds RN views; the last entry is the
     * top.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Script names of RN views made by the view step. Their ids are 1, 2, ... in creation order,
     * which the JS event emitter maps back to these names.
     */
    private final Map<String, View> views = new HashMap<>();
    /**
     * The manager that made each RN view, used by prop and command.
     */
    private final Map<View, ViewManager> managers = new HashMap<>();
    private Application app;
    private SensorManager sensors;
    /**
     * Registered with the shadow sensor manager in run, so accelerometer listeners the app
     * registers receive what sample sends.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Degrees from the tilt step. Only 0, 90, 180 and 270 put gravity on an axis; any other value
     * sends all zeros.
     */
    private int tilt;
    /**
     * The names of the last permission request started. grant and deny apply to these, so they are
     * empty until the app asks.
     */
    private String[] permissions = {};
    /**
     * The last dialog printed by report, so each dialog is printed once.
     */
    private Dialog dialog;
    /**
     * Toasts and ShadowLog items already seen by report; logs is the index of the next item to
     * look at.
     */
    private int toasts;
    private int logs;
    /**
     * Null until report finds the RN context created; reactContext() refuses steps that need it
     * before then.
     */
    private ReactApplicationContext reactContext;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run at once on the posting thread, so their results are in place when the
        // looper is next idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without this the shadow sensor manager has no accelerometer to hand the app.
        shadowOf(sensors).addSensor(accelerometer);
        System.out.println("> start " + app.getClass().getName());
        Screen main = new Screen();
        main.controller = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(main);
        // Settles before the first line, so the loading and the first screen are reported before
        // any step.
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line.trim());
            // Splits off the command word while the rest keeps its inner spaces, e.g. "type title
            // My page" gives "type" and "title My page".
            String[] w = line.trim().split("\\s+", 2);
            try {
                step(w[0], w.length > 1 ? w[1] : "");
            } catch (Throwable e) {
                // A failing step is printed and skipped. settle still runs, so the app's reaction
                // to anything done before the failure is seen.
                error(e);
            }
            settle();
        }
        System.out.println("> end");
    }

    private void step(String cmd, String rest) throws Exception {
        String[] a = rest.split("\\s+");
        // Null unless a[0] names an RN view from an earlier view step; the view step overwrites it
        // with the new view.
        View view = views.get(a[0]);
        switch (cmd) {
            case "grant":
            case "deny":
                boolean grant = cmd.equals("grant");
                // The app's permission state changes before either answer, so code run in the
                // result callbacks sees the new state.
                if (grant) shadowOf(app).grantPermissions(permissions);
                else shadowOf(app).denyPermissions(permissions);
                // When the outside screen on top is not a permission request, such as the settings
                // screen, the step only returns from it cancelled. With no outside screen at all,
                // answer throws.
                if (outside() == null || !REQUEST_PERMISSIONS.equals(outside().intent.getAction())) {
                    answer(null, Activity.RESULT_CANCELED, null); // back from the settings screen
                    break;
                }
                int[] results = new int[permissions.length];
                // Every asked permission gets the same result, e.g. two names and grant give
                // {GRANTED, GRANTED}.
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // The who prefix routes the result to the activity's onRequestPermissionsResult
                // rather than onActivityResult.
                answer("@android:requestPermissions:", Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, permissions)
                        .putExtra(PERMISSION_NAMES.replace("NAMES", "RESULTS"), results));
                break;
            case "camera":
                // The camera screen answers OK with the video path extra. The path is made
                // absolute against the working directory and need not exist.
                answer(null, Activity.RESULT_OK, new Intent().putExtra("com.sandrios.sandriosCamera.camera_video_file_path",
                        new File(rest).getAbsolutePath()));
                break;
            case "tilt":
                tilt = Integer.parseInt(rest);
                // Sent at once to listeners already registered; new or resumed activities get it
                // again from start and finished.
                sample();
                break;
            case "back":
                // Back goes first to an outside screen (answered cancelled), then to a showing
                // dialog, then to the top activity.
                if (outside() != null) answer(null, Activity.RESULT_CANCELED, null);
                else if (shown() != null) shown().onBackPressed();
                else top().onBackPressed();
                break;
            case "tap":
                View v = find(rest);
                // When the name found a plain view that is not clickable, the last clickable child
                // of its parent is tapped instead, e.g. a checkbox beside its label. With none,
                // the label itself is tapped.
                if (view == null && !v.isClickable() && v.getParent() instanceof ViewGroup) { // a label: tap what it labels
                    ViewGroup parent = (ViewGroup) v.getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) if (parent.getChildAt(i).isClickable()) v = parent.getChildAt(i);
                }
                // With n = 2 this is a down and an up at the centre, with no moves.
                touch(v, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f, 2);
                break;
            case "drag":
                // The line reads drag NAME X1 Y1 X2 Y2, in the view's own pixels, and plays as a
                // down, eight moves and an up.
                touch(find(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4]), 10);
                break;
            case "type":
                ((TextView) find(a[0])).setText(rest.substring(a[0].length()).trim());
                break;
            case "view": // a RN view made by its manager, laid out at a fixed size in the RN app's activity
                // The line reads view NAME MANAGER, where a[1] is the name the manager is
                // registered under in the UI manager module.
                ViewManager manager = reactContext().getNativeModule(UIManagerModule.class).getViewManager(a[1]);
                Activity host = stack.get(0).controller.get();
                view = manager.createView(new ThemedReactContext(reactContext(), host));
                // Ids run 1, 2, 3 ... in creation order. Events carry this id as their tag, which
                // report maps back to NAME.
                view.setId(views.size() + 1);
                ((ViewGroup) host.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(300, 400));
                views.put(a[0], view);
                managers.put(view, manager);
                break;
            case "prop":
                // The line reads prop NAME PROP VALUE. It finds the manager's public @ReactProp
                // setter of that name and passes the view and the first JSON value after PROP,
                // converted to the setter's second parameter type; e.g. "prop page1 index 2" calls
                // it with 2.
                for (Method m : managers.get(view).getClass().getMethods()) {
                    if (m.isAnnotationPresent(ReactProp.class) && m.getAnnotation(ReactProp.class).name().equals(a[1])) {
                        m.invoke(managers.get(view), view, value(json(rest, 2).get(0), m.getParameterTypes()[1]));
                        return;
                    }
                }
                throw new NoSuchMethodException("prop " + a[1]);
            case "command":
                // The line reads command NAME COMMAND [ARGS]. The command name maps to its number
                // through getCommandsMap, and the arguments are the first JSON array after it, or
                // an empty one.
                List<Object> args = json(rest, 2);
                managers.get(view).receiveCommand(view, (Integer) managers.get(view).getCommandsMap().get(a[1]),
                        (ReadableArray) value(args.isEmpty() ? new JSONArray() : args.get(0), ReadableArray.class));
                break;
            case "shot":
                // The line reads shot FILE [VIEW]; without a view the top window is drawn with any
                // shown dialog.
                shot(a[0], a.length > 1 ? find(a[1]) : null);
                break;
            default:
                // Any other line is a module.method call with JSON arguments, e.g. "m.f \"a\" 2"
                // calls f of module m with "a" and 2.
                call(cmd.split("\\."), json(rest, 0));
        }
    }

    /** A JS call of module.method (a @ReactMethod); each Callback parameter prints what it gets. */
    private void call(String[] name, List<Object> args) throws Exception {
        // Only a two-part name is looked up; any other name, or an unknown module, is reported as
        // neither a step nor a module.
        NativeModule module = name.length == 2 ? reactContext().getNativeModule(name[0]) : null;
        if (module == null) throw new IllegalArgumentException("no step or module " + name[0]);
        // Only methods declared on the module's own class are searched. The first with the name
        // and @ReactMethod is invoked, so overloads are not told apart.
        for (Method m : module.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name[1]) || !m.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            // i walks the parameters and j the script arguments. A Callback parameter consumes no
            // argument, and missing arguments become null; e.g. (String, Callback) with ["x"] gets
            // "x" and a printing callback.
            for (int i = 0, j = 0; i < types.length; i++) {
                values[i] = types[i] != Callback.class ? value(j < args.size() ? args.get(j++) : JSONObject.NULL, types[i])
                        : (Callback) got -> say(String.join(".", name) + " callback: " + new JSONArray(Arrays.asList(got)));
            }
            // Lets a non-public method, or a method of a non-public class, be invoked.
            m.setAccessible(true);
            m.invoke(module, values);
            return;
        }
        throw new NoSuchMethodException(String.join(".", name));
    }

    /** The JSON values of a step's text after its first skip words. */
    private static List<Object> json(String rest, int skip) throws Exception {
        // Drops the first skip words, then reads JSON values one after another. For example,
        // "page1 index 2" with skip 2 leaves "2" and gives [2]; an empty remainder gives an empty
        // list.
        JSONTokener tokener = new JSONTokener(rest.trim().replaceFirst("^(\\S+\\s+){" + skip + "}", ""));
        List<Object> values = new ArrayList<>();
        while (tokener.more()) values.add(tokener.nextValue());
        return values;
    }

    private static Object value(Object json, Class<?> type) throws Exception {
        if (json == JSONObject.NULL) return null;
        // Any JSON number fits an int parameter, truncated, e.g. 2.7 gives 2.
        if (type == int.class || type == Integer.class) return ((Number) json).intValue();
        // Other types get the parsed JSON value as it is.
        if (type != ReadableArray.class) return json;
        WritableNativeArray array = new WritableNativeArray();
        // Copies element by element into a native array; JSON nulls inside become null entries.
        for (int i = 0; i < ((JSONArray) json).length(); i++) array.add(((JSONArray) json).isNull(i) ? null : ((JSONArray) json).get(i));
        return array;
    }

    private ReactApplicationContext reactContext() {
        if (reactContext == null) throw new IllegalStateException("the React Native app has not loaded");
        return reactContext;
    }

    /**
     * The top activity is the last entry with a controller, below any outside screen. A stack with
     * no controller left means the app is closed.
     */
    private Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).controller != null) return stack.get(i).controller.get();
        throw new IllegalStateException("the app is closed");
    }

    /**
     * Only the last entry counts as an outside screen, and only when it has no controller.
     */
    private Screen outside() {
        Screen last = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        return last != null && last.controller == null ? last : null;
    }

    /** An outside screen's answer goes back to the activity that started it; the one below resumes. */
    private void answer(String who, int resultCode, Intent data) {
        Screen screen = outside();
        if (screen == null) throw new IllegalStateException("no outside screen awaits an answer");
        // Removed first, so the entry that now ends the stack is the one resumed below.
        stack.remove(screen);
        // Delivered through Robolectric's dispatch to the caller's activity, under who when it is
        // a permission answer.
        shadowOf(screen.caller.controller.get()).internalCallDispatchActivityResult(who, screen.requestCode, resultCode, data);
        stack.get(stack.size() - 1).controller.resume();
    }

    /** The device's accelerometer sample for the current tilt. */
    private void sample() {
        float g = SensorManager.GRAVITY_EARTH;
        // Gravity goes on one axis by tilt: 0 gives y = +g, 180 gives y = -g, 90 gives x = -g and
        // 270 gives x = +g, while z stays 0.
        float[] values = {tilt == 90 ? -g : tilt == 270 ? g : 0, tilt == 0 ? g : tilt == 180 ? -g : 0, 0};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** A finger from (x1, y1) to (x2, y2), in the view's pixels, on the view's window. */
    private static void touch(View v, float x1, float y1, float x2, float y2, int n) {
        int[] at = new int[2];
        // Coordinates are made window-relative by the view's place in its window, since events go
        // to the root view.
        v.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < n; i++) {
            // f runs from 0 to 1, e.g. n = 10 and i = 3 give f = 1/3; n is 2 or 10 in every call
            // here.
            float f = i / (n - 1f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart, all carrying the down time of the first.
            MotionEvent e = MotionEvent.obtain(down, down + 20L * i, action, at[0] + x1 + (x2 - x1) * f, at[1] + y1 + (y2 - y1) * f, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A RN view by its name, or a view of the shown dialog or the top activity by id name or text. */
    private View find(String name) {
        // Script names of RN views win over ids and texts.
        if (views.containsKey(name)) return views.get(name);
        // This is 0 when the name is no id of the app, which sends the search straight to texts.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // The shown dialog is searched before the top activity.
        for (View root : new View[] {shown() != null ? shown().getWindow().getDecorView() : null, top().getWindow().getDecorView()}) {
            View found = root == null ? null : id != 0 && root.findViewById(id) != null ? root.findViewById(id) : byText(root, name);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no view " + name);
    }

    /** The latest dialog still showing: one under another that has closed shows again. */
    private static Dialog shown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the most recently shown dialog down, so when the latest has closed an earlier
        // one still showing is returned; null when none shows.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return dialogs.get(i);
        return null;
    }

    private static View byText(View v, String text) {
        // Matches a shown TextView whose whole text equals the name ignoring case, depth first in
        // child order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View v) {
        // A TextView, buttons included, gives its quoted text and no children; empty texts give
        // nothing.
        if (v instanceof TextView) return ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Draws one view, or the top activity's window with a shown dialog over it, into a PNG file. */
    private void shot(String file, View view) throws Exception {
        View v = view != null ? view : top().getWindow().getDecorView();
        // At least 1 px per side, since a bitmap of zero width or height can't be made, e.g. for a
        // view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A single view is drawn over the window's background, so its transparent parts look as on
        // screen.
        if (view != null) top().getWindow().getDecorView().getBackground().draw(canvas); // the screen behind the view
        v.computeScroll(); // a view's parent settles and applies its scroll (a pager's page) when it draws it
        // Shifts by the view's scroll so the scrolled-to part lands at the bitmap's origin; the
        // next translate undoes it before the dialog is drawn.
        canvas.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(canvas);
        canvas.translate(v.getScrollX(), v.getScrollY());
        Dialog shownDialog = shown();
        if (view == null && shownDialog != null) {
            WindowManager.LayoutParams lp = shownDialog.getWindow().getAttributes();
            // A dimming dialog first darkens the activity with black at dimAmount, e.g. 0.6 gives
            // alpha 153.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            View d = shownDialog.getWindow().getDecorView();
            // The dialog's window is centered on the bitmap.
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        say("wrote " + out);
    }

    private static void say(String text) {
        System.out.println("  " + text);
    }

    private static void error(Throwable e) {
        while ((e instanceof InvocationTargetException || String.valueOf(e.getMessage()).contains("doInBackground")) && e.getCause() != null) e = e.getCause();
        say("error: " + e);
    }

    /** Runs the main looper (background tasks run at once) and plays Android's activity stack, 1 s of the clock. */
    private void settle() {
        // Ten 100 ms rounds. Each round handles at most one finished activity and one newly
        // started activity, and report runs every round.
        for (int round = 0; round < 10; round++) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Only a finishing activity that is on top, with no outside screen above it, is
                // popped.
                if (!stack.isEmpty() && outside() == null && top().isFinishing()) finished();
                ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
                if (started != null) start(started.intent, started.requestCode);
            } catch (Throwable e) {
                error(e);
            }
            report();
        }
    }

    /** An activity of the app is created and shown; an outside one for a result waits for its answer. */
    private void start(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        // own means an activity of this app by explicit component; ask means a permission request,
        // whose names are kept for grant and deny.
        boolean own = component != null && component.getPackageName().equals(app.getPackageName());
        boolean ask = REQUEST_PERMISSIONS.equals(intent.getAction());
        if (ask) permissions = intent.getStringArrayExtra(PERMISSION_NAMES);
        say("started " + (own ? component.getShortClassName() : ask ? "permission request " + Arrays.toString(permissions)
                : intent.toUri(0)) + (requestCode >= 0 ? " for result " + requestCode : ""));
        // An outside app started without a result is only printed, not stacked. Outside screens
        // started for a result stay on the stack with no controller until answered.
        if (!own && requestCode < 0) return; // an outside app: nothing comes back
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        // mStartedActivity, read by reflection, flags an activity that started another for a
        // result. It is cleared on every activity so a later start isn't credited to the same one,
        // and the last flagged entry wins.
        for (Screen s : stack) { // the caller is the activity that started it for a result, else the top one
            if (s.controller != null && ReflectionHelpers.<Boolean>getField(s.controller.get(), "mStartedActivity")) screen.caller = s;
            if (s.controller != null) ReflectionHelpers.setField(s.controller.get(), "mStartedActivity", false);
        }
        if (screen.caller == null) screen.caller = stack.get(stack.size() - 1);
        // Only an activity on top is paused; an outside screen on top has nothing to pause.
        if (outside() == null) stack.get(stack.size() - 1).controller.pause();
        stack.add(screen);
        if (own) {
            // An own activity is built from its class with the intent and driven through setup.
            // Own activities are stacked whether or not a result was asked for.
            screen.controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
            // Gives the new activity's listeners the current tilt.
            sample();
        }
    }

    /** The finishing top activity goes; its result goes back to the activity that started it; the one below resumes. */
    private void finished() {
        // The top is removed before it is destroyed, so top() then gives the activity below.
        Screen screen = stack.remove(stack.size() - 1);
        ShadowActivity shadow = shadowOf(screen.controller.get());
        Intent data = shadow.getResultIntent();
        say("finished " + screen.controller.get().getLocalClassName() + ", result " + shadow.getResultCode()
                + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
        screen.controller.pause().stop().destroy();
        // Once the stack is empty, later steps that need top() throw "the app is closed".
        if (stack.isEmpty()) {
            say("the app is closed");
            return;
        }
        // A result goes back only when the activity was started for one.
        if (screen.requestCode >= 0) shadowOf(screen.caller.controller.get()).internalCallDispatchActivityResult(null, screen.requestCode, shadow.getResultCode(), data);
        stack.get(stack.size() - 1).controller.resume();
        // Resends the tilt so the resumed activity's listeners are current.
        sample();
    }

    /** Prints the RN app loading, dialogs and toasts shown, JS events, and the logs of the stand-in services. */
    private void report() {
        if (reactContext == null) {
            // Polled every round until the RN instance manager has a context.
            reactContext = (ReactApplicationContext) ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            if (reactContext != null) {
                say("the React Native app loaded: modules ps " + (reactContext.getNativeModule("ps") != null)
                        + ", psutil " + (reactContext.getNativeModule("psutil") != null));
                // JS events go through this emitter. The tag is printed as the script name of the
                // view with that id, else as the number.
                reactContext.jsEventEmitter = (tag, name, event) -> {
                    String view = String.valueOf(tag);
                    for (Map.Entry<String, View> e : views.entrySet()) if (e.getValue().getId() == tag) view = e.getKey();
                    say("event " + view + " " + name + " " + event);
                };
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // Printed once per dialog, and only while it shows.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            say("dialog shown" + texts(latest.getWindow().getDecorView()));
        }
        // Only the latest toast's text is printed, even when several appeared in one round.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        // logs only grows, so each item is looked at once; items of other tags are passed over.
        for (List<ShadowLog.LogItem> items = ShadowLog.getLogs(); logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            if (item.tag.equals("Analytics") || item.tag.equals("FeedbackAPI")) say("log " + item.tag + ": " + item.msg);
        }
    }
}
