package com.lanrenia.yyyt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenia.yyyt.util.SharePreUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: plays the phone under Robolectric. It starts the activities the app starts, one
 * task stack, runs the main looper while the app waits for the server replacement
 * (stubs/server), and reads what a screen shows.
 */
public class Phone {

    /** Seed users of stubs/server/data.json. */
    public static final String DOCTOR_TEL = "13800000001";
    public static final String PATIENT_TEL = "13800000002";
    public static final String PASS = "123456";

    private static String server;

    /**
     * The server address for the whole run: -Dyyyt.server if given, else stubs/server started once
     * on a free local port with a fresh copy of its data file. RequestHelper reads it at class load.
     */
    public static synchronized String server() {
        if (server == null) {
            server = System.getProperty("yyyt.server");
            if (server == null) {
                server = startServer();
            }
            System.setProperty("yyyt.server", server);
        }
        return server;
    }

    private static String startServer() {
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Path dir = Files.createTempDirectory("yyyt-server");
            Path data = dir.resolve("data.json");
            Files.copy(new File("stubs/server/data.json").toPath(), data);
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process process = new ProcessBuilder(java, "stubs/server/YyytServer.java", String.valueOf(port),
                    data.toString(), dir.resolve("uploads").toString()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            if (line == null || !line.contains("listening")) {
                throw new IllegalStateException("server did not start: " + line);
            }
            new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // drain
                    }
                } catch (Exception ignored) {
                }
            }).start();
            return "http://127.0.0.1:" + port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls an action of the server directly (to set up or check what the app stored). */
    public static String call(String action, String... keyValues) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server() + "/index.php/Home/Index2/" + action).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Screens started for a result: the started one -> {its caller, the request code}. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /** The last request to another app (the image picker): {its caller, the request code}. */
    private Object[] external;

    public Phone() {
        server();
        // Requests an earlier test left running, or answers it left queued, must not reach this one.
        try {
            java.lang.reflect.Field client = com.lanrenia.yyyt.request.RequestManager.class.getDeclaredField("mClient");
            client.setAccessible(true);
            ((okhttp3.OkHttpClient) client.get(null)).dispatcher().cancelAll();
            java.lang.reflect.Field handler = com.lanrenia.yyyt.request.RequestManager.class.getDeclaredField("mHandler");
            handler.setAccessible(true);
            ((android.os.Handler) handler.get(null)).removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as the launcher does, and grants what its first screen asks. */
    public Phone launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.lanrenia.yyyt.activity.ActvityWelcome.class);
        push(Robolectric.buildActivity(com.lanrenia.yyyt.activity.ActvityWelcome.class, intent));
        Activity welcome = top();
        String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, granted);
        return this;
    }

    /** Starts one screen directly, with the user already in the preferences. */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        }
        push(Robolectric.buildActivity(cls, intent));
        settle();
        return cls.cast(top());
    }

    /** Logs a user in through the server and stores it as the login screen does. */
    public static void loggedIn(String tel, String pass) {
        String body = call("login", "tel", tel, "pass", pass, "mobile", "Android");
        com.lanrenia.yyyt.bean.UserInfo info = com.alibaba.fastjson.JSON.parseObject(
                com.alibaba.fastjson.JSON.parseObject(body).getString("data"), com.lanrenia.yyyt.bean.UserInfo.class);
        assertNotNull(body, info);
        SharePreUtils.saveUserInfo(info);
        SharePreUtils.saveLoginInfo(tel, pass);
    }

    /** Logs the user in and starts the app up to its main screen. */
    public static Phone home(String tel) {
        loggedIn(tel, PASS);
        Phone phone = new Phone().launch();
        phone.waitForScreen(com.lanrenia.yyyt.activity.MainActivity.class);
        return phone;
    }

    private void push(ActivityController<? extends Activity> controller) {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (!below.get().isFinishing()) {
                below.pause();
            }
        }
        stack.add(controller);
        controller.setup();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper once, then follows started and finished screens. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                Object[] caller = null;
                ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(top()).getNextStartedActivityForResult();
                    caller = forResult.requestCode < 0 ? null : new Object[]{top(), forResult.requestCode};
                }
                if (next.getComponent() == null) {
                    external = caller;
                    continue; // another app's screen (a picker, a browser): not followed
                }
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    push(Robolectric.buildActivity(cls, next));
                    if (caller != null) {
                        callers.put(top(), caller);
                    }
                    changed = true;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(i);
                    if (!c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                    Object[] caller = callers.remove(c.get());
                    if (caller != null && !((Activity) caller[0]).isDestroyed()) {
                        shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    if (i == stack.size() && i > 0) {
                        stack.get(i - 1).resume();
                    }
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Presses the back key on the top screen. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Waits (running the main looper) until the condition holds; fails after twenty seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen " + describe());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets 50 ms pass on the main looper, so that layout frames and scroll listeners run. */
    public static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return true;
    }

    public <T extends Activity> T waitForScreen(Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(top()));
        return cls.cast(top());
    }

    public void waitForText(String text) {
        waitFor("text " + text, () -> shows(text));
    }

    /** Clicks the view with that id on the top screen (or in the latest dialog when it has it). */
    public void click(int id) {
        View v = find(id);
        assertNotNull("no view " + id, v);
        v.performClick();
        settle();
    }

    /** Taps the view showing exactly that text (or the row holding it), in the showing dialog first. */
    public void tap(String text) {
        View v = withText(text);
        assertNotNull("no " + text + " on " + describe(), v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    /** A visible view showing exactly this text, in the showing dialog first, then the top screen. */
    public View withText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            found = withText(dialog.getWindow().getDecorView(), text);
        }
        return found != null ? found : withText(top().getWindow().getDecorView(), text);
    }

    /** A visible view showing exactly this text under v, or null. */
    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public View find(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        return top().findViewById(id);
    }

    /** Answers the last request to another app (the image picker) with these files picked. */
    public void pick(File... files) {
        assertNotNull("no picker was opened", external);
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        data.setData(Uri.fromFile(files[0])).setClipData(clip);
        shadowOf((Activity) external[0]).callOnActivityResult((Integer) external[1], Activity.RESULT_OK, data);
        external = null;
        settle();
    }

    public void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    public boolean shows(String text) {
        return texts().contains(text);
    }

    /** The texts a person sees now: the top screen and a showing dialog. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity a = top();
        if (a != null) {
            collect(a.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /**
     * The row that shows this text, once it shows, of a list with that id (a RecyclerView, ListView or
     * GridView; any of the top screen's lists with that id, as pages of a ViewPager have).
     */
    public View row(int listId, String text) {
        View[] found = new View[1];
        waitFor("row " + text, () -> {
            View list = find(listId), screen = top().getWindow().getDecorView();
            found[0] = rowIn(list != null && list.getRootView() != screen ? list : screen, listId, text);
            return found[0] != null;
        });
        return found[0];
    }

    private static View rowIn(View v, int listId, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) {
            return null;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i), hit;
            if (v.getId() == listId) {
                List<String> shown = new ArrayList<>();
                collect(child, shown);
                hit = shown.contains(text) ? child : null;
            } else {
                hit = rowIn(child, listId, text);
            }
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Clicks a button (AlertDialog.BUTTON_POSITIVE ...) of the latest AlertDialog. */
    public void answer(int button) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(button).performClick();
        settle();
    }

    public String describe() {
        Activity a = top();
        return (a == null ? "none" : a.getClass().getSimpleName()) + " " + texts();
    }
}
