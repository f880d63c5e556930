/*
 * Exercises the helper classes directly, without an activity: MovesUtil's validators, code and
 * unit helpers and vote scoring, FirebaseUtil's paths and database writes, image loading from
 * storage, MovesAnalytics events and UserDataAdapter rows. Inputs are written with db, png and the
 * static file helper of ActivityMoveLibraryTest. Results are read back from the same database,
 * from the views the helpers filled or from the recorded analytics events. The assertions
 * therefore check where each helper writes, not only what it returns. The density change in one
 * test edits the application's shared display metrics.
 */
package com.pelroto.android.moves;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.pelroto.android.moves.utils.FirebaseUtil;
import com.pelroto.android.moves.utils.MovesAnalytics;
import com.pelroto.android.moves.utils.MovesUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.pelroto.android.moves.ActivityMoveLibraryTest.file;
import static com.pelroto.android.moves.LoginActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HelpersTest extends AppTest {

    /**
     * RuntimeEnvironment returns the Robolectric application, so every helper in these tests sees
     * the same context and resources.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void validatorsAcceptOnlyWellFormedInput() {
        // The form check takes priority over the .edu check: "ada.edu" has no @ and gets the form
        // message, not the .edu one.
        assertEquals("OK", MovesUtil.ValidateEduEmail("ada@state.edu"));
        assertEquals("Not a .edu email.", MovesUtil.ValidateEduEmail("ada@state.com"));
        assertEquals("Not in valid Email form.", MovesUtil.ValidateEduEmail("ada.edu"));
        assertEquals("OK", MovesUtil.ValidateAnyEmail("ada@mail.example"));
        // An empty string fails the form check rather than being treated as absent, and
        // isValidEmail answers false for null rather than throwing.
        assertEquals("Not in valid Email form.", MovesUtil.ValidateAnyEmail(""));
        assertFalse(MovesUtil.isValidEmail(null));
        // Six characters is the minimum: "abc12" (five) is refused and "abc123" (six) passes,
        // while null gets its own message.
        assertEquals("No password specified.", MovesUtil.ValidatePassword(null));
        assertEquals("Password must be atleast 6 characters.", MovesUtil.ValidatePassword("abc12"));
        assertEquals("OK", MovesUtil.ValidatePassword("abc123"));
        // Only the empty string is refused; a single space counts as content.
        assertEquals("Can't submit empty comment", MovesUtil.ValidateComment(""));
        assertEquals("OK", MovesUtil.ValidateComment(" "));
    }

    @Test
    public void codesUnitsAndScores() {
        String code = MovesUtil.getRandomCode();
        // The code is exactly six decimal digits, the same length the invite-code screen in
        // LoginActivityTest accepts.
        assertTrue(code, code.matches("[0-9]{6}"));
        // With density 1.5, 11 dp is 16.5 px and is returned as 17, and 50 px is 33.3 dp and is
        // returned as 33.
        context().getResources().getDisplayMetrics().density = 1.5f;
        assertEquals(17, MovesUtil.dpToPixels(context(), 11));
        assertEquals(33, MovesUtil.pixelsToDp(context(), 50));

        // Votes a and b count +1 and c counts -1, so the score is 1.
        db("votes").setValue(Map.of("a", 1, "b", 1, "c", -1));
        assertEquals(1, MovesUtil.getScoreFromVoteNode(db("votes").get().getResult()));
        // A child whose value is the string "x" raises the score from 1 to 2, so it is counted
        // rather than skipped or rejected.
        db("votes/b5").setValue("x");
        assertEquals(2, MovesUtil.getScoreFromVoteNode(db("votes").get().getResult()));
    }

    @Test
    public void mediaEntryAndCacheLocation() throws Exception {
        // The parent folder is made first because createNewFile does not create missing
        // directories.
        File photo = new File(context().getFilesDir(), "Shots/pic.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        // Empty strings, zeros and a null last argument are all accepted, and a Uri for the new
        // entry still comes back.
        Uri entry = MovesUtil.saveMediaEntry(context(), photo, "pic", "", 0, 0, null);
        assertNotNull(entry);
        // getCacheLoc answers the external storage root itself, not a folder inside it.
        assertEquals(Environment.getExternalStorageDirectory(), MovesUtil.getCacheLoc());
    }

    @Test
    public void firebaseUtilWritesWhereItsReferencesPoint() {
        // Only images get a .jpg suffix; videos, overlays and thumbnails use the bare post ID,
        // each under its own type and stream folder.
        assertEquals("images/s1/p9.jpg", FirebaseUtil.getPathToImage("s1", "p9"));
        assertEquals("videos/s1/p9", FirebaseUtil.getPathToVideo("s1", "p9"));
        assertEquals("overlays/s1/p9", FirebaseUtil.getPathToOverlay("s1", "p9"));
        assertEquals("thumbnails/s1/p9", FirebaseUtil.getPathToThumbnail("s1", "p9"));

        List<Object> done = new ArrayList<>();
        // The success and failure callbacks both append to done, so a single entry means either
        // outcome arrived, and the read of users/u1/phone then shows that the write happened.
        FirebaseUtil.setUserProperty("u1", FirebaseUtil.USERPROP_PHONE, "+1555", done::add, e -> done.add(e));
        waitFor("the property", () -> done.size() == 1);
        assertEquals("+1555", read("users/u1/phone"));

        FirebaseUtil.submitFeedback("u1", "More streams");
        // submitFeedback writes under a key the test does not know, so it takes the first child of
        // issues/android.
        DataSnapshot feedback = db("issues/android").get().getResult().getChildren().iterator().next();
        assertEquals(Map.of("user", "u1", "feedback", "More streams"), feedback.getValue());

        FirebaseUtil.addCommentToPost("Wow", "u1", "p1", "s1");
        // Comments also land under a key chosen by addCommentToPost, and that key is passed back
        // to getSingleCommentReference to check the uid stored beside the text.
        DataSnapshot comment = FirebaseUtil.getCommentReference("p1", "s1").get().getResult().getChildren().iterator().next();
        assertEquals("Wow", comment.child("text").getValue());
        assertEquals("u1", FirebaseUtil.getSingleCommentReference("p1", "s1", comment.getKey()).child("uid").get().getResult().getValue());

        // The votes node maps each voter's uid to -1 or 1, read back as Long, so a second voter
        // adds an entry rather than replacing the first.
        FirebaseUtil.voteOnPost(FirebaseUtil.VOTE_DOWNVOTE, "u1", "p1", "s1");
        FirebaseUtil.voteOnPost(FirebaseUtil.VOTE_UPVOTE, "u2", "p1", "s1");
        assertEquals(Map.of("u1", -1L, "u2", 1L), FirebaseUtil.getVotesReference("p1", "s1").get().getResult().getValue());
        // getStreamReference(s).child(p) and getPostRef(s, p) must resolve to the same node.
        assertEquals(FirebaseUtil.getStreamReference("s1").child("p1").get().getResult().getValue(),
                FirebaseUtil.getPostRef("s1", "p1").get().getResult().getValue());

        // Submissions are recorded per user as the post ID mapped to its stream ID.
        FirebaseUtil.addSubmissionToUser("u1", "p1", "s1");
        assertEquals(Map.of("p1", "s1"), FirebaseUtil.getSubmissionsRef("u1").get().getResult().getValue());
    }

    @Test
    public void imagesAndThumbnailsLoadFromStorage() throws Exception {
        // The image sits at its .jpg path and the thumbnail at its bare path, matching the paths
        // checked in the previous test.
        file("images/s1/p1.jpg").putBytes(png());
        file("thumbnails/s1/p2").putBytes(png());
        ImageView image = new ImageView(context());
        ImageView thumbnail = new ImageView(context());
        FrameLayout parent = new FrameLayout(context());
        parent.addView(image, 64, 64);
        parent.addView(thumbnail, 64, 64);
        // Measuring and laying out the parent gives each ImageView a 64 by 64 box before the loads
        // start.
        parent.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(128, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 64, 128);
        // The boolean chooses the crop: true gives a circular RoundedBitmapDrawable and false a
        // non-circular one, as the last two asserts show.
        FirebaseUtil.loadImageInto(context(), "p1", "s1", true, image);
        FirebaseUtil.loadVideoThumbnailInto(context(), "p2", "s1", false, thumbnail);
        waitFor("both images", () -> image.getDrawable() instanceof RoundedBitmapDrawable && thumbnail.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) image.getDrawable()).isCircular());
        assertFalse(((RoundedBitmapDrawable) thumbnail.getDrawable()).isCircular());
    }

    @Test
    public void analyticsEventsCarryTheirNames() {
        // The analytics instance keeps every logged Bundle in events, and clearing it first makes
        // indexes 0 to 6 match the seven calls below, in order.
        List<Bundle> events = FirebaseAnalytics.getInstance(context()).events;
        events.clear();
        new MovesAnalytics(FirebaseAnalytics.getInstance(context())).EventMediaCaptured("image");
        MovesAnalytics.displayedMedia(context(), "video", "p1");
        MovesAnalytics.submitContent(context(), "s1");
        MovesAnalytics.mediaUploadFailed(context(), "video");
        MovesAnalytics.mediaUploadSucceeded(context(), "image");
        new MovesAnalytics(FirebaseAnalytics.getInstance(context())).mediaDownloadFailed("image");
        new MovesAnalytics(FirebaseAnalytics.getInstance(context())).mediaDownloadSucceeded("video");
        // Seven calls give seven events, so the static helpers and the instance methods log into
        // the same list.
        assertEquals(7, events.size());
        assertEquals("view_item media_capture image", events.get(0).getString("event") + " " + events.get(0).getString("item_name") + " " + events.get(0).getString("item_id"));
        // displayedMedia logs the content type "view" and the post ID, not the media type it was
        // passed.
        assertEquals("select_content view p1", events.get(1).getString("event") + " " + events.get(1).getString("content_type") + " " + events.get(1).getString("item_id"));
        assertEquals("submit s1", events.get(2).getString("content_type") + " " + events.get(2).getString("item_id"));
        // Failures carry the media type in item_category; the upload success event is checked by
        // name only.
        assertEquals("media_upload_failed video", events.get(3).getString("item_name") + " " + events.get(3).getString("item_category"));
        assertEquals("media_upload", events.get(4).getString("item_name"));
        assertEquals("media_download_failed", events.get(5).getString("item_name"));
        assertEquals("media_download video", events.get(6).getString("item_name") + " " + events.get(6).getString("item_category"));
    }

    @Test
    public void userDataRowsShowBasicDataAndRefuseOtherKinds() {
        MovesUtil movesUtil = new MovesUtil();
        ArrayList<MovesUtil.UserData> data = new ArrayList<>();
        // UserDataBasic and the anonymous UserData are inner classes, so each is created through a
        // MovesUtil instance.
        data.add(movesUtil.new UserDataBasic("Username", "ada_l"));
        data.add(movesUtil.new UserData() { });
        UserDataAdapter adapter = new UserDataAdapter(context(), data);
        FrameLayout parent = new FrameLayout(context());
        View row = adapter.getView(0, null, parent);
        assertEquals("Username", ((TextView) row.findViewById(R.id.textViewDataName)).getText().toString());
        assertEquals("ada_l", ((TextView) row.findViewById(R.id.textViewDataValue)).getText().toString());
        // For an entry that is not UserDataBasic, the adapter returns the passed convertView
        // unchanged and shows a toast starting "Error while displaying user data: " rather than
        // throwing.
        assertTrue(adapter.getView(1, row, parent) == row);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error while displaying user data: "));
    }
}
