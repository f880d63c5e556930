package com.pelroto.android.moves;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.pelroto.android.moves.utils.DownloadTask;
import com.pelroto.android.moves.utils.FirebaseUtil;
import com.pelroto.android.moves.utils.MovesAnalytics;
import com.pelroto.android.moves.utils.MovesUtil;
import com.pelroto.android.moves.utils.UploadImageWithOverlay;
import com.pelroto.android.moves.utils.UploadVideoWithOverlay;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Class that handles data for each individual move page. Handles display among other things.
 *
 * States
 *
 * REFRESHING                       : refreshing metadata for the page, should show previous view until the change has been applied
 * UPLOADING                        : showing upload status
 * DOWNLOADING                      : showing download status
 * UPLOAD_FAIL                      : indicates an upload fail
 * DOWNLOAD_FAIL                    : indicates a download fail
 * NOTIFICATION                     : if page has recieved a notification
 * SUCCESS                          : indicates all processes were successful and data can be displayed
 * DELETED                          : page has been deleted and its view is hidden
 *
 */

public class MovePage implements DownloadTask.DownloadListener {

    // States for the page
    public final static int STATE_REFRESHING        = 0;
    /**
     * State values are compared by equality only; their numeric order carries no meaning.
     */
    public final static int STATE_UPLOADING         = 1;
    public final static int STATE_DOWNLOADING       = 2;
    public final static int STATE_UPLOAD_FAIL       = 3;
    public final static int STATE_DOWNLOAD_FAIL     = 4;
    public final static int STATE_NOTIFICATION      = 5;
    public final static int STATE_SUCCESS           = 6;
    public final static int STATE_DELETED           = 7;

    // Handles upload status, download status and notifications all at once
    private int state;
    // User associated with this post
    private String userID;
    // Approval Status of post
    private String approvalStatus;
    // the duration of the post
    private long duration;
    // Adult content
    private boolean nsfw;
    // Post Type
    private String type;
    // Determines if the page should be pre-loaded into a file before viewing is requested
    private boolean shouldPreLoad;

    // stream ids used for this post
    private ArrayList<String> streamIDs;

    // ID of the post
    private String ID;


    // times
    long time_stamp;
    private String timeSincePosted;
    private String timeSincePostedLabel;

    // Post analytics
    private int     vote;
    private int     numComments;
    private int     score;
    private int     numNotificiations;

    // View
    View view;
    /**
     * Visibility request recorded by show and hide while no view is bound.
     */
    private boolean toShow;

    // File that holds the cached vide stored on the phone
    private File videoFile;
    /**
     * Guards against repeated thumbnail requests; refreshView reloads while this is false.
     */
    private boolean thumbnailLoaded;

    // File that holds the cached image stored on the phone
    private File mediaFile;
    private byte[] capturedBytePicture;
    /**
     * True once the media file on disk is complete. It makes loadImageInto use the local file and
     * lets video listeners fire at once.
     */
    boolean mediaDownloaded;
    boolean overlayDownloaded;
    boolean metaDataDownloaded;


    // Marks the post as deleted
    private boolean deleted;

    // containers for view objects
    private ImageView imageView;                // Post thumbnail
    private TextView textViewStatusLabel;       // Shows status (uploading, approval status, etc)
    private TextView textViewComments;          // Shows number of comments
    private TextView textViewTime;              // Value of time shown next to clock icon
    private TextView textViewTimeLabel;         // label for time, in seconds, minutes or hours
    private TextView textViewPoints;
    private LinearLayout linearLayoutPostData;  // Container for all post data, to be shown when post is ready
    ProgressBar postProgressBar;

    Context context;


    /**
     * Last snapshot from setData; hasUserSeen reads it.
     */
    private DataSnapshot dataSnapshot;
    private File imageOverlay;

    /**
     * Listeners waiting for the video file; they are fired and cleared in onDownload.
     */
    private ArrayList<DownloadVideoTask.VideoDownloadListener> videoDownloadListeners;
    private ArrayList<String> comments;
    private ArrayList<Integer> commentScores;
    /**
     * Set only by the existing-post constructor.
     */
    ValueEventListener postListener;


    // For on complete listener upon successful/failure to upload the post
    OnCompleteListener onCompleteListener;

    boolean seen = false;



    /**
     * For an existing post. The stream ID is stored first, because the metadata read below needs
     * it; the read updates state and view when it returns.
     */
    public MovePage (Context context, String ID, String streamID, OnCompleteListener onCompleteListener){

        // Set up all fields and objects
        videoDownloadListeners = new ArrayList<>();
        streamIDs = new ArrayList<>();
        timeSincePosted             = "0";
        timeSincePostedLabel        = "Seconds";
        deleted                     = false;
        numComments                 = 0;
        score                       = 0;
        numNotificiations           = 0;
        shouldPreLoad               = false;
        vote                        = 0;
        toShow                      = true;
        comments                    = new ArrayList<>();
        commentScores               = new ArrayList<>();

        // Used to post along with this page
        this.context            = context;
        this.ID                 = ID;
        streamIDs.add(streamID);
        this.onCompleteListener = onCompleteListener;
        thumbnailLoaded = false;
        mediaDownloaded = false;
        overlayDownloaded = false;
        videoDownloadListeners = new ArrayList<>();
        comments = new ArrayList<>();
        commentScores = new ArrayList<>();

        // Should download metadata at this point
        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No data at the post path is treated as a download failure.
                if(dataSnapshot.getValue() == null){
                    state = STATE_DOWNLOAD_FAIL;
                    refreshView();
                }else {

                    try{
                        type = dataSnapshot.child("type").getValue(String.class);
                        approvalStatus = dataSnapshot.child("status").getValue(String.class);
                        refreshDisplayTime(dataSnapshot);
                        refreshVoteCount(dataSnapshot.child("votes"));
                        refreshCommentCount( dataSnapshot.child("comments"));

                        // update page status to success
                        state = STATE_SUCCESS;
                        refreshView();
                    }catch (Exception ex){
                        // A missing or mistyped field in the try block lands here. The refreshView
                        // after the try/catch still runs for both outcomes.
                        downloadFailed();
                        if(MovesUtil.DEBUG_MODE) {
                            Log.d("MovePageUtil", "Exception on postListener: "+ex.getMessage());
                        }
                    }

                    // In this case, download has completed so update page
                    refreshView();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                downloadFailed();
            }
        };
        // Metadata is read only from the first stream ID. This is a single read, not a live
        // listener, so later changes arrive only through reDownload or setData.
        if(streamIDs.size() > 0)FirebaseUtil.getPostRef(streamIDs.get(0), ID).addListenerForSingleValueEvent(postListener);
        init();
    }


    /**
     *
     * constructor for making a new page from scratch (when the user is uploading content for example)
     *
     * @param context
     * @param onCompleteListener
     */
    public MovePage(Context context, OnCompleteListener onCompleteListener, String type){


        // For a new post created on the device. No stream ID is set, so upload and postPage do
        // nothing until tryAddStreamID adds one.
        thumbnailLoaded = false;
        mediaDownloaded = false;
        streamIDs = new ArrayList<>();
        overlayDownloaded = false;
        metaDataDownloaded = false;
        videoDownloadListeners = new ArrayList<>();
        comments = new ArrayList<>();
        commentScores = new ArrayList<>();
        toShow = true;

        // Set local context for this page
        this.context = context;
        this.onCompleteListener = onCompleteListener;
        this.type = type;

        // Default refresh time and units
        timeSincePosted = "0";
        timeSincePostedLabel = "Seconds";

        init();
    }

    /**
     * Must run after ID and type are set. It keeps a given ID and picks the media file name from
     * both. Type "image" with ID "abc" gives abc.jpeg in the files dir; any other type, including
     * null, gives abc.mp4.
     */
    private void init(){

        // Only generate a new key when no ID was given
        if(this.ID == null){
            // push().getKey() creates a unique key on the client without writing anything. The key
            // is used only as this page's ID.
            String ID       = FirebaseDatabase.getInstance().getReference().child("stream_data/live").push().getKey();
            setID(ID);
        }

        if(type != null && type.equals("image")){
            mediaFile = new File(context.getApplicationContext().getFilesDir(), this.ID  + ".jpeg");

        }else{
            mediaFile = new File(context.getApplicationContext().getFilesDir(), this.ID  + ".mp4");
        }

    }
    private void refreshVoteCount(DataSnapshot dataSnapshot) {
        try{

            // This loop is used to determine the score of this post
            // NOTE: dislikes will add -1 to the value and likes will add +1
            score = 0;
            // The score is the sum of the child values: votes of +1, +1 and -1 give 1. getScore
            // and the points label read it.
            for (DataSnapshot vote : dataSnapshot.getChildren()){
                // A child that is missing or not an integer throws, since unboxing null fails. The
                // catch then resets the whole sum to 0, not just that vote.
                score += vote.getValue(Integer.class);
                // Look for the viewers vote on this post and cache it locally
                if(vote.getKey().equals(this.userID)){
                    // Caches this user's own value. With a null userID, equals never matches, so
                    // vote keeps its previous value.
                    this.vote = vote.getValue(Integer.class);
                }
            }

        }catch(Exception e){
            // Score not found
            score = 0;
        }
    }
    private void refreshCommentCount( DataSnapshot dataSnapshot){

       try{
            // The count comes from the number of children and is taken before the loop runs.
            numComments = (int) dataSnapshot.getChildrenCount();
           comments.clear();
           commentScores.clear();
           for (DataSnapshot comment : dataSnapshot.getChildren()){
               try{

                   String commentText = comment.child("text").getValue(String.class);
                   int commentScore = MovesUtil.getScoreFromVoteNode(comment.child("votes"));
                   // comments and commentScores are parallel lists. An entry is added to both only
                   // after its text and score are read, so index i in one matches index i in the
                   // other.
                   comments.add(commentText);
                   commentScores.add(commentScore);

               }catch(Exception ex){
                    // A comment that fails to parse is left out of the count, while the loop keeps
                    // collecting the rest.
                    numComments--;
                }
           }
        }catch(Exception e){
            numComments = 0;
        }
    }
    private void refreshNotificationCount( DataSnapshot dataSnapshot){
        try{
            score = (int) dataSnapshot.child("notifications").getChildrenCount();
        }catch(Exception e){
            score = 0;
        }
    }
    private void refreshDisplayTime(DataSnapshot dataSnapshot){
        time_stamp = dataSnapshot.child("time_stamp").getValue(long.class);
        refreshTimeSincePosted();
    }
    private void refreshTimeSincePosted() {

        // 1. determine the time since the user posted their content
        long currentTime = System.currentTimeMillis() / 1000;
        // time_stamp is in seconds, matching currentTime. Examples: dt 45 gives "45 Seconds", 125
        // gives "2 Minutes", 7300 gives "2 Hours". There is no day unit, so 90000 shows "25
        // Hours". A time_stamp ahead of the device clock gives a negative dt, which falls into the
        // Seconds branch.
        long dt = (currentTime - time_stamp);

        // 2. determine the display format and the value of the time to display
        if(dt < 60){
            timeSincePosted = ""+(int) dt;
            timeSincePostedLabel = "Seconds";
        }else if(dt < 60*60){
            // Integer division truncates with no rounding, so 119 seconds shows "1 Minutes".
            timeSincePosted = ""+(int) (dt/60);
            timeSincePostedLabel = "Minutes";
        }else{
            timeSincePosted = ""+(int) (dt/(60*60));
            timeSincePostedLabel = "Hours";
        }

        // 3. NOTE: the element actually updating here is the String: timeSincePosted
    }


    // Refreshes all textual elements of the page
    public void refreshTextViews(){

        try{
            textViewPoints        .setText(score+"");
            textViewComments      .setText(numComments+"");
            textViewTime          .setText(timeSincePosted);
            textViewTimeLabel     .setText(timeSincePostedLabel);
        }catch(Exception e){
            // Text views are null until setView, and the resulting exception is swallowed here. A
            // toast is shown only when a view is bound.
            if(view != null) Toast.makeText(view.getContext(), "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Handles refreshing the pages relevant information for updates regarding score, etc
    public void refresh(){

        // Failed fetches and uploads are retried on every refresh, before the time label is
        // recomputed.
        if(state == STATE_DOWNLOAD_FAIL) {
            reDownload();
        }else if(state == STATE_UPLOAD_FAIL){
            reUpload();
        }

        refreshTimeSincePosted();
        refreshTextViews();

        // shouldPreLoad stays true until a preload request has been issued, so each refresh
        // retries it.
        if(shouldPreLoad) preLoad();

    }

    public void reDownload(){
        state = STATE_DOWNLOADING;
        // Only pages built from an existing post have postListener. For others this only sets
        // DOWNLOADING.
        if(streamIDs.size() > 0 && postListener != null) FirebaseUtil.getPostRef(streamIDs.get(0), ID).addListenerForSingleValueEvent(postListener);
    }
    public void reUpload(){
        state = STATE_UPLOADING;
        // A retry repeats the upload with the values upload cached; the post is written once the
        // media is up.
        upload(userID, duration, nsfw, approvalStatus, time_stamp, type, imageOverlay);
        refreshView();
    }

    // Caches the post metadata locally and uploads the media
    public void upload (String userID, long duration, boolean nsfw, String approvalStatus, long timeStamp, String type, File imageOverlay){


        // Set page to uploading state
        state = STATE_UPLOADING;
        // Cache data locally
        this.userID = userID;
        this.duration = duration;
        this.nsfw = nsfw;
        this.approvalStatus = approvalStatus;
        this.time_stamp = timeStamp;
        this.type = type;
        this.metaDataDownloaded = true;
        this.imageOverlay = imageOverlay;

        // handle upload of media
        if(!getStreamGroupID().equals("")){

            // Reached only when at least one stream ID exists; otherwise upload returns with the
            // state left at UPLOADING. Any type other than "image" is sent as video.
            if(type.equals("image")){

                // Initiate image upload task
                try{
                    // The task receives this page through execute(this). A null result signals
                    // failure.
                    UploadImageWithOverlay imageUpload = new UploadImageWithOverlay(context, new UploadImageWithOverlay.OnImageUpload() {
                        @Override
                        public void onTaskCompleted(List<String> result) {
                            if(result == null){
                                // could not post upload failed
                                uploadFailed();
                            }else{
                                // Upload succeeded, now finish post creation
                                postPage();
                                // postPage's database write is asynchronous, so state is still
                                // UPLOADING here. SUCCESS or UPLOAD_FAIL is set in its completion
                                // callback.
                                refresh();
                                refreshView();
                            }
                        }
                    });
                    imageUpload.execute(this);
                }catch (Exception ex){
                    // A failure building or starting the task is only printed. The state stays
                    // UPLOADING and no callback follows.
                    ex.printStackTrace();
                }

            }else{

                // Initiate video upload task
                try{
                    UploadVideoWithOverlay videoUpload = new UploadVideoWithOverlay(new UploadVideoWithOverlay.videoUploadListener() {
                        @Override
                        public void onVideoSuccessfulUpload(List<String> result) {
                            if(result == null){
                                // could not post upload failed
                                uploadFailed();
                            }else{
                                // Upload succeeded, now finish post creation
                                postPage();
                                refresh();
                                refreshView();
                            }
                        }
                    });
                    videoUpload.execute(this);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    public void download() {
        state = STATE_DOWNLOADING;
        mediaDownloaded = false;
        overlayDownloaded = false;
        refreshView();
    }

    // Show proper views based off the state
    public void refreshView(){

        // Safely make sure view is inflated before continuing
        if (view != null){

            // Update view based on state
            switch(state){
                // Every branch assumes setView has bound the child views. After the switch,
                // loadThumbnail runs again whenever thumbnailLoaded is false, for every state
                // including DELETED.
                case STATE_REFRESHING:
                    // Refreshing is reserved for refreshing scores, times and views when post data is ALREADY showing
                    showStatus("");
                    postProgressBar.setVisibility(View.VISIBLE);
                    postProgressBar.animate().alpha(1.0f);
                    break;

                case STATE_UPLOADING:

                    // Show the thumbnail photo and show the post is uploading
                    if(!thumbnailLoaded)loadThumbnail();
                    showStatus("Uploading...");
                    postProgressBar.setVisibility(View.VISIBLE);
                    break;

                case STATE_DOWNLOADING:
                    showStatus("Downloading...");
                    postProgressBar.setVisibility(View.VISIBLE);
                    break;

                case STATE_UPLOAD_FAIL:

                    showStatus("Upload Failed, tap to refresh.");
                    postProgressBar.setVisibility(View.GONE);

                    // Try to show the thumbnail of the post as well
                    if(!thumbnailLoaded) loadThumbnail();
                    break;

                case STATE_DOWNLOAD_FAIL:
                    showStatus("Download Failed, tap to refresh.");
                    postProgressBar.setVisibility(View.GONE);
                    break;

                case STATE_NOTIFICATION:
                    if(!thumbnailLoaded) loadThumbnail();
                    break;

                case STATE_SUCCESS:

                    // Any status other than "approved" shows the status text over the thumbnail
                    // instead of the post data.
                    if(!getApprovalStatus().equals("approved"))
                    {
                        // Show the status of why the video could not be played
                        textViewStatusLabel.setVisibility(View.VISIBLE);
                        textViewStatusLabel.setText(getApprovalStatus());
                        imageView.setVisibility(View.VISIBLE);

                        // Reappear view slowly
                        linearLayoutPostData.postDelayed(new Runnable() {
                            // showStatus dimmed the view to 0.5; this restores full opacity after
                            // 1000 ms.
                            @Override
                            public void run() { view.animate().alpha(1.0f); }
                        }, 1000);

                        // load the thumbnail since none was loaded yet
                        if(!thumbnailLoaded) loadThumbnail();
                    }else{

                        textViewStatusLabel.setVisibility(View.INVISIBLE);
                        textViewStatusLabel.setText(getApprovalStatus());
                        // Hide the thumbnail and status, show the post data layout
                        showData();
                        refreshTimeSincePosted();
                        refreshTextViews();
                    }
                    break;

                case STATE_DELETED:
                    // Only the view is hidden; the page's data and listeners stay as they are.
                    view.setVisibility(View.GONE);
                    break;
            }

            // Lazy load thumbnail if it was not loaded yet (mostly for already uploaded existing posts
            if(!thumbnailLoaded) loadThumbnail();
        }

    }

    /**
     * Any failure, including a null type or an IOException, is swallowed. thumbnailLoaded stays
     * false, so the next refreshView tries again. Every type other than "image" takes the video
     * route.
     */
    public void loadThumbnail(){
        try{
            // depending on type, load thumbnail differently
            if(type.equals("image")){
                loadThumbnailImage();
            }else{
                loadThumbnailVideo();
            }
        }catch (Exception ex){

        }
    }

    public void loadThumbnailVideo() throws IOException {

        // This listener does not start a download. downloadVideoFile(listener) only queues it, or
        // fires it at once if mediaDownloaded is true. A video thumbnail therefore appears only
        // after preLoad or the no-argument downloadVideoFile has produced the file.
        DownloadVideoTask.VideoDownloadListener listener = new DownloadVideoTask.VideoDownloadListener() {
            @Override
            public void onVideoDownload(File file) {
                // A frame is decoded from the local file, then drawn as a circle.
                Bitmap bmp = ThumbnailUtils .createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), bmp);
                circularBitmapDrawable.setCircular(true);
                imageView               .setImageDrawable(circularBitmapDrawable);
                imageView.setVisibility(View.VISIBLE);
                thumbnailLoaded = true;
                postProgressBar         .setVisibility(View.INVISIBLE);


            }
        };

        // Use the listener to load the thumbnail
        downloadVideoFile(listener);


    }
    public void loadThumbnailImage(){
        // Hidden, with the spinner shown, until the bitmap arrives in setResource.
        imageView.setVisibility(View.INVISIBLE);
        postProgressBar.setVisibility(View.VISIBLE);
        // Create target
        BitmapImageViewTarget target = new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {

                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                imageView               .setImageDrawable(circularBitmapDrawable);
                imageView               .setVisibility(View.VISIBLE);
                postProgressBar         .setVisibility(View.INVISIBLE);

                // makes sure if should not continue trying to load a thumbnail
                thumbnailLoaded = true;
                // thumbnailLoaded must be true before refreshView runs. refreshView ends by
                // calling loadThumbnail whenever it is false, so setting it afterwards would start
                // a second Glide request from inside this callback. A page still refreshing or
                // downloading moves to SUCCESS; an upload, a failure or a notification keeps its state.
                if(state == STATE_REFRESHING || state == STATE_DOWNLOADING) state = STATE_SUCCESS;

                // refresh view
                refreshView();

            }
        };
        // The thumbnail always comes from the network URL for ID, even when the media file is
        // cached.
        Glide.with(context).load(MovesUtil.getImageDownloadURL(ID)).asBitmap().centerCrop().into(target);
    }
    public void showStatus(String status) {
        try{
            // Dims to half opacity while a status is shown. showData and the non-approved SUCCESS
            // path restore it.
            view.animate().alpha(0.5f);
            textViewStatusLabel.setVisibility(View.VISIBLE);
            textViewStatusLabel.setText(status);
        }catch(Exception ex){
            if(MovesUtil.DEBUG_MODE) Log.d("RefreshView","Showing status Failed: "+ex.getMessage());
        }

    }
    public void showData() {
        try{
            // Opacity comes back after 1000 ms, while the data layout becomes visible at once.
            linearLayoutPostData.postDelayed(new Runnable() {
                @Override
                public void run() { view.animate().alpha(1.0f); }
            }, 1000);
            postProgressBar.setVisibility(View.INVISIBLE);
            textViewStatusLabel.setVisibility(View.GONE);
            linearLayoutPostData.setVisibility(View.VISIBLE);
        }catch(Exception ex){
            if(MovesUtil.DEBUG_MODE) Log.d("RefreshView","Showing data Failed: "+ex.getMessage());
        }

    }
    public void downloadFailed() {
        state = STATE_DOWNLOAD_FAIL;
        refreshView();
    }
    public void uploadFailed() {
        MovesAnalytics.mediaUploadFailed(context, type);
        state = STATE_UPLOAD_FAIL;
        refreshView();
    }
    public void newNotification() {
        // Only records the state; the view changes on the next refreshView.
        state = STATE_NOTIFICATION;
    }

    public void setNumNotifications(int num){
        numNotificiations = num;
    }
    public int getNumNotificiations(){
        return numNotificiations;
    }


    // Sets the view for this page, will set pages currently loaded data to the view
    public void setView(View view) {
        this.view = view;
        // All these IDs must exist in the inflated layout. refreshView runs right after, so a
        // reused view shows this page's current state.
        textViewStatusLabel     = (TextView) view       .findViewById(R.id.textViewStatusLabel);
        textViewComments        = (TextView) view       .findViewById(R.id.textViewComments);
        textViewTime            = (TextView) view       .findViewById(R.id.textViewTime);
        textViewTimeLabel       = (TextView) view       .findViewById(R.id.textViewTimeLabel);
        textViewPoints          = (TextView) view       .findViewById(R.id.textViewScore);
        postProgressBar         = (ProgressBar) view    .findViewById(R.id.progressBarPost);
        linearLayoutPostData    = (LinearLayout) view   .findViewById(R.id.linearLayoutPostData);
        imageView               = (ImageView) view.findViewById(R.id.imageViewPostThumbnail);

        // Set view data to match current data for the page
        refreshView();
    }

    /**
     * Marks this post's submission as "expired" under its owner for every stream; entries under
     * stream_data/live are not touched here. When there is no stream ID nothing happens, and the
     * state does not change.
     */
    private void deletePost()
    {
        // will delete the post from all streams
        if(!getStreamGroupID().equals("")){

            // Build the post to be sent
            MovePage.Post post = new MovePage.Post(getUserID(), getDuration(), getNsfw(), getApprovalStatus(), getTimeStamp(), getType());
            Map<String, Object> postValues = post.toMap();

            Map<String, Object> childUpdates = new HashMap<>();
            // Mark the submission as expired for all streams supported by this page
            for(int i = 0; i < streamIDs.size(); i ++){
                // Build submission path
                String path = "users/"+getUserID()+"/submissions/"+streamIDs.get(i)+"/"+getID();
                // Example: user "u1", stream "s1", post "p1" writes "expired" at
                // users/u1/submissions/s1/p1.
                childUpdates.put(path,"expired");
            }

            // Make the call to firebase to post items to data base
            FirebaseDatabase.getInstance().getReference()
                    .updateChildren(childUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // In case of success or fail, still mark post has deleted

                            if(task.isSuccessful()){

                            }
                            // Set whether or not the write succeeded.
                            state = STATE_DELETED;
                            deleted = true;
                            refreshView();
                        }
                    })
                    .addOnCompleteListener(onCompleteListener);
        }
    }


    public boolean isDeleted() {
        return deleted;
    }

    public String getID() {
        return ID;
    }

    public void loadImageInto(ImageView imageViewFullscreen, RequestListener requestListener) {

        try{
            // black placeholder
            Drawable placeHolder = context.getResources().getDrawable(R.color.black);

            // mediaDownloaded becomes true only after preLoad has written and closed the file.
            if (mediaDownloaded){
                // load image directly from local downloaded media file
                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia","MovePage: Downloading from filesystem: "+mediaFile.getPath());
                Glide                   .with(context)
                        .load(mediaFile.getPath())
                        .listener(requestListener)
                        .placeholder(placeHolder)
                        .dontAnimate()
                        .into(imageViewFullscreen);

            }else{
                // load image from network
                String url = MovesUtil.getImageDownloadURL(getID());
                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia","MovePage: Downloading from url: "+url);
                Glide.with(context)
                        .load(url)
                        .listener(requestListener)
                        .placeholder(placeHolder)
                        .dontAnimate()
                        .into(imageViewFullscreen);
                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia","MovePage: Downloading Image...");
            }


        }catch(Exception ex){
            // Rethrows unchanged, so callers see the original exception.
            throw ex;
        }


    }

    public String getType() {
        return type;
    }

    public String getDisplayTime() {
        return timeSincePosted;
    }

    public long getTimeStamp() {
        return time_stamp;
    }

    public void setDisplayTime(String timeSincePosted) {
        this.timeSincePosted = timeSincePosted;
    }

    public String getDisplayTimeLabel() {
        return timeSincePostedLabel;
    }

    public void setDisplayTimeLabel(String timeSincePostedLabel) {
        this.timeSincePostedLabel = timeSincePostedLabel;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String status) {
        this.approvalStatus = status;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public void download(Context context, StorageReference videoReference, OnCompleteListener<FileDownloadTask.TaskSnapshot> completeListener) {

        // Initialize a locally stored file to download video to, then download the video
        if(type.equals("video")){
            try {
                // createTempFile places the file in the system temp directory, not the files dir
                // used elsewhere. It throws if ID is shorter than three characters, which the
                // catch below absorbs.
                videoFile = File.createTempFile(ID, ".mp4");
                videoReference.getFile(videoFile).addOnCompleteListener(completeListener);
            } catch (Exception e) {
                // Failed to download
                e.printStackTrace();
            }
        }else{
            // Types other than "video" clear videoFile.
            videoFile = null;
        }
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setPostProgressBar(ProgressBar postProgressBar) {
        this.postProgressBar = postProgressBar;
    }
    public void downloadPage() {

    }

    public String getTimeSincePosted() {
        return timeSincePosted;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }


    public void setID(String id) {
        this.ID = id;
    }

    public long getDuration(){
        return duration;
    }

    public boolean getNsfw() {
        return nsfw;
    }

    /**
     * Writes the same post map under every stream in one updateChildren call, so all paths are
     * written together or not at all.
     */
    private void postPage(){

        // Called from upload to add data to firebase database

        if(!getStreamGroupID().equals("")){

            // Build the post to be sent
            MovePage.Post post = new MovePage.Post(getUserID(), getDuration(), getNsfw(), getApprovalStatus(), getTimeStamp(), getType());
            Map<String, Object> postValues = post.toMap();

            Map<String, Object> childUpdates = new HashMap<>();
            // Add post to all streams supported by this page
            for(int i = 0; i < streamIDs.size(); i ++){
                // Build post path
                String path = "stream_data/live/"+streamIDs.get(i)+"/"+getID();
                // Example: streams "s1" and "s2" with post "p1" write stream_data/live/s1/p1 and
                // stream_data/live/s2/p1.
                childUpdates.put(path,postValues);
            }

            // Make the call to firebase to post items to data base
            FirebaseDatabase.getInstance().getReference()
                    .updateChildren(childUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The final outcome of an upload is decided here.
                            if(task.isSuccessful())
                            {
                                // post succeeded
                                state = STATE_SUCCESS;
                                MovesAnalytics.mediaUploadSucceeded(context, type);
                                refreshView();

                            }else{
                                // could not post upload failed
                                state = STATE_UPLOAD_FAIL;
                                refreshView();
                            }
                        }
                    });
        }
    }

    // Tries to add a stream to the data structure for this page, will not add it if it already exists in this object's cached stream IDs
    public void tryAddStreamID(String streamID) {

        // stream id not added yet
        if(streamIDs.indexOf(streamID) == -1){
            // Duplicates are ignored and insertion order is kept. The first entry is the group
            // used for reads and by getStreamGroupID.
            streamIDs.add(streamID);
        }
    }

    // will return the main stream value if it is set
    public String getStreamGroupID(){
        // "" stands for no stream. Callers compare against "" to skip network writes.
        String ret = "";
        if(streamIDs.size() > 0) ret = streamIDs.get(0);

        return ret;
    }


    // Getters for the local media files cached by this page
    public File getMediaFile() {

        // Reached only when mediaFile was cleared, since both constructors assign it through init.
        if (mediaFile == null){
            if(type.equals("image")){
                mediaFile = new File(context.getApplicationContext().getFilesDir(), this.ID  + ".jpg");

            }else{
                mediaFile = new File(context.getApplicationContext().getFilesDir(), this.ID  + ".mp4");
            }
        }

        // Create the file if it does not exist yet
        if (!mediaFile.exists()) {
            // The file exists once created here, whether or not anything was downloaded into it.
            // Returns null if it cannot be created.
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                // Failed to create the file
                return null;
            }
        }

        return mediaFile;
    }

    // Gets the image used for the overlay of the user content
    public File getImageOverlay() {
        return imageOverlay;
    }


    // Sets the page's data from a snapshot of the post
    public void setData(String streamID, DataSnapshot dataSnapshot) {

        // Set the page data locally
        this.dataSnapshot = dataSnapshot;
        // ID becomes the snapshot key.
        this.ID = dataSnapshot.getKey();

        // add the stream ID to the pages available streams
        tryAddStreamID(streamID);

        this.type = dataSnapshot.child("type").getValue(String.class);
        this.userID = dataSnapshot.child("uid").getValue(String.class);
        this.approvalStatus = dataSnapshot.child("status").getValue(String.class);
        this.duration = dataSnapshot.child("duration").getValue(long.class);

        // set the time stamp on a page
        this.time_stamp = dataSnapshot.child("time_stamp").getValue(long.class);
        refreshDisplayTime(dataSnapshot);

        // get score, comments, etc (handled using helpers)
        refreshVoteCount(dataSnapshot.child("votes"));
        refreshCommentCount( dataSnapshot.child("comments"));
    }


    // returns true if the user has seen this moves page
    public boolean hasUserSeen(String uid) {
        // Check if the user has seen this post
        DataSnapshot myVoteSnapshot = dataSnapshot.child("votes").child(uid);

        // Requires setData first, because dataSnapshot is only assigned there. Any vote node for
        // uid, up or down, counts as seen, and its value is cached in vote.
        if(myVoteSnapshot.exists()){
            // found user vote for this post
            seen = true;
            vote = myVoteSnapshot.getValue(int.class);
        }else{
            seen = false;
        }

        return seen;
    }

    public View getView(){
        return view;
    }

    public MovePage getSelf(){
        return this;
    }

    // Downloads the page's media ahead of viewing
    public void preLoad() {
        if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia","Preloading Page...");

        // shouldPreLoad is raised before the attempt. If an exception escapes before it is
        // cleared, it stays true and refresh retries.
        if(!mediaDownloaded){
            shouldPreLoad = true;
            try {

                if(getType().equals("image")){

                    // --------------------------------- Load bitmap from URL ----------------------------------------------
                    // Build the callback that will save the image to phone once it is downloaded
                    RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            if(MovesUtil.DEBUG_MODE) Log.e("DownloadMedia", "Failed to preload page");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {


                            // Cast to bitmap and save to phone
                            GlideBitmapDrawable glideBitmapDrawable = (GlideBitmapDrawable) resource;
                            // Expects a static bitmap resource from Glide; the cast above fails
                            // otherwise.
                            Bitmap bm = glideBitmapDrawable.getBitmap();
                            ByteArrayOutputStream bosCaptured = new ByteArrayOutputStream();
                            // Compress and write image to the media file of this page
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, bosCaptured);
                            // What gets saved is the decoded bitmap re-encoded as JPEG at quality
                            // 100, not the original bytes.
                            byte[] bitmapdataCaptured = bosCaptured.toByteArray();
                            FileOutputStream fosCaptured;
                            try {
                                // Overwrites mediaFile. mediaDownloaded turns true only after
                                // write and close succeed. Any I/O failure leaves it false, so
                                // loadImageInto falls back to the network.
                                fosCaptured = new FileOutputStream(mediaFile);
                                fosCaptured.write(bitmapdataCaptured);
                                fosCaptured.flush();
                                fosCaptured.close();

                                // Indicate that sharing can commence now that the media has been all downloaded
                                mediaDownloaded = true;
                                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Successfully preloaded");
                            } catch (FileNotFoundException e) {
                                if(MovesUtil.DEBUG_MODE) Log.e("DownloadMedia", "failed to preloaded "+e.getMessage());
                                e.printStackTrace();
                            } catch (IOException e) {
                                if(MovesUtil.DEBUG_MODE) Log.e("DownloadMedia", "Failed to preload "+e.getMessage());
                                e.printStackTrace();
                            }

                            // Returning false lets Glide finish the request normally.
                            return false;

                        }
                    };

                    // Build the url string and make the request
                    String url = MovesUtil.getImageDownloadURL(getID());
                    // preload() fetches into Glide's cache with no view attached; onResourceReady
                    // then writes the file.
                    Glide   .with(context)
                            .load(url)
                            .listener(requestListener)
                            .preload();

                }else{

                    // Videos go through DownloadTask; shouldPreLoad is also cleared in onDownload.
                    downloadVideoFile();
                }

                // Cleared as soon as the request is issued, not when it finishes, so a failed
                // image fetch is not retried by refresh.
                shouldPreLoad = false;
            }catch (Exception ex){
                if(MovesUtil.DEBUG_MODE) Log.e("MovePage","Failed to preload page: "+ex.getMessage());
            }

        }else{
            // media downloaded, if image, don't bother loading resource if bitmap is already in memory
            if(getType().equals("image")){

                // Build the callback that will save the image to phone once it is downloaded
                RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if(MovesUtil.DEBUG_MODE) Log.e("DownloadMedia", "Failed to preload page");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {


                        // Cast to bitmap and save to phone
                        GlideBitmapDrawable glideBitmapDrawable = (GlideBitmapDrawable) resource;
                        Bitmap bm = glideBitmapDrawable.getBitmap();
                        ByteArrayOutputStream bosCaptured = new ByteArrayOutputStream();
                        // Compress and write image to the media file of this page
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bosCaptured);
                        byte[] bitmapdataCaptured = bosCaptured.toByteArray();
                        FileOutputStream fosCaptured;
                        try {
                            fosCaptured = new FileOutputStream(mediaFile);
                            fosCaptured.write(bitmapdataCaptured);
                            fosCaptured.flush();
                            fosCaptured.close();

                            // Indicate that sharing can commence now that the media has been all downloaded
                            mediaDownloaded = true;

                            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Successfully preloaded from cache");
                        } catch (FileNotFoundException e) {
                            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Failed to preloaded "+e.getMessage());
                            e.printStackTrace();
                        } catch (IOException e) {
                            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Failed to preload "+e.getMessage());
                            e.printStackTrace();
                        }

                        return false;

                    }
                };

            }else{
                // Load a video
                try {
                    // With the media already on disk, downloadVideoFile finds the file and fires
                    // the queued listeners through onDownload.
                    downloadVideoFile();
                    shouldPreLoad = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    if(MovesUtil.DEBUG_MODE) Log.e("MovePage","Failed to preload page: "+e.getMessage());
                }

            }
        }


    }

    // Called when a video is required, if it is cached locally, it will be used next to trigger the onVideoDownload callback
    private void downloadVideoFile() throws IOException {
        // Set path for file that video will be saved into
        videoFile = new File(context.getFilesDir(), ID  + ".mp4");
        // mediaFile is pointed at the same file, so getMediaFile and loadImageInto use the video
        // path from here on.
        mediaFile = videoFile;
        // Video has already been downloaded before
        if(videoFile.length() > 0){
            // The file is created empty below before the transfer starts, and DownloadTask moves
            // the video in only once it has all arrived, so any content means a finished download.
            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Loading from: "+videoFile.getPath());
            onDownload(videoFile);
        }else{


            // Loading a video which is likely not cached (download it)
            videoFile.createNewFile();
            // This page is passed as the DownloadTask listener, so results arrive in onDownload
            // and postDownloadProgress.
            DownloadTask downloadTask = new DownloadTask(this, videoFile);

            // Get the url and send download request
            String url = MovesUtil.getVideoDownloadURL(getID());
            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Downloading from: "+url);
            downloadTask.execute(url);
            // Set after the task is started and without refreshView, so the view shows it only on
            // its next refresh.
            state = STATE_DOWNLOADING;
        }
    }

    /**
     * If mediaDownloaded is already true, the listener runs synchronously on the caller's thread
     * with videoFile. Otherwise it waits in videoDownloadListeners until onDownload. This method
     * never starts a download itself.
     */
    public void downloadVideoFile(DownloadVideoTask.VideoDownloadListener videoDownloadListener) throws IOException {

        // Video has already been downloaded before
        if(mediaDownloaded){
            // Video was previously downloaded, don't put into the download task
            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia","Media already found in local cache");
            videoDownloadListener.onVideoDownload(videoFile);
        }else{

            // Attach the listener to be fired upon download
            videoDownloadListeners.add(videoDownloadListener);

        }
    }

    /**
     * On success every queued listener runs once, in the order added, and the list is cleared so
     * none fires twice. On a null file the listeners stay queued and run after a later successful
     * download.
     */
    @Override
    // Deliver the calls to each of the listeners when the video download has finished
    public void onDownload(File file) {

        // Call all listeners and they will use the videoFile to do their respective tasks
        if(file != null){

            if(videoDownloadListeners != null){
                for(int i = 0; i < videoDownloadListeners.size(); i ++){
                    videoDownloadListeners.get(i).onVideoDownload(file);
                }
            }

            videoDownloadListeners.clear();
            mediaDownloaded = true;
            overlayDownloaded = true;
            state = STATE_SUCCESS;
            shouldPreLoad = false;

            refreshView();

        }else{
            // on failed download, update state to failed download and refresh view
            state = STATE_DOWNLOAD_FAIL;
            refreshView();
        }
    }

    @Override
    // Posts the download progress to the common view on the page
    public void postDownloadProgress(float percent) {

        if(postProgressBar != null){
            postProgressBar.setIndeterminate(false);
            postProgressBar.setVisibility(View.VISIBLE);
            postProgressBar.setMax(100);
            // percent is read on a 0 to 100 scale and truncated, so 42.9 shows 42.
            postProgressBar.setProgress((int)percent);
        }
    }

    public int getVote() {
        return vote;
    }
    public int getScore() {
        return score;
    }


    public void setVote(int vote) {
        this.vote = vote;
    }

    public ArrayList<String> getStreamGroups(){
        // Returns the live list, not a copy; index 0 is the stream group.
        return streamIDs;
    }

    public ArrayList<String> getComments(){
        return comments;
    }



    // Holds the data to update firebase
    @IgnoreExtraProperties
    public class Post {

        public String uid;
        public long duration;
        public boolean nsfw;
        public String status;
        public long time_stamp;
        public String type;

        /**
         * stars is not part of toMap, so postPage never writes it.
         */
        public Map<String, Boolean> stars = new HashMap<>();

        /**
         * No-argument constructor for Firebase deserialization.
         */
        public Post() {
        }

        public Post(String uid, long duration, boolean nsfw, String status, long time_stamp, String type) {
            this.uid = uid;
            this.duration = duration;
            this.nsfw = nsfw;
            this.status = status;
            this.time_stamp = time_stamp;
            this.type = type;
        }

        @Exclude
        public Map<String, Object> toMap() {
            HashMap<String, Object> result = new HashMap<>();
            result.put("uid", uid);
            result.put("duration", duration);
            result.put("nsfw", nsfw);
            result.put("status", status);
            result.put("time_stamp", time_stamp);
            result.put("type", type);

            return result;
        }
    }

    // getter and setter for the image of the user
    public File getCapturedImage(){

        if (mediaFile == null){
            if(type.equals("image")){
                mediaFile = new File(context.getApplicationContext().getFilesDir(), this.ID  + ".jpg");

            }else{
                mediaFile = new File(context.getApplicationContext().getFilesDir(), this.ID  + ".mp4");
            }
        }

        // Create the file if it does not exist yet
        if (!mediaFile.exists()) {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                // Failed to create the file
                return null;
            }
        }

        return mediaFile;
    }
    public void setCapturedBytePicture(byte[] capturedBytePicture) {
        this.capturedBytePicture = capturedBytePicture;
    }
    public byte[] getCapturedBytePicture() {
        return capturedBytePicture;
    }
    public void setMediaFile(File file) {
        this.mediaFile = file;
    }

    public void show() {
        // Without a bound view only toShow is recorded.
        if(view != null) view.setVisibility(View.VISIBLE);
        else toShow = true;
    }

    public void hide() {
        if(view != null) {
            view.setVisibility(View.GONE);
            // With a bound view this also sets deleted, so isDeleted returns true afterwards.
            // Without a view only toShow changes.
            deleted = true;
        }
        else toShow = false;
    }

    public void deletePage() {
        deletePost();
    }
}
