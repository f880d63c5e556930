/*
 * Lets the user take one photo or record one video, lay text over it, pick a stream from a spinner
 * and upload the media with its overlay through FirebaseUtil. The camera is opened in onResume and
 * released in onPause, which first stops any recording in progress. takePhoto and toggleVideo each
 * clear the other's capture field, so submit sends the latest capture with its duration. streamIDs
 * and the spinner's names are filled in the same order, which lets submit map the selected
 * position straight to an id.
 */
package com.pelroto.android.moves;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pelroto.android.moves.customviews.AdvancedMotionView;
import com.pelroto.android.moves.motionviews.widget.entity.TextEntity;
import com.pelroto.android.moves.utils.FirebaseUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes a photo or a video, puts text over it and submits it, with the overlay, to the home stream
 * or one of the listed streams through Firebase storage.
 */
public class CustomCameraActivity extends AppCompatActivity {

    /**
     * Duration sent with a photo, since a still image has no recorded length.
     */
    private static final int PHOTO_DURATION_SECONDS = 5;

    /**
     * Parallel to the spinner's names: index i in each list describes the same stream.
     */
    ArrayList<String> streamIDs;
    Camera camera;
    MediaRecorder mediaRecorder;
    SurfaceView surfaceViewCamera;
    AdvancedMotionView motionView;
    /**
     * At most one of capturedPhoto and capturedVideo is set after a capture, and submit uploads
     * whichever is non-null.
     */
    byte[] capturedPhoto;
    File capturedVideo;
    /**
     * Wall-clock milliseconds when recording began, used to derive capturedDuration when it stops.
     */
    long recordingStart;
    int capturedDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_custom_camera);
        surfaceViewCamera = (SurfaceView) findViewById(R.id.surfaceViewCustomCamera);
        motionView = (AdvancedMotionView) findViewById(R.id.motionViewCustomCamera);

        // The home stream comes first, then the streams numbered id_0 to id_(num_colleges - 1).
        streamIDs = new ArrayList<>();
        ArrayList<String> streamNames = new ArrayList<>();
        addStream(streamNames, getIntent().getStringExtra("home_college_id"), getIntent().getStringExtra("home_college_name"));
        // Defaults to 0, so with no such extras only the home stream is offered. A null id at any
        // index is skipped by addStream.
        int numColleges = getIntent().getIntExtra("num_colleges", 0);
        for (int i = 0; i < numColleges; i++) {
            addStream(streamNames, getIntent().getStringExtra("id_" + i), getIntent().getStringExtra("name_" + i));
        }
        ((Spinner) findViewById(R.id.spinnerStreams)).setAdapter(
                new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, streamNames));
    }

    /**
     * Keeps streamIDs and streamNames aligned, because both get an entry or neither does. A
     * missing or empty name falls back to the id, so id "abc" with no name shows as "abc".
     */
    private void addStream(ArrayList<String> streamNames, String id, String name) {
        if (id == null) return;
        streamIDs.add(id);
        streamNames.add(name == null || name.isEmpty() ? id : name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // May be null when the camera cannot be opened; the capture methods check for that and
        // show a toast.
        camera = MainActivity.openCamera(surfaceViewCamera);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping through toggleVideo finishes the recording and records its duration before the
        // camera is released below.
        if (mediaRecorder != null) toggleVideo(null);
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void takePhoto(View view) {
        if (camera == null) {
            Toast.makeText(this, "Camera unavailable.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The JPEG callback runs later. The photo is kept as raw bytes and decoded once here for
        // the preview and again at submit.
        camera.takePicture(null, null, (data, takenBy) -> {
            capturedPhoto = data;
            capturedVideo = null;
            capturedDuration = PHOTO_DURATION_SECONDS;
            ImageView imageViewCaptured = (ImageView) findViewById(R.id.imageViewCustomCaptured);
            imageViewCaptured.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            imageViewCaptured.setVisibility(View.VISIBLE);
        });
    }

    /** The first tap starts recording, the second stops it and keeps the video. */
    public void toggleVideo(View view) {
        Button buttonRecord = (Button) findViewById(R.id.buttonCustomRecord);
        if (mediaRecorder == null) {
            if (camera == null) {
                Toast.makeText(this, "Camera unavailable.", Toast.LENGTH_SHORT).show();
                return;
            }
            File video = new File(getFilesDir(), "custom_" + System.currentTimeMillis() + ".mp4");
            try {
                mediaRecorder = MainActivity.startRecording(camera, surfaceViewCamera, video);
                video.createNewFile();
            } catch (Exception ex) {
                Toast.makeText(this, "Could not record: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            capturedVideo = video;
            capturedPhoto = null;
            recordingStart = System.currentTimeMillis();
            buttonRecord.setText("Stop");
        } else {
            MainActivity.stopRecording(mediaRecorder, camera);
            mediaRecorder = null;
            // Whole seconds, rounded down and at least 1: a 2.7 s recording gives 2, and a 0.4 s
            // one gives 1.
            capturedDuration = (int) Math.max(1, (System.currentTimeMillis() - recordingStart) / 1000);
            findViewById(R.id.imageViewCustomCaptured).setVisibility(View.GONE);
            buttonRecord.setText("Video");
        }
    }

    public void addText(View view) {
        EditText editTextOverlay = (EditText) findViewById(R.id.editTextOverlay);
        String text = editTextOverlay.getText().toString();
        if (text.isEmpty()) return;
        // New text is placed a quarter of the way across and halfway down the view.
        motionView.addEntityAndPosition(new TextEntity(text, motionView.getWidth() / 4f, motionView.getHeight() / 2f));
        editTextOverlay.setText("");
    }

    public void deleteText(View view) {
        motionView.deleteEntity();
        motionView.invalidate();
    }

    public void submit(View view) {
        // Refuses when there is neither a photo nor a video, and also while a video is still
        // recording, since its file is not finished yet.
        if (capturedPhoto == null && (capturedVideo == null || mediaRecorder != null)) {
            Toast.makeText(this, "Take a photo or video first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The spinner position indexes streamIDs directly because addStream filled both lists in
        // step.
        String streamID = streamIDs.get(((Spinner) findViewById(R.id.spinnerStreams)).getSelectedItemPosition());
        // Width and height are clamped to 1 so that a view not yet laid out still gives a valid
        // bitmap size.
        Bitmap overlay = FirebaseUtil.viewToBitmap(motionView, Math.max(1, motionView.getWidth()), Math.max(1, motionView.getHeight()), Bitmap.Config.ARGB_8888);
        // The screen closes only after the upload reports success; on failure it stays open with
        // the capture kept, so the user can submit again.
        OnSuccessListener success = result -> {
            Toast.makeText(this, "Submitted, waiting for approval.", Toast.LENGTH_SHORT).show();
            finish();
        };
        OnFailureListener failure = e -> Toast.makeText(this, "Submission failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        if (capturedPhoto != null) {
            Bitmap photo = BitmapFactory.decodeByteArray(capturedPhoto, 0, capturedPhoto.length);
            FirebaseUtil.submit_photo(streamID, photo, false, capturedDuration, false, overlay, success, failure);
        } else {
            FirebaseUtil.submit_video(streamID, capturedVideo, false, false, capturedDuration, overlay, success, failure);
        }
    }

    public void clickBack(View view) {
        finish();
    }
}
