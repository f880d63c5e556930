package com.pelroto.android.moves.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Static helpers for the realtime database layout and storage paths. Posts live under
 * stream_data/live/<streamID>/<postID> and users under users/<userID>. A post's ID also names its
 * files in storage.
 */
public class FirebaseUtil {

    public static final String ACCOUNTPROP_EMAIL = "email";
    public static final String ACCOUNTPROP_USER_ID = "user_id";

    public static final String USERPROP_CODES = "codes";
    public static final String USERPROP_SUBMISSIONS = "submissions";
    public static final String USERPROP_FOLLOWING = "following";

    public static final String USERPROP_ADMIN = "admin";
    public static final String USERPROP_PHONE = "phone";
    public static final String USERPROP_LAST_NAME = "last_name";
    public static final String USERPROP_FIRST_NAME = "first_name";

    public static final String USERPROP_VERIFIED = "verified";
    /**
     * Same key string as ACCOUNTPROP_EMAIL, so both constants address the same child under a user.
     */
    public static final String USERPROP_EDU_EMAIL = "email";

    public static final String USERPROP_DATE_ACCOUNT_CREATED = "date_account_created";
    public static final String USERPROP_BIRTHDAY = "birthday";
    public static final String USERPROP_USERNAME = "username";
    public static final String USERPROP_HOME_STREAM = "home_stream";

    public static final String FUNCTION_CHECK_CODE = "checkForReferalCodeCorrectness";
    public static final String FUNCTION_ADD_EMAIL_TO_DB = "addEduToDB";

    public static final String PAGE_TYPE_IMAGE = "image";
    public static final String PAGE_TYPE_VIDEO = "video";

    /**
     * Values written by voteOnPost. Neutral 0 is stored as a value rather than removing the user's
     * vote entry.
     */
    public static int VOTE_UPVOTE = 1;
    public static int VOTE_DOWNVOTE = -1;
    public static int VOTE_NEUTRAL = 0;

    /**
     * sets a property for a user
     * @param UserID the ID of the user to set property for
     * @param property the name of the property to set (use constants)
     * @param value the value of the property
     * @param successListener listener called on success
     * @param failureListener listener called on failure
     */
    public static void setUserProperty(String UserID, String property,
                                       String value, OnSuccessListener successListener, OnFailureListener failureListener){

        // The value is always written as a string. Only this one child is replaced; the user's
        // other properties are left as they are.
        DatabaseReference dbUserRef = getUserReference(UserID);
        dbUserRef.child(property).setValue(value).addOnSuccessListener(successListener).addOnFailureListener(failureListener);

    }

    /**
     * All user properties and the submissions list hang off this node.
     */
    public static DatabaseReference getUserReference(String userID){

        return FirebaseDatabase.getInstance().getReference().child("users").child(userID);

    }
    public static DatabaseReference getStreamNamesReference(){

        return FirebaseDatabase.getInstance().getReference().child("stream_metadata");

    }
    public static DatabaseReference getStreamsFollowingReference(String userID){

        return getUserReference(userID).child(USERPROP_FOLLOWING);

    }
    public static DatabaseReference getStreamReference(String streamID){

        return FirebaseDatabase.getInstance().getReference().child("stream_data").child("live").child(streamID);

    }

    /**
     * Only images get a .jpg suffix; videos, overlays and thumbnails are stored under the bare ID.
     * For example, stream "s1" and photo "p9" give images/s1/p9.jpg.
     */
    public static String getPathToImage(String streamID, String photoID){
        return "images/" + streamID + "/" + photoID + ".jpg";
    }
    public static String getPathToVideo(String streamID, String videoID){
        return "videos/" + streamID + "/" + videoID;
    }
    public static String getPathToOverlay(String streamID, String overlayID){
        return "overlays/" + streamID + "/" + overlayID;
    }
    public static String getPathToThumbnail(String streamID, String thumbnailID){
        return "thumbnails/" + streamID + "/" + thumbnailID;
    }

    /**
     * Draws the view into a new bitmap of the given size. Anything outside width by height is
     * clipped.
     */
    public static Bitmap viewToBitmap(View view, int width, int height, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    /**
     * Submits a photo for a specific college Stream
     * @param collegeID the id of the college
     * @param photo the bitmap the user is submitting
     * @param nsfw not safe for work tag
     * @param duration how long the picture shows
     * @param isMeme if the picture is a meme
     * @param successListener listener called on success
     * @param failureListener listener called on failure
     */
    public static void submit_photo(final String collegeID, final Bitmap photo, final boolean nsfw,
                                    final int duration, final boolean isMeme, final Bitmap overlay,
                                    OnSuccessListener successListener, OnFailureListener failureListener) {

        // Compress the photo to JPEG bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 25 of 100 trades detail for smaller uploads.
        photo.compress(Bitmap.CompressFormat.JPEG, 25, baos);
        byte[] image_data = baos.toByteArray();

        // overlay must not be null, because it is compressed unconditionally. PNG is lossless, so
        // the quality argument of 25 is ignored.
        ByteArrayOutputStream baos_overlay = new ByteArrayOutputStream();
        overlay.compress(Bitmap.CompressFormat.PNG, 25, baos_overlay);
        byte[] image_data_overlay = baos_overlay.toByteArray();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("stream_data").child("live").child(collegeID);
        // push() makes the key on the client, so the ID is known before any upload. It is reused
        // for the database node, both storage paths and the user's submission entry.
        myRef = myRef.push();
        final String photoID = myRef.getKey();

        String server_path = getPathToImage(collegeID, photoID);
        String server_path_overlay = getPathToOverlay(collegeID, photoID);

        StorageReference server_submit_ref = FirebaseStorage.getInstance().getReference().child(server_path);
        StorageReference server_submit_overlay_ref = FirebaseStorage.getInstance().getReference().child(server_path_overlay);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // A user must be signed in. getCurrentUser() returns null otherwise, and this line throws.
        final String uid = mAuth.getCurrentUser().getUid();
        // The time is kept in seconds, not milliseconds: 1,500,000,123,456 ms becomes
        // 1,500,000,123.
        final int timeStamp = (int) (System.currentTimeMillis() / 1000);

        // The metadata is written before the files upload, so readers can see a pending post whose
        // image is not yet stored.
        myRef.child("status").setValue("pending");
        myRef.child("nsfw").setValue(nsfw);
        myRef.child("type").setValue(PAGE_TYPE_IMAGE);
        myRef.child("duration").setValue(duration);
        myRef.child("time_stamp").setValue(timeStamp);
        myRef.child("is_meme").setValue(isMeme);
        myRef.child("uid").setValue(uid);

        // The overlay upload runs on its own. Its result is neither waited for nor reported to
        // either listener.
        server_submit_overlay_ref.putBytes(image_data_overlay);
        UploadTask uploadTask = server_submit_ref.putBytes(image_data);
        // The submission is recorded for the user only after the main image upload succeeds, not
        // after the overlay.
        uploadTask.addOnSuccessListener(successListener).addOnFailureListener(failureListener)
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                    addSubmissionToUser(uid, photoID, collegeID);
                    }
                });

    }

    /**
     * Same flow as submit_photo, but the main file is uploaded from disk instead of compressed
     * bytes. NSFW and isMeme come in the opposite order to submit_photo's parameters.
     */
    public static void submit_video(final String collegeID, final File video, final boolean NSFW, final boolean isMeme,
                                    final int duration, final Bitmap overlay,
                                    OnSuccessListener successListener, OnFailureListener failureListener) {

        ByteArrayOutputStream baos_overlay = new ByteArrayOutputStream();
        overlay.compress(Bitmap.CompressFormat.PNG, 25, baos_overlay);
        byte[] image_data_overlay = baos_overlay.toByteArray();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("stream_data").child("live").child(collegeID);
        myRef = myRef.push();
        final String videoID = myRef.getKey();

        String server_path = getPathToVideo(collegeID, videoID);
        String server_path_overlay = getPathToOverlay(collegeID, videoID);

        StorageReference server_submit_ref = FirebaseStorage.getInstance().getReference().child(server_path);
        StorageReference server_submit_overlay_ref = FirebaseStorage.getInstance().getReference().child(server_path_overlay);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final String uid = mAuth.getCurrentUser().getUid();
        final int time = (int) (System.currentTimeMillis() / 1000);

        myRef.child("status").setValue("pending");
        myRef.child("nsfw").setValue(NSFW);
        myRef.child("type").setValue(PAGE_TYPE_VIDEO);
        myRef.child("duration").setValue(duration);
        myRef.child("time_stamp").setValue(time);
        myRef.child("is_meme").setValue(isMeme);
        myRef.child("uid").setValue(uid);

        server_submit_overlay_ref.putBytes(image_data_overlay);

        Uri file = Uri.fromFile(video);
        UploadTask uploadTask = server_submit_ref.putFile(file);
        // This listener only logs. The caller's failureListener is still called as well.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                if(exception != null && exception.getMessage() != null) {
                    System.out.println("Upload Status: Video Fail");
                    exception.printStackTrace();
                }
            }
        }).addOnSuccessListener(successListener).addOnFailureListener(failureListener)
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                    addSubmissionToUser(uid, videoID, collegeID);
                    }
                });

    }
    /**
     * submits user feedback
     * @param UserID the id of the user giving feedback
     * @param feedback the feedback text
     */
    public static void submitFeedback(String UserID, String feedback){

        // Each call pushes a new entry under issues/android, so repeated feedback from one user is
        // kept as separate entries.
        DatabaseReference dbFeedbackRef = FirebaseDatabase.getInstance().getReference()
                .child("issues").child("android");
        dbFeedbackRef = dbFeedbackRef.push();
        dbFeedbackRef.child("user").setValue(UserID);
        dbFeedbackRef.child("feedback").setValue(feedback);

    }
    /**
     * Returns the reference to the user's submissions
     * @param userID the user
     * @return the submissions reference
     */
    public static DatabaseReference getSubmissionsRef(String userID){

        return FirebaseDatabase.getInstance().getReference()
                .child("users").child(userID).child("submissions");

    }
    /**
     * Adds a submission key to the user
     * @param userID the user
     * @param postID the key of the post
     * @param school the school the post was submitted to
     */
    public static void addSubmissionToUser(String userID, String postID, String school){

        // Maps postID to the stream it was posted in, so a user's posts can be found without
        // searching every stream.
        DatabaseReference dbSubmissionRef = FirebaseUtil.getSubmissionsRef(userID);
        dbSubmissionRef.child(postID).setValue(school);

    }
    /**
     * Adds a comment to a post
     * @param text text the user is commenting
     * @param userID the id of the user commenting
     * @param postID the id of the post the user is commenting on
     * @param schoolID the stream the post is in
     */
    public static void addCommentToPost(String text, String userID, String postID, String schoolID){

        // Seconds since the epoch, the same unit as a post's time_stamp.
        int timeStamp = (int) (System.currentTimeMillis() / 1000);

        DatabaseReference dbSubmissionCommentsRef = FirebaseUtil.getStreamReference(schoolID)
                .child(postID).child("comments");
        // Push keys sort by creation time, so comments list in the order they were added.
        dbSubmissionCommentsRef = dbSubmissionCommentsRef.push();
        dbSubmissionCommentsRef.child("text").setValue(text);
        dbSubmissionCommentsRef.child("uid").setValue(userID);
        dbSubmissionCommentsRef.child("time_stamp").setValue(timeStamp);

    }

    /**
     * returns a reference to comments on a post
     * @param postID the id of the post
     * @param schoolID the stream the post is in
     * @return the comments reference
     */
    public static DatabaseReference getCommentReference(String postID, String schoolID){

        DatabaseReference dbSubmissionCommentsRef = FirebaseUtil.getStreamReference(schoolID)
                .child(postID).child("comments");
        return dbSubmissionCommentsRef;

    }
    /**
     * returns a reference to a single comment on a post
     * @param postID the id of the post
     * @param schoolID the stream the post is in
     * @param commentID the id of the comment
     * @return the comment reference
     */
    public static DatabaseReference getSingleCommentReference(String postID, String schoolID, String commentID){

        DatabaseReference dbSubmissionCommentsRef = FirebaseUtil.getStreamReference(schoolID)
                .child(postID).child("comments").child(commentID);
        return dbSubmissionCommentsRef;

    }
    /**
     * Votes on a post
     * @param vote -1, 0 or 1
     * @param userID the id of the user voting
     * @param postID the id of the post being voted on
     * @param schoolID the stream the post is in
     */
    public static void voteOnPost(int vote, String userID, String postID, String schoolID){

        // The vote is keyed by userID, so each user holds at most one vote per post. A new vote
        // overwrites the old one.
        DatabaseReference dbSubmissionVoteRef = FirebaseUtil.getStreamReference(schoolID)
                .child(postID).child("votes").child(userID);
        dbSubmissionVoteRef.setValue(vote);

    }

    public static DatabaseReference getVotesReference(String postID, String schoolID){

        DatabaseReference dbSubmissionVotesRef = FirebaseUtil.getStreamReference(schoolID)
                .child(postID).child("votes");
        return dbSubmissionVotesRef;

    }
    /**
     * Loads the thumbnail stored under the post's ID. The application context keeps the request
     * from being tied to the caller's activity lifecycle.
     */
    public static void loadVideoThumbnailInto(Context context, String previewPostID, String streamID,
                                               final boolean round, final ImageView imagePreviewRound){


        String path = getPathToThumbnail(streamID, previewPostID);
        StorageReference photo_ref = FirebaseStorage.getInstance().getReference().child(path);

        Glide.with(context.getApplicationContext())
                .using(new FirebaseImageLoader())
                .load(photo_ref)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(imagePreviewRound) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wrapping the bitmap in a RoundedBitmapDrawable lets one path serve both
                        // cases; with round false, the bitmap is shown without a circular crop.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(imagePreviewRound.getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(round);
                        imagePreviewRound.setImageDrawable(circularBitmapDrawable);
                    }
                });

    }

    public static void loadImageInto(Context context, String postID, String schoolID,
                                    final boolean round, final ImageView imageView){

        String path = getPathToImage(schoolID, postID);
        StorageReference photo_ref = FirebaseStorage.getInstance().getReference().child(path);

        Glide.with(context.getApplicationContext())
                .using(new FirebaseImageLoader())
                .load(photo_ref)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(round);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });

    }
    /**
     * Same node as getStreamReference(streamID).child(postID).
     */
    public static DatabaseReference getPostRef(String streamID, String postID){

        return FirebaseDatabase.getInstance().getReference()
                .child("stream_data").child("live").child(streamID).child(postID);

    }
    public static InputFilter getUsernameInputFilter() {

        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                // null accepts the input unchanged
                return null;
            }

        };
    }


}
