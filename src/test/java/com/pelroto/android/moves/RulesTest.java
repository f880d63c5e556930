/*
 * Checks four rules the screens depend on. `ViewPagerLockable` hands long vertical drags to a
 * listener. `StreamGroup` splits approved posts into unseen and seen by the signed-in user's
 * votes, and walks the unseen ones. `MovePage` reads time, score, votes and comments from a post
 * and reports its upload state on a row view. `AdvancedMotionView` selects, drags and deletes text
 * entities. Touches go through `dispatchTouchEvent`, so each view's own interception logic runs.
 * The stream tests start from `streamWithPosts` and then poll for the effect of each later
 * database write.
 */
package com.pelroto.android.moves;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.pelroto.android.moves.customviews.AdvancedMotionView;
import com.pelroto.android.moves.motionviews.widget.entity.TextEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static com.pelroto.android.moves.LoginActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: swipes, stream pages, page states and text entities. */
public class RulesTest extends AppTest {

    private static final OnCompleteListener NO_OP = task -> { };

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Down time and event time are both "now". The return value tells whether the view consumed
     * the event.
     */
    private static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Records the positions a pager hands to its vertical-swipe listener. */
    static class Panel implements ViewPagerLockable.IVerticallySwipe {
        /**
         * Final positions are stored negated, so the test can tell the position at release apart
         * from positions during the drag.
         */
        final List<Float> positions = new ArrayList<>();
        boolean vertical = true;

        public boolean setVerticalPostion(float position, boolean final_) {
            // Always accepts the position, so the pager treats the panel as moving.
            positions.add(final_ ? -position : position);
            return true;
        }

        public float getVerticalSwipeDistance() {
            return 400;
        }

        public boolean OnVerticalSwipe(float velocityY) {
            return true;
        }

        public boolean canHoriztonallySwipe() {
            return true;
        }

        public boolean canVerticallySwipe() {
            // The test clears this to check that the pager stops handing drags over.
            return vertical;
        }
    }

    @Test
    public void pagerHandsLongVerticalDragsOnASettledPageToThePanel() {
        ViewPagerLockable pager = new ViewPagerLockable(context(), null);
        Panel panel = new Panel();
        pager.setOnVerticallySwipeListener(panel);
        touch(pager, MotionEvent.ACTION_DOWN, 50, 100);
        touch(pager, MotionEvent.ACTION_MOVE, 50, 300);
        // Before `onPageScrolled` reports a settled page, even a 200 px drag reaches nothing.
        assertTrue("not settled yet", panel.positions.isEmpty());

        pager.onPageScrolled(0, 0, 0);
        touch(pager, MotionEvent.ACTION_DOWN, 50, 100);
        touch(pager, MotionEvent.ACTION_MOVE, 50, 180);
        assertTrue("80 px is too short", panel.positions.isEmpty());
        touch(pager, MotionEvent.ACTION_MOVE, 50, 220);
        // Once the drag reaches 120 px, the panel gets one position in mid-drag, 0.55.
        assertEquals(List.of(0.55f), panel.positions);
        // While the panel is moving, the pager's own `onTouchEvent` does not take the move.
        assertFalse("the pager keeps out while the panel moves", pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 230, 0)));
        touch(pager, MotionEvent.ACTION_UP, 50, 240);
        // Releasing after a downward drag sends final position 1.0, stored here as -1.0.
        assertEquals(-1.0f, panel.positions.get(panel.positions.size() - 1), 0);

        touch(pager, MotionEvent.ACTION_DOWN, 50, 300);
        touch(pager, MotionEvent.ACTION_MOVE, 50, 250);
        touch(pager, MotionEvent.ACTION_MOVE, 50, 150);
        touch(pager, MotionEvent.ACTION_UP, 50, 140);
        // An upward drag ends with final position 0.
        assertEquals(-0.0f, panel.positions.get(panel.positions.size() - 1), 0);

        panel.positions.clear();
        pager.setAllowedSwipeDirection(ViewPagerLockable.SwipeDirection.none);
        // With the swipe direction set to none, the pager does not intercept even a down event.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0)));
        pager.setAllowedSwipeDirection(ViewPagerLockable.SwipeDirection.all);
        panel.vertical = false;
        touch(pager, MotionEvent.ACTION_DOWN, 50, 100);
        touch(pager, MotionEvent.ACTION_MOVE, 50, 300);
        assertTrue(panel.positions.isEmpty());
    }

    /**
     * Three approved posts and one pending. The user's vote on `-b` makes it seen. The wait counts
     * unseen plus seen pages, so it ends once exactly the three approved posts are loaded, with
     * the pending one left out.
     */
    private static StreamGroup streamWithPosts(String uid) {
        post("s1", "-a", "image", "approved", 30);
        post("s1", "-b", "image", "approved", 20);
        post("s1", "-c", "video", "approved", 10);
        post("s1", "-d", "image", "pending", 5);
        db("stream_data/live/s1/-b/votes/" + uid).setValue(1);
        StreamGroup group = new StreamGroup("s1", context(), "Stream one", 0.0, 0.0, 0, false, null);
        waitFor("the posts", () -> group.getPages().size() + group.getPagesSeen().size() == 3);
        return group;
    }

    private static List<String> ids(List<MovePage> pages) {
        List<String> ids = new ArrayList<>();
        for (MovePage page : pages) ids.add(page.getID());
        return ids;
    }

    @Test
    public void streamSplitsApprovedPostsIntoUnseenAndSeen() {
        String uid = signIn();
        StreamGroup group = streamWithPosts(uid);
        assertEquals(List.of("-a", "-c"), ids(group.getPages()));
        assertEquals(List.of("-b"), ids(group.getPagesSeen()));
        // `numNewPosts` counts the two unseen posts.
        assertEquals(2, group.numNewPosts);

        // A vote of 0 still counts as seen, so `-c` moves to the seen list.
        db("stream_data/live/s1/-c/votes/" + uid).setValue(0);
        waitFor("-c seen", () -> group.getPagesSeen().size() == 2);
        assertEquals(List.of("-a"), ids(group.getPages()));
        // Approving the pending post later adds it to the unseen pages, and its image type gives a
        // ".jpeg" media file.
        db("stream_data/live/s1/-d/status").setValue("approved");
        waitFor("-d approved", () -> group.getPages().size() == 2);
        assertTrue(group.getPages().get(1).getMediaFile().getName().endsWith(".jpeg"));
        db("stream_data/live/s1/-d/status").setValue("rejected");
        // Rejecting the post takes it back out of the unseen pages. `numNewPosts` still reads 2
        // afterward.
        waitFor("-d withdrawn", () -> group.getPages().size() == 1);
        assertEquals(2, group.numNewPosts);
        // A removed post leaves whichever list holds it, seen or unseen.
        db("stream_data/live/s1/-a").removeValue();
        waitFor("-a removed", () -> group.getPages().isEmpty());
        db("stream_data/live/s1/-b").removeValue();
        waitFor("-b removed", () -> group.getPagesSeen().size() == 1);
    }

    @Test
    public void streamWalksItsUnseenPagesAndKeepsTheCurrentOne() {
        String uid = signIn();
        StreamGroup group = streamWithPosts(uid);
        assertEquals("-a", group.getMovePage().getID());
        // `previous` on the first page returns false and keeps the current page.
        assertFalse(group.previous());
        assertEquals("-a", group.getMovePage().getID());
        // Marking the current page seen does not move the stream off it.
        db("stream_data/live/s1/-a/votes/" + uid).setValue(0);
        idle();
        assertEquals("-a", group.getMovePage().getID());
        assertTrue(group.next());
        assertEquals("-c", group.getMovePage().getID());
        assertTrue(group.previous());
        assertTrue(group.next());
        // `next` past the last page returns false, and the current page reads `-a` again.
        assertFalse(group.next());
        assertEquals("-a", group.getMovePage().getID());
        assertEquals("Stream one", group.getDisplayName());
    }

    @Test
    public void localStreamReadsItsPlace() {
        db("stream_metadata/near").setValue(Map.of("tags", List.of("local", "college"), "lat", 40, "lon", -74, "radius", 5, "domain", "near.edu"));
        // Built from a metadata snapshot. The tags "local" and "college" set the flags of the same
        // names, and with no "nsfw" tag, `nsfw` stays false.
        StreamGroup group = new StreamGroup(context(), null, db("stream_metadata/near").get().getResult());
        assertEquals(40.0, group.latitude, 0);
        assertEquals(-74.0, group.longitude, 0);
        assertEquals(5.0, group.range, 0);
        assertTrue(group.local && group.college && !group.nsfw);
        assertEquals("near.edu", group.emailDomain);
    }

    @Test
    public void pageReadsTimeScoreAndSeenFromItsPost() {
        // Posted 7300 s ago: 7300 / 3600 is about 2.03, so the page shows "2 Hours". The votes 1 +
        // 1 - 1 give a score of 1.
        db("p/-t").setValue(Map.of("type", "image", "uid", "poster", "status", "approved", "duration", 5,
                "time_stamp", System.currentTimeMillis() / 1000 - 7300,
                "votes", Map.of("poster", 1, "u2", 1, "u3", -1), "comments", Map.of("c1", Map.of("text", "hi"))));
        MovePage page = new MovePage(context(), NO_OP, "image");
        page.setData("s1", db("p/-t").get().getResult());
        assertEquals("2 Hours", page.getDisplayTime() + " " + page.getDisplayTimeLabel());
        assertEquals(1, page.getScore());
        // `getVote` follows the user last passed to `hasUserSeen`: it is -1 after checking "u3",
        // who voted -1. "u4" has no vote, so it is unseen.
        assertEquals(1, page.getVote());
        assertEquals(List.of("hi"), page.getComments());
        assertTrue(page.hasUserSeen("u3"));
        assertEquals(-1, page.getVote());
        assertFalse(page.hasUserSeen("u4"));

        // 125 s ago reads "2 Minutes". Below, 45 s ago reads only the label "Seconds".
        db("p/-t/time_stamp").setValue(System.currentTimeMillis() / 1000 - 125);
        page.setData("s1", db("p/-t").get().getResult());
        assertEquals("2 Minutes", page.getDisplayTime() + " " + page.getDisplayTimeLabel());
        db("p/-t/time_stamp").setValue(System.currentTimeMillis() / 1000 - 45);
        page.setData("s1", db("p/-t").get().getResult());
        assertEquals("Seconds", page.getDisplayTimeLabel());
    }

    @Test
    public void failedUploadShowsOnItsRowAndATapRetries() throws Exception {
        MovePage page = new MovePage(context(), NO_OP, "image");
        page.tryAddStreamID("s1");
        // Adding the same stream id twice keeps one entry.
        page.tryAddStreamID("s1");
        assertEquals(List.of("s1"), page.getStreamGroups());
        // The overlay file does not exist yet and the media file is empty, so this first upload
        // fails.
        File overlay = new File(context().getFilesDir(), "overlay.png");
        page.upload("u1", 5, false, "pending", 100, "image", overlay);
        View row = LayoutInflater.from(context()).inflate(R.layout.preview_post_upload, new FrameLayout(context()), false);
        // The row shows the page's state as soon as it is attached: "Uploading..." at first, then
        // the failure text.
        page.setView(row);
        TextView status = row.findViewById(R.id.textViewStatusLabel);
        assertEquals("Uploading...", status.getText().toString());
        waitFor("the failure", () -> page.getState() == MovePage.STATE_UPLOAD_FAIL);
        assertEquals("Upload Failed, tap to refresh.", status.getText().toString());
        // A failed upload writes no post to the stream.
        assertNull(read("stream_data/live/s1/" + page.getID()));

        Files.write(page.getMediaFile().toPath(), png());
        Files.write(overlay.toPath(), png());
        // `refresh` retries with the files now written. On success, the post's status is
        // "pending", and the row shows that status.
        page.refresh();
        waitFor("the retry", () -> page.getState() == MovePage.STATE_SUCCESS);
        assertNotNull(StandInServer.media.get("image/" + page.getID()));
        assertNotNull(StandInServer.media.get("overlay/" + page.getID()));
        assertEquals("pending", read("stream_data/live/s1/" + page.getID() + "/status"));
        assertEquals("pending", status.getText().toString());
    }

    @Test
    public void textEntitiesAreSelectedByTouchMovedByDragAndDeleted() {
        AdvancedMotionView view = new AdvancedMotionView(context());
        TextEntity first = new TextEntity("one", 10, 100);
        TextEntity second = new TextEntity("two", 300, 400);
        view.addEntityAndPosition(first);
        view.addEntityAndPosition(second);
        // A touch inside `first` is consumed and selects it.
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 20, 80));
        assertSame(first, view.getSelectedEntity());
        touch(view, MotionEvent.ACTION_MOVE, 60, 120);
        // Dragging 40 px right leaves `first.getBounds().left` at 50.
        assertEquals(50, first.getBounds().left, 0.01);
        // A touch on empty space is not consumed and keeps the current selection.
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 250, 250));
        assertSame(first, view.getSelectedEntity());

        touch(view, MotionEvent.ACTION_DOWN, 310, 380);
        // `deleteEntity` removes the selected entity, here `second`, and clears the selection.
        view.deleteEntity();
        assertEquals(List.of(first), view.getEntities());
        assertNull(view.getSelectedEntity());
        view.addEntityAndPosition(second);
        // Clearing all entities also clears the selection.
        view.clearAllEntities();
        assertTrue(view.getEntities().isEmpty());
        assertNull(view.getSelectedEntity());
    }
}
