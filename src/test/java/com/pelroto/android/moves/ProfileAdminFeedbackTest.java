/*
 * Drives the profile, admin review and feedback screens under Robolectric, using the test database
 * and storage. `profile` starts `DisplayProfileActivity` with the extras from
 * `ActivityMoveLibraryTest` plus an admin flag. It then idles, so database reads have landed
 * before the screen text is read. Each test clicks buttons by their label and checks what follows:
 * started intents, toasts, whether the activity is finishing, and what is left in the database and
 * storage.
 */
package com.pelroto.android.moves;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.pelroto.android.moves.ActivityMoveLibraryTest.file;
import static com.pelroto.android.moves.ActivityMoveLibraryTest.stored;
import static com.pelroto.android.moves.LoginActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileAdminFeedbackTest extends AppTest {

    private DisplayProfileActivity profile(String uid, boolean admin) {
        Intent intent = ActivityMoveLibraryTest.profileExtras(uid).putExtra("admin", admin);
        DisplayProfileActivity activity = Robolectric.buildActivity(DisplayProfileActivity.class, intent).setup().get();
        // Lets pending database callbacks run, so the name and codes are on screen before the
        // caller reads them.
        idle();
        return activity;
    }

    @Test
    public void profileShowsNameAndCodesAndInvitesBySms() {
        String uid = signIn();
        // Four codes are stored, but the expected screen text lists only the first three.
        db("users/" + uid + "/codes").setValue(List.of("111111", "222222", "333333", "444444"));
        DisplayProfileActivity activity = profile(uid, true);
        String screen = screenText(activity);
        assertTrue(screen, screen.contains("Name: Ada Lovelace\nUsername: ada_l\nInvite Codes\n111111\n222222\n333333\nActions\n"));
        assertTrue(screen.contains("Review posts"));

        click(activity, "Invite a friend");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent has no recipient; the user picks one, and the body carries the first
        // code.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Use the code 111111 to gain access."));

        click(activity, "Review posts");
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminManageStoryActivity.class.getName(), review.getComponent().getClassName());
        // The review screen is opened for college "home_u".
        assertEquals("home_u", review.getStringExtra("college_id"));

        click(activity, "Log out");
        // Logging out both signs the user out and closes the profile.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileWithoutCodesOrAdminRights() {
        String uid = signIn();
        DisplayProfileActivity activity = profile(uid, false);
        // Without the admin flag, the review button is gone from the layout, not just disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAdminReview).getVisibility());
        click(activity, "Invite a friend");
        // With no codes stored, inviting shows a toast and starts nothing.
        assertEquals("You have no more codes to use!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, "Back");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adminApprovesAPostForEveryoneAndDeletesAnother() throws Exception {
        signIn();
        // The two pending posts differ in their last argument, 4000 against 100. Their rows show
        // "Posted 1 hour ago" and "Posted 0 hour ago", in that order.
        post("home_u", "-x1", "image", "pending", 4000);
        post("home_u", "-x2", "image", "pending", 100);
        db("stream_data/live/home_u/-x1/uid").setValue("owner");
        db("stream_data/live/home_u/-x2/uid").setValue("owner");
        // The owner's submissions list both posts, so deleting one must remove just its entry.
        db("users/owner/submissions").setValue(Map.of("-x1", "home_u", "-x2", "home_u"));
        file("images/home_u/-x1.jpg").putBytes(png());
        file("images/home_u/-x2.jpg").putBytes(png());
        // A viewer-side stream for the same college. It must stay empty while both posts are
        // pending and pick up `-x1` only after approval.
        StreamGroup viewerGroup = new StreamGroup("home_u", org.robolectric.RuntimeEnvironment.getApplication(), "home_u", 0.0, 0.0, 0, false, null);

        AdminManageStoryActivity activity = Robolectric.buildActivity(AdminManageStoryActivity.class,
                new Intent().putExtra("college_id", "home_u")).setup().get();
        LinearLayout rows = activity.findViewById(R.id.linearLayoutStoryList);
        // The rows are added asynchronously, so the test waits for both before reading the screen.
        waitFor("both rows", () -> rows.getChildCount() == 2);
        assertTrue(screenText(activity).contains("home_u\nPosted 1 hour ago\nApprove\nDelete\nhome_u\nPosted 0 hour ago\n"));
        assertTrue(viewerGroup.getPages().isEmpty());

        // The first row is `-x1`, the older post.
        rows.getChildAt(0).findViewById(R.id.buttonApprove).performClick();
        waitFor("the approval", () -> "approved".equals(read("stream_data/live/home_u/-x1/status")));
        waitFor("the post in the stream", () -> viewerGroup.getPages().size() == 1);
        assertEquals("-x1", viewerGroup.getPages().get(0).getID());
        assertTrue(screenText(activity).contains("Approved"));

        // Deleting hides the row and removes three things: the post, its entry in the owner's
        // submissions and its stored image.
        rows.getChildAt(1).findViewById(R.id.buttonModerate).performClick();
        idle();
        assertEquals(View.GONE, rows.getChildAt(1).getVisibility());
        assertNull(read("stream_data/live/home_u/-x2"));
        assertEquals(Map.of("-x1", "home_u"), read("users/owner/submissions"));
        assertFalse(stored("images/home_u/-x2.jpg"));
    }

    @Test
    public void feedbackIsStoredWithTheUserAndEmptyFeedbackRefused() {
        String uid = signIn();
        SubmitFeedbackActivity activity = Robolectric.buildActivity(SubmitFeedbackActivity.class).setup().get();
        // An empty submit is refused with a toast, and the screen stays open.
        click(activity, "Submit");
        assertEquals("Cannot submit empty feedback.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        type(activity, R.id.editText_feedback, "Love it");
        click(activity, "Submit");
        assertTrue(activity.isFinishing());
        // The first child under "issues/android" holds the user's uid next to the feedback text.
        DataSnapshot entry = db("issues/android").get().getResult().getChildren().iterator().next();
        assertEquals(Map.of("user", uid, "feedback", "Love it"), entry.getValue());

        // A second screen checks that "Back" closes it without submitting.
        SubmitFeedbackActivity again = Robolectric.buildActivity(SubmitFeedbackActivity.class).setup().get();
        click(again, "Back");
        assertTrue(again.isFinishing());
    }
}
