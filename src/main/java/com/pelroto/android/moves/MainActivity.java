/*
 * Runs the main screen: a three-page pager of camera, submit overlay and followed-stream list,
 * with a post viewer laid over it. A photo or video becomes a MovePage held in capturedPage with
 * its duration. The text entities on the motion view are drawn into a PNG overlay when submitPost
 * uploads that page as pending to the chosen streams. Followed streams arrive from a database
 * listener into streamGroups, which the list page's adapter shows and viewStreamByID pages
 * through. The camera is opened in onResume and released in onPause, and the static camera and
 * recorder helpers are also called by CustomCameraActivity.
 */
package com.pelroto.android.moves;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.pelroto.android.moves.customviews.AdvancedMotionView;
import com.pelroto.android.moves.motionviews.widget.entity.TextEntity;
import com.pelroto.android.moves.utils.FirebaseUtil;
import com.pelroto.android.moves.utils.MovesAnalytics;
import com.pelroto.android.moves.utils.MovesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The main screen: a pager of the camera tab (with the account panel), the submit overlay and the
 * followed streams. A photo or video taken here gets a text overlay and is posted to the chosen
 * streams; a stream or a single post opens in the viewer on top.
 */
public class MainActivity extends AppCompatActivity implements StreamViewController {

    /**
     * Duration passed with a photo capture.
     */
    private static final int PHOTO_DURATION_SECONDS = 5;
    /**
     * Cycle order for changeTextEntityColor; a colour not in the list steps to the first one.
     */
    private static final Integer[] TEXT_COLORS = {Color.WHITE, Color.YELLOW, Color.RED, Color.GREEN, Color.CYAN, Color.BLACK};
    private static final Typeface[] TEXT_FONTS = {Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE, Typeface.SANS_SERIF};

    /**
     * Taken from the user_id extra. It keys the followed-streams lookup and is passed as the owner
     * on upload.
     */
    String userID;
    /**
     * Shared with streamGroupAdapter, so each add is followed by notifyDataSetChanged. Each stream
     * id is held at most once.
     */
    ArrayList<StreamGroup> streamGroups;
    StreamGroupAdapter streamGroupAdapter;
    /**
     * The stream the viewer pages through; it is null while the viewer is closed.
     */
    StreamGroup currentStreamGroup;
    /**
     * The page on screen in the viewer; the video callback compares against it to ignore downloads
     * for pages the user has already left.
     */
    MovePage currentPage;
    /**
     * The capture waiting to be posted. It is set when a photo is saved or a recording starts, and
     * cleared by discardCapture.
     */
    MovePage capturedPage;
    /**
     * Seconds sent with the capture: PHOTO_DURATION_SECONDS for a photo, the recorded length for a
     * video.
     */
    long capturedDuration;

    ViewPagerLockable viewPager;
    AdvancedMotionView motionView;
    ImageView imageViewCaptured;
    ImageView imageViewPost;
    VideoView videoViewPost;
    LinearLayout linearLayoutPostComments;
    SurfaceView surfaceViewCamera;
    Camera camera;
    MediaRecorder mediaRecorder;
    /**
     * Wall-clock milliseconds when recording started.
     */
    long recordingStart;

    /**
     * A no-op completion listener handed to every MovePage this activity creates.
     */
    private final OnCompleteListener pageCompleteListener = task -> { };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        userID = getIntent().getStringExtra("user_id");
        motionView = (AdvancedMotionView) findViewById(R.id.motionView);
        imageViewCaptured = (ImageView) findViewById(R.id.imageViewCaptured);
        imageViewPost = (ImageView) findViewById(R.id.imageViewPost);
        videoViewPost = (VideoView) findViewById(R.id.videoViewPost);
        linearLayoutPostComments = (LinearLayout) findViewById(R.id.linearLayoutPostComments);
        surfaceViewCamera = (SurfaceView) findViewById(R.id.surfaceViewCamera);

        findViewById(R.id.buttonAddText).setOnClickListener(v -> startTextEntityEditing());
        findViewById(R.id.buttonTextBigger).setOnClickListener(v -> increaseTextEntitySize());
        findViewById(R.id.buttonTextSmaller).setOnClickListener(v -> decreaseTextEntitySize());
        findViewById(R.id.buttonTextFont).setOnClickListener(v -> changeTextEntityFont());
        findViewById(R.id.buttonShowComments).setOnClickListener(v -> showComments());
        findViewById(R.id.buttonCloseViewer).setOnClickListener(v -> cancelStreamView());

        streamGroups = new ArrayList<>();
        streamGroupAdapter = new StreamGroupAdapter(this, streamGroups);

        // The order here must match getItem below: 0 is the camera, 1 is submit, 2 is the stream
        // list.
        final CameraOverlayFragment cameraOverlayFragment = CameraOverlayFragment.newInstance(0, "Camera", new UserDataAdapter(this, getUserData()));
        final SubmitPostOverlayFragment submitPostOverlayFragment = SubmitPostOverlayFragment.newInstance(1, "Submit");
        final StreamListFragment streamListFragment = new StreamListFragment();
        viewPager = (ViewPagerLockable) findViewById(R.id.viewPager);
        // Vertical swipes on the pager are passed to the camera page.
        viewPager.setOnVerticallySwipeListener(cameraOverlayFragment);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? cameraOverlayFragment : position == 1 ? submitPostOverlayFragment : streamListFragment;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });

        // Starts filling streamGroups; rows appear as each stream's lookup returns.
        listenToFollowedStreams();
    }

    /** The account panel's rows, taken from the extras LoginActivity sent. */
    private ArrayList<MovesUtil.UserData> getUserData() {
        MovesUtil movesUtil = new MovesUtil();
        Intent intent = getIntent();
        ArrayList<MovesUtil.UserData> userData = new ArrayList<>();
        // String concatenation shows a missing first or last name as the text "null".
        userData.add(movesUtil.new UserDataBasic("Name", intent.getStringExtra("first_name") + " " + intent.getStringExtra("last_name")));
        userData.add(movesUtil.new UserDataBasic("Username", intent.getStringExtra("username")));
        userData.add(movesUtil.new UserDataBasic("Email", intent.getStringExtra("email")));
        userData.add(movesUtil.new UserDataBasic("Birthday", intent.getStringExtra("birthday")));
        userData.add(movesUtil.new UserDataBasic("Home stream", intent.getStringExtra("home_stream")));
        userData.add(movesUtil.new UserDataBasic("Member since", intent.getStringExtra("date_account_created")));
        return userData;
    }

    /** Each followed stream id is looked up in stream_metadata and listed once. */
    private void listenToFollowedStreams() {
        // Each child's value is a stream id. Only additions are handled, so unfollowing does not
        // remove a row here.
        FirebaseUtil.getStreamsFollowingReference(userID).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String streamID = dataSnapshot.getValue(String.class);
                // The id is checked here and again after the asynchronous lookup, because two
                // children with the same id can both pass this first check before either lookup
                // returns.
                if (streamID == null || findStreamGroup(streamID) != null) return;
                FirebaseUtil.getStreamNamesReference().child(streamID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot streamSnapshot) {
                        // A stream with no entry under the names reference is not listed.
                        if (streamSnapshot.exists() && findStreamGroup(streamSnapshot.getKey()) == null) {
                            streamGroups.add(new StreamGroup(MainActivity.this, streamGroupAdapter, streamSnapshot));
                            streamGroupAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Linear search by id; null means the stream is not followed.
     */
    private StreamGroup findStreamGroup(String streamID) {
        for (StreamGroup streamGroup : streamGroups) {
            if (streamID.equals(streamGroup.getStreamID())) return streamGroup;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = openCamera(surfaceViewCamera);
    }

    /** Opens the camera with its preview on the surface, or returns null when there is none. */
    static Camera openCamera(SurfaceView surfaceView) {
        try {
            Camera camera = Camera.open();
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            return camera;
        } catch (Exception ex) {
            Log.e("Camera", "Camera unavailable: " + ex.getMessage());
            return null;
        }
    }

    /**
     * lock() gives the camera back to the app after startRecording unlocked it, so the recorder
     * passed in must come from startRecording.
     */
    static void stopRecording(MediaRecorder mediaRecorder, Camera camera) {
        mediaRecorder.stop();
        mediaRecorder.release();
        camera.lock();
    }

    /**
     * Records the camera's video and sound into the file. On failure the camera is locked again
     * and the exception passed on.
     */
    static MediaRecorder startRecording(Camera camera, SurfaceView surfaceView, File file) throws Exception {
        // MediaRecorder can use the camera only after the app unlocks it.
        camera.unlock();
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            // These setters follow the order MediaRecorder requires: sources first, then output
            // format, then encoders and output file, then prepare and start.
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
            return mediaRecorder;
        } catch (Exception ex) {
            mediaRecorder.release();
            camera.lock();
            throw ex;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running recording so its page is finished and shown before the camera goes away.
        if (mediaRecorder != null) toggleVideo(null);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void openLibrary(View view) {
        Intent intent = new Intent(this, ActivityMoveLibrary.class);
        // Forwards all of this activity's extras, including the user's details.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    //----Capture-----

    public void capturePhoto(View view) {
        if (camera == null) {
            Toast.makeText(this, "Camera unavailable.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The page is created only inside the callback, so a failed save leaves capturedPage as it
        // was.
        camera.takePicture(null, null, (data, takenBy) -> {
            MovePage page = new MovePage(this, pageCompleteListener, FirebaseUtil.PAGE_TYPE_IMAGE);
            page.setCapturedBytePicture(data);
            // The page keeps the bytes and they are also written to its media file; if the write
            // fails, the method ends with a toast and nothing is shown.
            try (FileOutputStream out = new FileOutputStream(page.getMediaFile())) {
                out.write(data);
            } catch (IOException ex) {
                Toast.makeText(this, "Could not save the photo: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            imageViewCaptured.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            imageViewCaptured.setVisibility(View.VISIBLE);
            showCaptured(page, PHOTO_DURATION_SECONDS);
            // takePicture stops the preview, so it is restarted here; the null check covers
            // onPause releasing the camera in the meantime.
            if (camera != null) camera.startPreview();
        });
    }

    /** The first tap starts recording into a new video page, the second stops it. */
    public void toggleVideo(View view) {
        Button buttonRecord = (Button) findViewById(R.id.buttonRecord);
        if (mediaRecorder == null) {
            if (camera == null) {
                Toast.makeText(this, "Camera unavailable.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each recording gets a fresh video page, and the page's media file is the recorder's
            // output.
            MovePage page = new MovePage(this, pageCompleteListener, FirebaseUtil.PAGE_TYPE_VIDEO);
            try {
                mediaRecorder = startRecording(camera, surfaceViewCamera, page.getMediaFile());
            } catch (Exception ex) {
                Toast.makeText(this, "Could not record: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // Set when recording starts so the stop branch knows which page the file belongs to.
            capturedPage = page;
            recordingStart = System.currentTimeMillis();
            buttonRecord.setText("Stop");
        } else {
            stopRecording(mediaRecorder, camera);
            mediaRecorder = null;
            buttonRecord.setText("Video");
            imageViewCaptured.setVisibility(View.GONE);
            // Duration in whole seconds, at least 1; for example, 3.9 s gives 3.
            showCaptured(capturedPage, Math.max(1, (System.currentTimeMillis() - recordingStart) / 1000));
        }
    }

    /**
     * Makes the page the current capture, reveals the text layer and discard button, and logs the
     * capture type.
     */
    private void showCaptured(MovePage page, long duration) {
        capturedPage = page;
        capturedDuration = duration;
        motionView.setVisibility(View.VISIBLE);
        findViewById(R.id.buttonDiscard).setVisibility(View.VISIBLE);
        new MovesAnalytics(FirebaseAnalytics.getInstance(this)).EventMediaCaptured(page.getType());
    }

    /**
     * Undoes what showCaptured and the capture set up, including removing all text entities.
     */
    public void discardCapture(View view) {
        capturedPage = null;
        imageViewCaptured.setVisibility(View.GONE);
        motionView.clearAllEntities();
        motionView.setVisibility(View.GONE);
        findViewById(R.id.buttonDiscard).setVisibility(View.GONE);
    }

    //----Text on the capture-----

    private TextEntity getSelectedTextEntity() {
        // Returns null when nothing is selected or the selection is not text, which makes each
        // text-styling method do nothing.
        return motionView.getSelectedEntity() instanceof TextEntity ? (TextEntity) motionView.getSelectedEntity() : null;
    }

    /** Edits the selected text, or adds a new one when none is selected. */
    @Override
    public void startTextEntityEditing() {
        // Taken before the dialog opens, so OK edits this entity even if the selection changes
        // meanwhile.
        final TextEntity selected = getSelectedTextEntity();
        final EditText input = new EditText(this);
        input.setText(selected == null ? "" : selected.getText());
        new AlertDialog.Builder(this)
                .setTitle("Text")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    String text = input.getText().toString();
                    // Editing an existing entity accepts empty text, but a new entity is added
                    // only for non-empty text.
                    if (selected != null) {
                        selected.setText(text);
                        motionView.invalidate();
                    } else if (!text.isEmpty()) {
                        motionView.addEntityAndPosition(new TextEntity(text, motionView.getWidth() / 4f, motionView.getHeight() / 2f));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void deleteEntity() {
        motionView.deleteEntity();
        motionView.invalidate();
    }

    /** Steps the selected text through TEXT_COLORS. */
    @Override
    public void changeTextEntityColor() {
        TextEntity entity = getSelectedTextEntity();
        if (entity == null) return;
        entity.setColor(following(TEXT_COLORS, entity.getColor()));
        motionView.invalidate();
    }

    @Override
    public void increaseTextEntitySize() {
        // Steps of 8 in both directions; resizeTextEntity enforces the lower bound.
        resizeTextEntity(8);
    }

    @Override
    public void decreaseTextEntitySize() {
        resizeTextEntity(-8);
    }

    /** Changes the selected text's size by delta, down to 16 at the least. */
    private void resizeTextEntity(float delta) {
        TextEntity entity = getSelectedTextEntity();
        if (entity == null) return;
        // For example, size 20 shrunk by 8 gives 16, and shrinking 16 again stays at 16; there is
        // no upper bound.
        entity.setTextSize(Math.max(16, entity.getTextSize() + delta));
        motionView.invalidate();
    }

    /** Steps the selected text through TEXT_FONTS. */
    @Override
    public void changeTextEntityFont() {
        TextEntity entity = getSelectedTextEntity();
        if (entity == null) return;
        entity.setTypeface(following(TEXT_FONTS, entity.getTypeface()));
        motionView.invalidate();
    }

    /** The value after current in values, going round; the first one when current isn't there. */
    private static <T> T following(T[] values, T current) {
        // Scans the whole array, so if current appears twice the later match wins. For example,
        // YELLOW at index 1 gives RED, and BLACK at index 5 wraps to WHITE.
        int next = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) next = (i + 1) % values.length;
        }
        return values[next];
    }

    //----Posting-----

    @Override
    public ArrayList<StreamGroup> getPostableStreams() {
        // Builds a new list on each call, holding only streams with posting enabled.
        ArrayList<StreamGroup> postable = new ArrayList<>();
        for (StreamGroup streamGroup : streamGroups) {
            if (streamGroup.isPostingEnabled()) postable.add(streamGroup);
        }
        return postable;
    }

    /**
     * Draws the overlay into a PNG, uploads the capture with it to every chosen stream as pending,
     * and shows the upload as a row that a tap refreshes.
     */
    @Override
    public void submitPost(ArrayList<StreamGroup> streamGroupsToPost) {
        if (capturedPage == null) {
            Toast.makeText(this, "Take a photo or video first.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (streamGroupsToPost.isEmpty()) {
            Toast.makeText(this, "Choose a stream to post to.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept in a final local because discardCapture below clears capturedPage, while the row's
        // click listener still needs the page.
        final MovePage page = capturedPage;
        // The overlay file is named by the page id, so each page has its own.
        File overlayFile = new File(getFilesDir(), page.getID() + "_overlay.png");
        // Sizes are clamped to 1 for a view that has not been laid out yet.
        Bitmap overlay = FirebaseUtil.viewToBitmap(motionView, Math.max(1, motionView.getWidth()), Math.max(1, motionView.getHeight()), Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(overlayFile)) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            Toast.makeText(this, "Could not save the overlay: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Every chosen stream id is added to the page before a single upload call covers them all.
        for (StreamGroup streamGroup : streamGroupsToPost) {
            page.tryAddStreamID(streamGroup.getStreamID());
            MovesAnalytics.submitContent(this, streamGroup.getStreamID());
        }
        // The timestamp is in whole seconds since the epoch, and the status starts as pending.
        page.upload(userID, capturedDuration, false, "pending", System.currentTimeMillis() / 1000, page.getType(), overlayFile);

        LinearLayout uploads = (LinearLayout) findViewById(R.id.linearLayoutUploads);
        // Inflated without attaching and then added, so the row takes its layout params from the
        // uploads container.
        View row = LayoutInflater.from(this).inflate(R.layout.preview_post_upload, uploads, false);
        row.setOnClickListener(v -> page.refresh());
        uploads.addView(row);
        page.setView(row);
        // Called last, after the page and overlay are taken, since it clears capturedPage and
        // every text entity on the motion view.
        discardCapture(null);
    }

    //----Viewing-----

    @Override
    public void viewStreamByID(String streamID) throws Exception {
        StreamGroup streamGroup = findStreamGroup(streamID);
        // An unfollowed stream throws an exception, while a followed stream with no page only
        // shows a toast.
        if (streamGroup == null) throw new Exception("Not following stream " + streamID);
        MovePage page = streamGroup.getMovePage();
        if (page == null) {
            Toast.makeText(this, "No new posts in " + streamID, Toast.LENGTH_SHORT).show();
            return;
        }
        currentStreamGroup = streamGroup;
        // The following pages are preloaded before the first is shown, so later paging has less to
        // wait for.
        streamGroup.preloadNextPages(MovesUtil.STREAM_BUFFERS);
        showPage(page);
    }

    /** Reads the post and shows it alone; its stream, followed or not, serves its comments. */
    @Override
    public void viewPostByID(final String postID, final String streamID) {
        // A single read, so later edits to the post do not update the viewer.
        FirebaseUtil.getPostRef(streamID, postID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Toast.makeText(MainActivity.this, "Post not found.", Toast.LENGTH_SHORT).show();
                    return;
                }
                MovePage page = new MovePage(MainActivity.this, pageCompleteListener, dataSnapshot.child("type").getValue(String.class));
                page.setData(streamID, dataSnapshot);
                currentStreamGroup = findStreamGroup(streamID);
                // An unfollowed stream gets a StreamGroup built here for comments, and it is not
                // added to streamGroups.
                if (currentStreamGroup == null) {
                    currentStreamGroup = new StreamGroup(streamID, MainActivity.this, streamID, 0.0, 0.0, 0, false, null);
                }
                showPage(page);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showPage(final MovePage page) {
        currentPage = page;
        findViewById(R.id.relativeLayoutStreamViewer).setVisibility(View.VISIBLE);
        // Each page starts with comments hidden and cleared, and any previous video stopped.
        findViewById(R.id.scrollViewPostComments).setVisibility(View.GONE);
        linearLayoutPostComments.removeAllViews();
        videoViewPost.stopPlayback();
        if (FirebaseUtil.PAGE_TYPE_IMAGE.equals(page.getType())) {
            videoViewPost.setVisibility(View.GONE);
            imageViewPost.setVisibility(View.VISIBLE);
            page.loadImageInto(imageViewPost, null);
        } else {
            imageViewPost.setVisibility(View.GONE);
            videoViewPost.setVisibility(View.VISIBLE);
            try {
                page.downloadVideoFile(file -> {
                    // The download may finish after the user has moved on, so only the page still
                    // on screen starts playing.
                    if (page == currentPage) {
                        videoViewPost.setVideoPath(file.getPath());
                        videoViewPost.start();
                    }
                });
                // Calls preLoad only when the media is neither downloaded nor already downloading,
                // so repeated views do not start it twice.
                if (!page.mediaDownloaded && page.getState() != MovePage.STATE_DOWNLOADING) page.preLoad();
            } catch (IOException ex) {
                Toast.makeText(this, "Could not load the video: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        MovesAnalytics.displayedMedia(this, page.getType(), page.getID());
    }

    public void viewNextPost(View view) {
        // Reaching the end of the stream closes the viewer.
        if (currentStreamGroup.next()) showPage(currentStreamGroup.getMovePage());
        else cancelStreamView();
    }

    public void viewPreviousPost(View view) {
        // On the first page nothing happens.
        if (currentStreamGroup.previous()) showPage(currentStreamGroup.getMovePage());
    }

    @Override
    public void cancelStreamView() {
        videoViewPost.stopPlayback();
        findViewById(R.id.relativeLayoutStreamViewer).setVisibility(View.GONE);
        // Clearing currentPage makes back presses leave the activity again and makes pending video
        // callbacks do nothing.
        currentPage = null;
        currentStreamGroup = null;
    }

    @Override
    public void showComments() {
        if (currentPage == null) return;
        findViewById(R.id.scrollViewPostComments).setVisibility(View.VISIBLE);
        // Cleared first because the listener appends one row for each comment it reports.
        linearLayoutPostComments.removeAllViews();
        currentStreamGroup.setCommentListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String text = dataSnapshot.child("text").getValue(String.class);
                // Comments without text are skipped.
                if (text != null) linearLayoutPostComments.addView(MovesUtil.getRelativeLayoutComment(MainActivity.this, text));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        }, currentPage.getID());
    }

    @Override
    public void onBackPressed() {
        // Back closes the viewer first, and only when no page is shown does it leave the activity.
        if (currentPage != null) cancelStreamView();
        else super.onBackPressed();
    }

    /** The third page: the followed streams, one row each. */
    public static class StreamListFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listViewStreams = new ListView(getContext());
            // Shares the activity's adapter, so rows update when listenToFollowedStreams adds a
            // stream.
            listViewStreams.setAdapter(((MainActivity) getActivity()).streamGroupAdapter);
            return listViewStreams;
        }
    }
}
