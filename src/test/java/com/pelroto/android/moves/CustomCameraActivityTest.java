/*
 * Robolectric tests of the capture-and-submit screen. start opens it with home_u as the home
 * stream and other_u, named Other U, as the one other choice. Each test captures media through the
 * on-screen buttons, submits it and waits for the screen to finish. It then checks the post, its
 * stored files and the user's submission record.
 */
package com.pelroto.android.moves;

import android.content.Intent;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.pelroto.android.moves.ActivityMoveLibraryTest.stored;
import static com.pelroto.android.moves.LoginActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CustomCameraActivityTest extends AppTest {

    private CustomCameraActivity start() {
        Intent intent = new Intent().putExtra("home_college_id", "home_u").putExtra("home_college_name", "")
                .putExtra("num_colleges", 1).putExtra("id_0", "other_u").putExtra("name_0", "Other U");
        return Robolectric.buildActivity(CustomCameraActivity.class, intent).setup().get();
    }

    /**
     * The screen creates the post id, so the test reads it back as the stream's only key; get and
     * getResult assume the read has already completed.
     */
    private static String onlyPost(String stream) {
        DataSnapshot posts = db("stream_data/live/" + stream).get().getResult();
        assertEquals(1, posts.getChildrenCount());
        return posts.getChildren().iterator().next().getKey();
    }

    @Test
    public void photoWithTextIsSubmittedToTheChosenStreamAndListedAsASubmission() throws Exception {
        String uid = signIn();
        CustomCameraActivity activity = start();
        click(activity, "Submit");
        // Submitting before any capture only shows a toast.
        assertEquals("Take a photo or video first.", ShadowToast.getTextOfLatestToast());
        click(activity, "Photo");
        type(activity, R.id.editTextOverlay, "Party!");
        click(activity, "Add");
        // Add puts one text entity on the motion view.
        assertEquals(1, activity.motionView.getEntities().size());
        Spinner streams = activity.findViewById(R.id.spinnerStreams);
        // Position 1 holds other_u's name, and setSelection picks it as the target.
        assertEquals("Other U", streams.getAdapter().getItem(1));
        streams.setSelection(1);
        click(activity, "Submit");
        // waitFor keeps the looper running until the screen finishes.
        waitFor("the submission", activity::isFinishing);
        assertEquals("Submitted, waiting for approval.", ShadowToast.getTextOfLatestToast());

        String postID = onlyPost("other_u");
        assertEquals("pending", read("stream_data/live/other_u/" + postID + "/status"));
        assertEquals("image", read("stream_data/live/other_u/" + postID + "/type"));
        assertEquals(uid, read("stream_data/live/other_u/" + postID + "/uid"));
        // The photo is stored under a .jpg name and the overlay under the bare post id.
        assertTrue(stored("images/other_u/" + postID + ".jpg"));
        assertTrue(stored("overlays/other_u/" + postID));
        assertEquals("other_u", read("users/" + uid + "/submissions/" + postID));

        // A fresh library screen for the same user must list the new submission.
        ActivityMoveLibrary library = Robolectric.buildActivity(ActivityMoveLibrary.class, ActivityMoveLibraryTest.profileExtras(uid)).setup().get();
        waitFor("the submission row", () -> screenText(library).contains("Your Submissions\nother_u\n"));
    }

    @Test
    public void videoIsSubmittedToTheHomeStream() {
        String uid = signIn();
        CustomCameraActivity activity = start();
        click(activity, "Video");
        // With no stream chosen, the video goes to home_u.
        click(activity, "Stop");
        click(activity, "Submit");
        waitFor("the submission", activity::isFinishing);
        String postID = onlyPost("home_u");
        assertEquals("video", read("stream_data/live/home_u/" + postID + "/type"));
        assertTrue(stored("videos/home_u/" + postID));
        assertTrue(stored("overlays/home_u/" + postID));
        // The user's submissions hold exactly this one entry.
        assertEquals(Map.of(postID, "home_u"), read("users/" + uid + "/submissions"));
    }
}
