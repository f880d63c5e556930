/*
 * Starts MainActivity signed in, with two followed streams and their posts written through the
 * database, then drives its pager, stream list, stream viewer, capture editor and submit dialog
 * with touches and clicks. The intent built in start carries the same profile extras LoginActivity
 * passes on. Database writes made after start reach the running activity, so several tests change
 * posts, comments or follows mid-test and check that rows, counts and comment lists follow. uid is
 * set by start and reused for later writes under the same account.
 */
package com.pelroto.android.moves;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelroto.android.moves.motionviews.widget.entity.TextEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Set by start from signIn and reused by tests that add follows to the same account.
     */
    private String uid;

    /** Follows state_u (one pending and two approved posts, an image and a video) and empty_u. */
    private MainActivity start() throws Exception {
        uid = signIn();
        // empty_u starts with no posts, giving a row with nothing new for the list assertions.
        db("stream_metadata/state_u").setValue(Map.of("tags", List.of("college"), "domain", "state.edu"));
        db("stream_metadata/empty_u").setValue(Map.of("tags", List.of("local", "nsfw"), "lat", 40, "lon", -74, "radius", 10));
        db("users/" + uid + "/following").setValue(Map.of("a", "state_u", "b", "empty_u"));
        // -p3 is pending, so only -p1 and -p2 become pages of state_u, which is why the wait below
        // checks for exactly two pages.
        post("state_u", "-p1", "image", "approved", 7300);
        post("state_u", "-p2", "video", "approved", 125);
        post("state_u", "-p3", "image", "pending", 30);
        // Media is keyed as type/postID: the image post gets png() and the video post gets eight
        // bytes.
        StandInServer.media.put("image/-p1", png());
        StandInServer.media.put("video/-p2", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent intent = new Intent()
                .putExtra("first_name", "Ada").putExtra("last_name", "Lovelace").putExtra("username", "ada_l")
                .putExtra("email", "ada@state.edu").putExtra("birthday", "December 10, 1995")
                .putExtra("home_stream", "state_u").putExtra("user_id", uid)
                .putExtra("date_account_created", "Jan 1, 2026").putExtra("admin", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // streamGroups.get(0) having two pages means state_u comes first, since empty_u has none.
        waitFor("both streams", () -> activity.streamGroups.size() == 2 && activity.streamGroups.get(0).getPages().size() == 2);
        return activity;
    }

    private static View row(MainActivity activity, String streamID) {
        // The third pager page, index 2, is the list of followed streams.
        ListView list = (ListView) activity.viewPager.getChildAt(2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh through the adapter rather than read from the ListView's
            // children, so rows scrolled out of view can still be found.
            View row = list.getAdapter().getView(i, null, list);
            if (streamID.equals(((TextView) row.findViewById(R.id.textViewPrimaryInformation)).getText().toString())) return row;
        }
        throw new AssertionError("No row for " + streamID);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap at x, y of the view, dispatched through the window as a finger's would be. */
    private static void tap(MainActivity activity, View view, float x, float y) {
        int[] at = new int[2];
        // The window offset is added because the events enter through the decor view, which routes
        // them by window coordinates down to the target.
        view.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        touch(window, MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
        idle();
    }

    @Test
    public void pagerShowsAccountPanelOnVerticalDragAndListsFollowedStreams() throws Exception {
        MainActivity activity = start();
        View panel = activity.findViewById(R.id.relativeAccountInfoView);
        ListView rows = activity.findViewById(R.id.listViewAccountInfo);
        // Row 0 holds the full name joined with a space, and row 1 holds the username.
        assertEquals("Ada Lovelace", ((com.pelroto.android.moves.utils.MovesUtil.UserDataBasic) rows.getAdapter().getItem(0)).getDataValue());
        assertEquals("ada_l", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.textViewDataValue)).getText().toString());
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // A 200-pixel downward drag at a fixed x is taken as a vertical gesture, which opens the
        // account panel fully with no translation left.
        touch(activity.viewPager, MotionEvent.ACTION_DOWN, 200, 100);
        touch(activity.viewPager, MotionEvent.ACTION_MOVE, 200, 150);
        touch(activity.viewPager, MotionEvent.ACTION_MOVE, 200, 260);
        touch(activity.viewPager, MotionEvent.ACTION_MOVE, 200, 300);
        touch(activity.viewPager, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0f, panel.getTranslationY(), 0.01);

        activity.viewPager.setCurrentItem(2);
        idle();
        View state = row(activity, "state_u");
        // Only the two approved posts count as new; pending -p3 is left out.
        assertEquals("2", ((TextView) state.findViewById(R.id.textViewNew)).getText().toString());
        assertEquals("2 Minutes", ((TextView) state.findViewById(R.id.textViewTime)).getText() + " "
                + ((TextView) state.findViewById(R.id.textViewTimeLabel)).getText());
        View empty = row(activity, "empty_u");
        assertEquals("0", ((TextView) empty.findViewById(R.id.textViewNew)).getText().toString());
        // A stream without posts shows cup_sticker as its thumbnail.
        assertEquals(R.drawable.cup_sticker, shadowOf(((ImageView) empty.findViewById(R.id.imageViewPostThumbnail)).getDrawable()).getCreatedFromResId());
        ImageView thumbnail = state.findViewById(R.id.imageViewPostThumbnail);
        waitFor("the thumbnail", () -> thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null);

        // Adding -p4 leaves the time text at "2 Minutes".
        post("state_u", "-p4", "image", "approved", 10000);
        idle();
        assertEquals("2 Minutes", ((TextView) state.findViewById(R.id.textViewTime)).getText() + " "
                + ((TextView) state.findViewById(R.id.textViewTimeLabel)).getText());
        // Deleting -p1 from the live data reaches the row, which shows 2 afterwards.
        db("stream_data/live/state_u/-p1").removeValue();
        idle();
        assertEquals("2", ((TextView) state.findViewById(R.id.textViewNew)).getText().toString());
        StandInServer.media.put("video/-v1", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // A video post arriving in empty_u makes the row load a RoundedBitmapDrawable thumbnail
        // and saves the video as postID.mp4 in the files directory.
        post("empty_u", "-v1", "video", "approved", 60);
        ImageView videoThumbnail = empty.findViewById(R.id.imageViewPostThumbnail);
        waitFor("the video thumbnail", () -> videoThumbnail.getDrawable() instanceof android.support.v4.graphics.drawable.RoundedBitmapDrawable);
        assertTrue(new java.io.File(activity.getFilesDir(), "-v1.mp4").length() > 0);
    }

    @Test
    public void streamViewerWalksApprovedPostsWithCommentsAndReturns() throws Exception {
        MainActivity activity = start();
        // The comment is written before the viewer opens, so it has to come from the first read of
        // the comments node.
        db("stream_data/live/state_u/-p1/comments/c1").setValue(Map.of("text", "Nice one", "uid", "x", "time_stamp", 1));
        // An empty -p2.mp4 exists beforehand; the later check that it ends up eight bytes shows an
        // existing empty file is downloaded over rather than reused.
        java.io.File interrupted = new java.io.File(activity.getFilesDir(), "-p2.mp4");
        interrupted.createNewFile();
        activity.viewPager.setCurrentItem(2);
        idle();
        // Clicking the row opens the viewer on the first approved page, -p1.
        row(activity, "state_u").performClick();
        idle();
        View viewer = activity.findViewById(R.id.relativeLayoutStreamViewer);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals("-p1", activity.currentPage.getID());
        ImageView image = activity.findViewById(R.id.imageViewPost);
        // The image counts as shown only when the drawable is not a plain ColorDrawable.
        java.util.function.BooleanSupplier pictureShown = () -> image.getDrawable() != null && !(image.getDrawable() instanceof android.graphics.drawable.ColorDrawable);
        waitFor("the image", pictureShown);

        click(activity, "Comments");
        LinearLayout comments = activity.findViewById(R.id.linearLayoutPostComments);
        waitFor("the comment", () -> comments.getChildCount() == 1);
        assertEquals("Nice one", ((TextView) comments.getChildAt(0).findViewById(R.id.textViewCommentText)).getText().toString());

        // Next moves to -p2, a video, and brings up the VideoView pointed at the downloaded file.
        activity.findViewById(R.id.buttonNextPost).performClick();
        assertEquals("-p2", activity.currentPage.getID());
        VideoView video = activity.findViewById(R.id.videoViewPost);
        assertEquals(View.VISIBLE, video.getVisibility());
        waitFor("the video", () -> shadowOf(video).getVideoPath() != null);
        assertTrue(shadowOf(video).getVideoPath().endsWith("-p2.mp4"));
        assertEquals(8, interrupted.length());
        // Going back to -p1 uses its saved media, flagged by mediaDownloaded.
        activity.findViewById(R.id.buttonPreviousPost).performClick();
        assertEquals("-p1", activity.currentPage.getID());
        assertTrue(activity.currentPage.mediaDownloaded);
        waitFor("the saved image", pictureShown);
        // From -p1, Next reaches -p2 and a second Next past the last page closes the viewer.
        activity.findViewById(R.id.buttonNextPost).performClick();
        activity.findViewById(R.id.buttonNextPost).performClick();
        assertEquals(View.GONE, viewer.getVisibility());

        // viewPostByID opens a single post by ID even when it is pending and not among the
        // stream's pages.
        activity.viewPostByID("-p3", "state_u");
        waitFor("the single post", () -> viewer.getVisibility() == View.VISIBLE);
        assertEquals("-p3", activity.currentPage.getID());
        click(activity, "Comments");
        activity.viewPostByID("-p1", "state_u");
        waitFor("-p1 alone", () -> activity.currentPage.getID().equals("-p1"));
        click(activity, "Comments");
        waitFor("its comment", () -> comments.getChildCount() == 1);
        // A comment added to -p3 while -p1 is shown does not reach the list, so the listener
        // follows only the shown post.
        db("stream_data/live/state_u/-p3/comments/c2").setValue(Map.of("text", "Elsewhere", "uid", "x", "time_stamp", 2));
        idle();
        assertEquals(1, comments.getChildCount());
        click(activity, "Close");
        assertEquals(View.GONE, viewer.getVisibility());

        // empty_u has no approved pages; its pending post still opens alone, and Next then closes
        // the viewer.
        post("empty_u", "-e1", "image", "pending", 30);
        activity.viewPostByID("-e1", "empty_u");
        waitFor("a post of a stream with nothing new", () -> viewer.getVisibility() == View.VISIBLE);
        click(activity, "Comments");
        activity.findViewById(R.id.buttonNextPost).performClick();
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void capturedPhotoGetsTextThatCanBeStyledEditedAndDeleted() throws Exception {
        MainActivity activity = start();
        // Photo creates capturedPage and shows the motion view used for overlays.
        click(activity, "Photo");
        assertNotNull(activity.capturedPage);
        assertEquals(View.VISIBLE, activity.motionView.getVisibility());

        click(activity, "Text");
        // The dialog's view is the EditText, and its positive button adds a TextEntity and selects
        // it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Game night");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextEntity entity = (TextEntity) activity.motionView.getSelectedEntity();
        assertEquals("Game night", entity.getText());

        // Tapping the entity's centre selects it through real touch handling, and the pager then
        // moves to page 1 before the style buttons are used.
        tap(activity, activity.motionView, entity.getBounds().centerX(), entity.getBounds().centerY());
        activity.viewPager.setCurrentItem(1, false);
        idle();
        int color = entity.getColor();
        View colorButton = activity.findViewById(R.id.text_entity_color_change);
        tap(activity, colorButton, colorButton.getWidth() / 2f, colorButton.getHeight() / 2f);
        assertNotEquals(color, entity.getColor());
        float size = entity.getTextSize();
        // Each A+ or A- changes the size by 8, so one up and two down end 8 below the start.
        click(activity, "A+");
        assertEquals(size + 8, entity.getTextSize(), 0.01);
        click(activity, "A-");
        click(activity, "A-");
        assertEquals(size - 8, entity.getTextSize(), 0.01);
        Object font = entity.getTypeface();
        click(activity, "Font");
        assertNotEquals(font, entity.getTypeface());

        // With an entity selected, Text edits it rather than adding another, so the count stays at
        // 1.
        click(activity, "Text");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Game night!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Game night!", entity.getText());
        assertEquals(1, activity.motionView.getEntities().size());

        View deleteButton = activity.findViewById(R.id.entity_delete);
        // Tapping the delete control removes the selected entity, leaving none.
        tap(activity, deleteButton, deleteButton.getWidth() / 2f, deleteButton.getHeight() / 2f);
        assertTrue(activity.motionView.getEntities().isEmpty());

        // Video followed by Stop replaces the captured page with one of type video.
        click(activity, "Video");
        click(activity, "Stop");
        assertEquals("video", activity.capturedPage.getType());
    }

    @Test
    public void submitUploadsToCheckedStreamsAsPending() throws Exception {
        MainActivity activity = start();
        click(activity, "Photo");
        String postID = activity.capturedPage.getID();
        click(activity, "Text");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Hello");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        activity.viewPager.setCurrentItem(1);
        idle();
        // Submit opens the list of postable streams, state_u then empty_u.
        activity.findViewById(R.id.imageButtonSubmit).performClick();
        ListView streams = activity.findViewById(R.id.listViewPostableStreams);
        // populateItems makes the ListView build its rows so getChildAt can return them.
        shadowOf(streams).populateItems();
        assertEquals(Arrays.asList("state_u", "empty_u"), Arrays.asList(
                ((CheckedTextView) streams.getChildAt(0)).getText().toString(), ((CheckedTextView) streams.getChildAt(1)).getText().toString()));
        // Item clicks toggle checks: clicking empty_u twice leaves it unchecked while state_u
        // stays checked.
        shadowOf(streams).performItemClick(0);
        shadowOf(streams).performItemClick(1);
        shadowOf(streams).performItemClick(1);
        shadowOf(streams).populateItems();
        assertTrue(((CheckedTextView) streams.getChildAt(0)).isChecked());
        assertFalse(((CheckedTextView) streams.getChildAt(1)).isChecked());

        activity.findViewById(R.id.imageButtonConfirmSubmit).performClick();
        TextView status = activity.findViewById(R.id.linearLayoutUploads).findViewById(R.id.textViewStatusLabel);
        // The upload row shows "Uploading..." right after confirming and later switches to the
        // post's status, "pending".
        assertEquals("Uploading...", status.getText().toString());
        waitFor("the post", () -> LoginActivityTest.read("stream_data/live/state_u/" + postID) != null);
        // A post submitted from the app enters only the checked stream's live data, with status
        // pending.
        assertEquals("pending", LoginActivityTest.read("stream_data/live/state_u/" + postID + "/status"));
        assertEquals(null, LoginActivityTest.read("stream_data/live/empty_u/" + postID));
        // Both the image and its overlay are stored, under image/ and overlay/ keys with the post
        // ID.
        assertNotNull(StandInServer.media.keySet() + " " + postID, StandInServer.media.get("image/" + postID));
        assertNotNull(StandInServer.media.get("overlay/" + postID));
        waitFor("the done state", () -> status.getText().toString().equals("pending"));
    }

    @Test
    public void aLongStreamListKeepsEachRowAndPostsToTheCheckedStream() throws Exception {
        MainActivity activity = start();
        // Ten more follows make twelve streams, enough that the list scrolls and has to reuse
        // rows.
        for (int i = 0; i < 10; i++) {
            db("stream_metadata/more_" + i).setValue(Map.of("tags", List.of("college")));
            db("users/" + uid + "/following/m" + i).setValue("more_" + i);
        }
        waitFor("twelve streams", () -> activity.streamGroups.size() == 12);
        activity.viewPager.setCurrentItem(2);
        // Runs the main looper for 100 milliseconds so the page change and list layout finish
        // before the touches.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ListView rows = (ListView) activity.viewPager.getChildAt(2);
        // A drag from y 450 up to 60 in 30-pixel steps scrolls the list down.
        touch(rows, MotionEvent.ACTION_DOWN, 100, 450);
        for (int y = 420; y >= 60; y -= 30) touch(rows, MotionEvent.ACTION_MOVE, 100, y);
        touch(rows, MotionEvent.ACTION_UP, 100, 60);
        idle();
        assertTrue(rows.getFirstVisiblePosition() > 0);
        // Each visible child must show the stream at its adapter position, so a reused row still
        // holding an old stream's name is caught.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(activity.streamGroups.get(rows.getFirstVisiblePosition() + i).getStreamID(),
                    ((TextView) rows.getChildAt(i).findViewById(R.id.textViewPrimaryInformation)).getText().toString());
        }

        activity.viewPager.setCurrentItem(0);
        idle();
        click(activity, "Photo");
        String postID = activity.capturedPage.getID();
        activity.viewPager.setCurrentItem(1);
        idle();
        activity.findViewById(R.id.imageButtonSubmit).performClick();
        ListView streams = activity.findViewById(R.id.listViewPostableStreams);
        // Index 11 is the last of twelve (state_u, empty_u, then more_0 to more_9), so it is
        // more_9, and the selection scrolls the list to it before the click.
        streams.setSelection(11);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        shadowOf(streams).performItemClick(11);
        activity.findViewById(R.id.imageButtonConfirmSubmit).performClick();
        waitFor("the post", () -> LoginActivityTest.read("stream_data/live/more_9/" + postID) != null);
        // Only the checked stream receives the post; state_u gets nothing.
        assertEquals(null, LoginActivityTest.read("stream_data/live/state_u/" + postID));
    }
}
