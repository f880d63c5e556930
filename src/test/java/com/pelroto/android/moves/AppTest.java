/*
 * Base for the Robolectric tests. Before each test it starts the server, clears the whole database
 * and signs out, so every test begins with no data and no user. Its static helpers seed data, run
 * the main looper, and find and press views by the text they show.
 */
package com.pelroto.android.moves;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server and empties the database before each test; helpers for the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startStandIns() throws Exception {
        StandInServer.start();
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        // Lets callbacks queued by these calls run before the test body.
        idle();
    }

    /** Signs a new account in and returns its uid. */
    protected static String signIn() {
        // nanoTime makes each email new, so accounts from earlier tests do not clash.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("u" + System.nanoTime() + "@mail.example", "secret99");
        idle();
        // Relies on the account being created during that idle; otherwise getCurrentUser is null
        // and this throws.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** A post under stream_data/live, written ageSeconds ago by someone else. */
    protected static void post(String stream, String id, String type, String status, long ageSeconds) {
        Map<String, Object> post = new HashMap<>();
        post.put("status", status);
        post.put("type", type);
        post.put("duration", 5);
        post.put("uid", "poster");
        // Seconds, not milliseconds; for example, ageSeconds 9000 sets the time to 2.5 hours
        // before now.
        post.put("time_stamp", System.currentTimeMillis() / 1000 - ageSeconds);
        db("stream_data/live/" + stream + "/" + id).setValue(post);
    }

    protected static byte[] png() throws IOException {
        // Read from the project's drawable folder, relative to the working directory.
        return Files.readAllBytes(Paths.get("src/main/res/drawable/cup_sticker.png"));
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including any that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks and the server run meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Ten-second limit, polled every 10 ms with the looper run before each check. A condition
        // that turns true on the third check returns after about 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Clicks the shown view whose text is exactly this. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // The failure message lists everything shown, so the screen's actual state is visible.
        if (view == null) fail("No view shows \"" + text + "\" on\n" + screenText(activity));
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches exactly, so Delete does not match Delete all.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                // Depth-first, so the first match in layout order wins.
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    /** The text of every shown TextView (buttons and fields too), one per line. */
    protected static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so no blank lines appear. For example, a title, id and tags
        // give Home Stream, home_u and college, nsfw on three lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
