/*
 * Robolectric tests of the library screen. start signs in one user who follows two streams, with
 * two approved posts in home_u and one pending submission in other_u, stores their files, then
 * builds the activity and waits for both streams to load. Each test drives the screen through
 * clicks, swipes, editor actions and Back presses. It then checks views, toasts, started intents,
 * and what the database and storage hold afterwards.
 */
package com.pelroto.android.moves;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.pelroto.android.moves.LoginActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityMoveLibraryTest extends AppTest {

    /**
     * Set by start and used by the tests to build the user's database paths.
     */
    String uid;
    ActivityController<ActivityMoveLibrary> controller;

    static StorageReference file(String path) {
        return FirebaseStorage.getInstance().getReference().child(path);
    }

    /**
     * isSuccessful is read at once, so this is true only if the download has already completed
     * successfully; Long.MAX_VALUE sets no size limit.
     */
    static boolean stored(String path) {
        return file(path).getBytes(Long.MAX_VALUE).isSuccessful();
    }

    /**
     * Extras for opening the library as this user; CustomCameraActivityTest uses them too.
     */
    static Intent profileExtras(String uid) {
        return new Intent().putExtra("first_name", "Ada").putExtra("last_name", "Lovelace").putExtra("username", "ada_l")
                .putExtra("email", "ada@state.edu").putExtra("home_stream", "home_u").putExtra("user_id", uid)
                .putExtra("admin", true);
    }

    /** Follows other_u and home_u (an image and a video post), and has submitted -s1 to other_u. */
    private ActivityMoveLibrary start() throws Exception {
        uid = signIn();
        // The tags list in this order is what the screen later shows as college, nsfw.
        db("stream_metadata/home_u").setValue(Map.of("tags", java.util.List.of("college", "nsfw"), "lat", 40.1, "lon", -74.2, "radius", 5));
        db("stream_metadata/other_u").setValue(Map.of("lat", 41.0, "lon", -73.0, "radius", 3));
        db("users/" + uid + "/following").setValue(Map.of("a", "other_u", "b", "home_u"));
        // -a1, an image, is 60 seconds old and -a2, a video, is 30 seconds old; the vote test sees
        // the image first.
        post("home_u", "-a1", "image", "approved", 60);
        post("home_u", "-a2", "video", "approved", 30);
        db("stream_data/live/home_u/-a1/comments/c1").setValue(Map.of("text", "First!", "uid", "x", "time_stamp", 1));
        file("images/home_u/-a1.jpg").putBytes(png());
        file("overlays/home_u/-a1").putBytes(png());
        file("videos/home_u/-a2").putBytes(new byte[]{1, 2, 3});
        file("overlays/home_u/-a2").putBytes(png());
        // 9000 seconds is 2.5 hours, which the submission row shows as Posted 2 hours ago.
        post("other_u", "-s1", "image", "pending", 9000);
        // The user's submission record maps the post id to its stream.
        db("users/" + uid + "/submissions/-s1").setValue("other_u");
        file("images/other_u/-s1.jpg").putBytes(png());
        file("videos/other_u/-s1").putBytes(new byte[]{4});
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(ActivityMoveLibrary.class, profileExtras(uid)).setup();
        ActivityMoveLibrary activity = controller.get();
        // Pages are summed over both groups, so the check does not depend on which group comes
        // first.
        waitFor("both streams", () -> activity.moveGroups.size() == 2 && activity.moveGroups.get(0).getPages().size()
                + activity.moveGroups.get(1).getPages().size() == 2);
        return activity;
    }

    /**
     * Sends down, a move to the midpoint and up, 40 ms apart in all, at x 50. For example, 600 to
     * 100 covers 500 pixels in 40 ms, well past the 100 pixel and 100 pixel-per-second limits that
     * OnSwipeTouchListener sets.
     */
    private static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    /**
     * Clicks the home section's second child, which the next test shows puts the viewer on screen.
     */
    private void openHomeStream(ActivityMoveLibrary activity) {
        ((LinearLayout) activity.findViewById(R.id.linearLayoutHomeStream)).getChildAt(1).performClick();
        idle();
    }

    @Test
    public void librarySectionsAndDeletingASubmission() throws Exception {
        ActivityMoveLibrary activity = start();
        LinearLayout home = activity.findViewById(R.id.linearLayoutHomeStream);
        LinearLayout nearby = activity.findViewById(R.id.linearLayoutNearbyStreams);
        LinearLayout submissions = activity.findViewById(R.id.linearLayout_submissionList);
        // Section title, stream id and joined tags appear as consecutive lines.
        assertTrue(screenText(activity).contains("Home Stream\nhome_u\ncollege, nsfw\n"));
        assertEquals(2, home.getChildCount());
        assertEquals(2, nearby.getChildCount());
        assertTrue(screenText(activity).contains("Streams\nother_u\n"));
        // Two children here go with the one seeded submission.
        assertEquals(2, submissions.getChildCount());
        // Kept before deleting, so its visibility can be checked afterwards.
        View submission = submissions.getChildAt(1);
        assertTrue(screenText(activity).contains("Your Submissions\nother_u\nPosted 2 hours ago\n"));

        // Delete must remove the post, the user's record of it, and both stored files.
        click(activity, "Delete");
        assertEquals(View.GONE, submission.getVisibility());
        assertNull(read("stream_data/live/other_u/-s1"));
        assertNull(read("users/" + uid + "/submissions/-s1"));
        assertFalse(stored("images/other_u/-s1.jpg"));
        assertFalse(stored("videos/other_u/-s1"));
    }

    @Test
    public void viewingAStreamShowsMediaAndVotesWalkToTheEnd() throws Exception {
        ActivityMoveLibrary activity = start();
        openHomeStream(activity);
        assertEquals(View.VISIBLE, activity.relativeLayoutMoveViewer.getVisibility());
        ImageView image = activity.findViewById(R.id.imageViewImage);
        ImageView overlay = activity.findViewById(R.id.imageViewOverlay);
        waitFor("the image and overlay", () -> image.getDrawable() != null && overlay.getDrawable() != null);
        // Showing a post records a neutral vote of 0 for the viewer.
        waitFor("the neutral vote", () -> Long.valueOf(0).equals(read("stream_data/live/home_u/-a1/votes/" + uid)));
        TextView count = activity.findViewById(R.id.textViewVoteCount);
        assertEquals("0", count.getText().toString());

        // An upvote writes 1 and moves on to -a2, the video.
        activity.findViewById(R.id.imageButtonUpvote).performClick();
        idle();
        assertEquals(1L, read("stream_data/live/home_u/-a1/votes/" + uid));
        assertEquals(View.VISIBLE, activity.videoViewMove.getVisibility());
        waitFor("the video", () -> shadowOf(activity.videoViewMove).getVideoPath() != null);
        waitFor("the next neutral vote", () -> Long.valueOf(0).equals(read("stream_data/live/home_u/-a2/votes/" + uid)));
        // The upvote button shows ic_upvote again for the new post.
        assertEquals(R.drawable.ic_upvote, shadowOf(((ImageView) activity.findViewById(R.id.imageButtonUpvote)).getDrawable()).getCreatedFromResId());

        // A downvote on the last post writes -1 and, with no posts left, hides the viewer.
        activity.findViewById(R.id.imageButtonDownvote).performClick();
        idle();
        assertEquals(-1L, read("stream_data/live/home_u/-a2/votes/" + uid));
        assertEquals(View.INVISIBLE, activity.relativeLayoutMoveViewer.getVisibility());
    }

    @Test
    public void commentsOpenListPostAndClose() throws Exception {
        ActivityMoveLibrary activity = start();
        openHomeStream(activity);
        View comments = activity.findViewById(R.id.relativeCommentContainer);
        // An upward swipe on the right panel opens the comments.
        swipe(activity.findViewById(R.id.right_panel), 600, 100);
        assertEquals(View.VISIBLE, comments.getVisibility());
        LinearLayout list = activity.findViewById(R.id.linearLayoutComments);
        waitFor("the comment", () -> list.getChildCount() == 1);
        assertTrue(screenText(activity).contains("First!"));

        EditText text = activity.findViewById(R.id.editTextCommentText);
        // Sending an empty field only shows a toast.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Can't submit empty comment", ShadowToast.getTextOfLatestToast());
        // Sets 305 x characters; the field keeps 300 and shows the limit toast.
        text.setText(new String(new char[305]).replace('\0', 'x'));
        assertEquals(300, text.getText().length());
        assertEquals("Max character limit is 300 characters.", ShadowToast.getTextOfLatestToast());
        text.setText("So good");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A sent comment adds a row and empties the field.
        waitFor("the new comment", () -> list.getChildCount() == 2);
        assertEquals("", text.getText().toString());
        assertTrue(screenText(activity).contains("So good"));

        // A downward swipe on the comment list closes it.
        swipe(activity.findViewById(R.id.ScrollVewComments), 100, 600);
        assertEquals(View.INVISIBLE, comments.getVisibility());
        // Whatever this swipe opens, Back then leaves the comments hidden; the next Back hides the
        // viewer and the third finishes the activity.
        swipe(activity.findViewById(R.id.left_panel), 600, 100);
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, comments.getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.relativeLayoutMoveViewer.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreensAndSignOutReturnsToLogin() throws Exception {
        ActivityMoveLibrary activity = start();
        // Account opens the profile screen and passes on this user's id, home stream and admin
        // flag.
        click(activity, "Account");
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayProfileActivity.class.getName(), account.getComponent().getClassName());
        assertEquals(uid, account.getStringExtra("user_id"));
        assertEquals("home_u", account.getStringExtra("home_stream"));
        assertTrue(account.getBooleanExtra("admin", false));
        click(activity, "Feedback");
        assertEquals(SubmitFeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View camera = activity.findViewById(R.id.buttonGotoCustomCamera);
        long t = SystemClock.uptimeMillis();
        // The camera button reacts to ACTION_DOWN alone, with no click.
        camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent customCamera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomCameraActivity.class.getName(), customCamera.getComponent().getClassName());
        // home_u goes as the home stream and the one other followed stream as index 0, with its id
        // also given as its name.
        assertEquals("home_u", customCamera.getStringExtra("home_college_id"));
        assertEquals(1, customCamera.getIntExtra("num_colleges", 0));
        assertEquals("other_u", customCamera.getStringExtra("id_0"));
        assertEquals("other_u", customCamera.getStringExtra("name_0"));

        // Sign out shows a toast, starts the login screen and finishes this one.
        click(activity, "Sign out");
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
