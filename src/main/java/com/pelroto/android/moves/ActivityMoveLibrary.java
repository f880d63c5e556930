/*
 * Shows a user's followed streams and their own submissions as a scrollable library, and plays the
 * posts of a chosen stream full screen with votes and comments. onCreate reads the user's profile
 * from the launching Intent, builds the stream list from database listeners, and prepares one
 * comment listener and one vote listener that every viewed post reuses. Tapping a stream preview
 * sets currentMoveGroup as an index into moveGroups, and loadCurrentMove then fetches that group's
 * current page (an image or a video, plus an overlay) from storage. nextMove and prevMove step
 * through the group and fall back to the library when the group has no page to show. Back presses
 * and swipes close the comment panel first and then the viewer, and auth state is watched from
 * onStart to onStop so that a sign-out returns to the login screen.
 */
package com.pelroto.android.moves;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.pelroto.android.moves.utils.FirebaseUtil;
import com.pelroto.android.moves.utils.MovesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All Firebase callbacks used here are delivered on the main thread, so the view and list updates
 * they make need no extra synchronisation with click handlers.
 */
public class ActivityMoveLibrary extends AppCompatActivity {

    /**
     * Profile values copied from the launching Intent's extras in onCreate and forwarded under the
     * same keys to the profile and camera screens. home_college holds a stream ID, which is
     * compared against each followed stream's database key.
     */
    String email, last_name, first_name, username, birthday, home_college, home_college_name, userID, date_account_created;
    /**
     * Read from the "admin" extra, which defaults to false when absent. It is passed into every
     * StreamGroup and forwarded to the profile screen.
     */
    boolean isAdmin;

    /**
     * Index into moveGroups of the stream being viewed. It is -1 until a preview is tapped, so
     * every method that calls moveGroups.get(currentMoveGroup) may run only after a selection.
     */
    int currentMoveGroup;
    /**
     * One StreamGroup per followed stream, appended in the order their name lookups complete. Each
     * preview's click listener captures its position in this list, so entries must stay appended
     * in place for those indices to remain valid.
     */
    ArrayList<StreamGroup> moveGroups;

    LinearLayout linearLayoutMoveLibrary;
    RelativeLayout relativeLayoutMoveViewer;
    ImageView imageViewMove;
    ImageView imageOverlayViewMove;
    VideoView videoViewMove;
    ScrollView scrollViewMoveLibraryContainer;

    /**
     * Both listeners are built once in onCreate and reused for every post, so their callbacks
     * always write into the same vote count text and the same comment list.
     */
    ValueEventListener voteListener;
    ChildEventListener commentListener;
    /**
     * Running total of the shown post's vote values, rebuilt from zero on every read by
     * voteListener.
     */
    int voteCount;

    private FirebaseAuth mAuth;
    /**
     * Reacts only to a signed-out state. It is registered in onStart and removed in onStop, so a
     * sign-out is noticed only while the activity is visible.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set fullscreen mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before setContentView adds content, otherwise Android
        // throws, so these two window calls stay first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_move_library);

        // Both helpers look up views by ID, so they must run after setContentView or findViewById
        // returns null.
        limitCommentLength();

        initSwipeListeners();

        // These must be set before listenToCollegeNames runs, because its callbacks append to
        // moveGroups and the layout fields below are cleared inside it.
        moveGroups = new ArrayList<>();
        currentMoveGroup = -1;
        home_college_name = "";
        voteCount = 0;

        linearLayoutMoveLibrary = (LinearLayout) findViewById(R.id.linearLayoutMainLibrary);
        relativeLayoutMoveViewer = (RelativeLayout) findViewById(R.id.RelativeLayoutMoveViewer);
        scrollViewMoveLibraryContainer = (ScrollView) findViewById(R.id.scrollViewMoveLibraryContainer);
        imageViewMove = (ImageView) relativeLayoutMoveViewer.findViewById(R.id.imageViewImage);
        imageOverlayViewMove = (ImageView) relativeLayoutMoveViewer.findViewById(R.id.imageViewOverlay);
        videoViewMove = (VideoView) relativeLayoutMoveViewer.findViewById(R.id.videoViewMoves);

        ImageButton buttonGotoCamera = (ImageButton) findViewById(R.id.buttonGotoCustomCamera);
        // Opens the camera as soon as the finger goes down rather than on release. Returning false
        // leaves the event to the button's own handling, so it still shows its pressed state.
        buttonGotoCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    gotoCustomCamera(view);
                return false;
            }
        });

        // getStringExtra returns null for any key the caller did not supply; userID in particular
        // is used to build database paths in listenToCollegeNames and in each vote and comment
        // call.
        email = getIntent().getStringExtra("email");
        first_name = getIntent().getStringExtra("first_name");
        last_name = getIntent().getStringExtra("last_name");
        username = getIntent().getStringExtra("username");
        birthday = getIntent().getStringExtra("birthday");
        home_college = getIntent().getStringExtra("home_stream");
        userID = getIntent().getStringExtra("user_id");
        date_account_created = getIntent().getStringExtra("date_account_created");
        isAdmin = getIntent().getBooleanExtra("admin", false);

        // Called after the extras are read because it builds database paths from userID and
        // compares keys against home_college.
        listenToCollegeNames();

        //Setup login code
        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    Toast.makeText(ActivityMoveLibrary.this, "Signed out", Toast.LENGTH_SHORT).show();
                    loadLoginActivity();
                }
            }
        };

        final EditText editTextCommentText = ((EditText) findViewById(R.id.editTextCommentText));
        //Post the comment when the keyboard's send action is pressed
        editTextCommentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's send action posts; for any other action handled stays false,
                // so the editor's default behaviour (such as inserting a newline) still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    postComment();
                    handled = true;
                }
                return handled;
            }
        });

        // Shared for every viewed post and handed to the current StreamGroup in loadCurrentMove.
        // Each added child with a value has its "text" child appended to the comment list;
        // children whose value is null are skipped.
        commentListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getValue() == null) return;

                String text = dataSnapshot.child("text").getValue().toString();

                addComment(text);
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
        };

        // Sums every child of a post's votes node as an Integer. For example, children holding 1,
        // 1 and -1 give a count of 1, written to the vote count label. It is attached with
        // addListenerForSingleValueEvent, so it runs once per read and does not follow later
        // changes.
        voteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                voteCount = 0;

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    voteCount += postSnapshot.getValue(Integer.class);
                }

                ((TextView) findViewById(R.id.voteContainer).findViewById(R.id.textViewVoteCount)).setText("" + voteCount);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    /**
     * Needs a selected group whose current page is not null, since the post ID comes from
     * getMovePage(). MovesUtil.ValidateComment returns exactly "OK" to accept the text; any other
     * string is shown to the user as the reason and the draft is kept. On success the comment is
     * written under the current post and stream, the keyboard is hidden and the field is cleared.
     */
    public void postComment() {
        EditText editTextCommentText = (EditText) findViewById(R.id.editTextCommentText);
        String text = editTextCommentText.getText().toString();

        String result = MovesUtil.ValidateComment(text);
        if (result.equals("OK")) {
            FirebaseUtil.addCommentToPost(text, userID, moveGroups.get(currentMoveGroup).getMovePage().getID(), moveGroups.get(currentMoveGroup).getStreamID());

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextCommentText.getWindowToken(), 0);
            clearCommentEditText();
        } else {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop so the listener is held only while the activity is
        // visible.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Signing out only triggers mAuthListener, which then opens the login screen; that works only
     * while the listener is registered between onStart and onStop.
     */
    public void signout(View view) {
        FirebaseAuth.getInstance().signOut();
    }

    private void loadLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish removes this activity from the back stack, so pressing back on the login screen
        // does not return here.
        finish();
    }

    /**
     * Clears both stream sections and moveGroups, then attaches two child listeners under the
     * user's record. Firebase calls onChildAdded once for each existing child and again for every
     * child added later, so streams and submissions keep appearing while the activity lives.
     */
    private void listenToCollegeNames() {
        linearLayoutMoveLibrary.removeAllViews();
        ((LinearLayout) findViewById(R.id.linearLayoutHomeStream)).removeAllViews();

        moveGroups.clear();

        FirebaseUtil.getUserReference(userID).child("following").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Skips entries with no key or value, since the value is used below as the key of
                // the stream to look up.
                if (dataSnapshot.getKey() == null || dataSnapshot == null || dataSnapshot.getValue() == null)
                    return;

                // The value of each "following" entry is a stream ID. Its record is read once
                // under the stream names reference; the stream is not followed for later changes.
                FirebaseUtil.getStreamNamesReference().child(dataSnapshot.getValue(String.class)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {

                            // Joins the tags with ", " and adds the separator only while more tags
                            // remain, so "a", "b", "c" become "a, b, c" with no trailing comma,
                            // and no tags give an empty string.
                            List<String> tags = new ArrayList<>();
                            String stringTags = "";
                            Iterator<DataSnapshot> tagSnapshot = dataSnapshot.child("tags").getChildren().iterator();
                            while (tagSnapshot.hasNext()) {
                                String tag = tagSnapshot.next().getValue(String.class);
                                tags.add(tag);

                                stringTags += tag;

                                if (tagSnapshot.hasNext())
                                    stringTags += ", ";
                            }

                            final String streamID = dataSnapshot.getKey();
                            // getValue(Double.class) returns null for a missing child, and
                            // unboxing that into a double throws NullPointerException. The catch
                            // below then skips the whole stream, so a stream lacking lat, lon or
                            // radius is never listed.
                            double cLat = dataSnapshot.child("lat").getValue(Double.class);
                            double cLon = dataSnapshot.child("lon").getValue(Double.class);
                            double cRange = dataSnapshot.child("radius").getValue(Double.class);
                            String domain = dataSnapshot.child("domain").getValue(String.class);

                            StreamGroup moveGroup;

                            // The duplicate scan runs after the record is read but before any view
                            // is created, so following the same stream twice, or the listener
                            // firing again for it, adds nothing.
                            for (int i = 0; i < moveGroups.size(); i++) {
                                //Skip streams that are already listed
                                if (moveGroups.get(i).getStreamID().equals(streamID)) {
                                    return;
                                }
                            }

                            RelativeLayout preview = MovesUtil.getPreviewSingleCollege(ActivityMoveLibrary.this, streamID, stringTags);

                            // A stream whose key equals home_college gets its own section with a
                            // "Home Stream" header; duplicates were filtered above, so that header
                            // is added once.
                            if (streamID.equals(home_college)) {
                                ((LinearLayout) findViewById(R.id.linearLayoutHomeStream)).addView(MovesUtil.getLayoutStreamSectionHeader(ActivityMoveLibrary.this, "Home Stream"));
                                ((LinearLayout) findViewById(R.id.linearLayoutHomeStream)).addView(preview);
                            } else {
                                // The "Streams" header is added only while the section is empty,
                                // so the first non-home stream adds the header and then its
                                // preview, and later ones add only their preview.
                                if (((LinearLayout) findViewById(R.id.linearLayoutNearbyStreams)).getChildCount() < 1) {
                                    ((LinearLayout) findViewById(R.id.linearLayoutNearbyStreams)).addView(MovesUtil.getLayoutStreamSectionHeader(ActivityMoveLibrary.this, "Streams"));
                                }

                                ((LinearLayout) findViewById(R.id.linearLayoutNearbyStreams)).addView(preview);
                            }


                            // Longitude is passed before latitude in this argument list, so the
                            // order of cLon and cLat must match the constructor.
                            moveGroup = new StreamGroup(
                                    streamID,
                                    ActivityMoveLibrary.this,
                                    streamID,
                                    cLon,
                                    cLat,
                                    cRange,
                                    isAdmin,
                                    null);
                            // The group gets the preview first; the click listener set below
                            // replaces the one setView attaches.
                            moveGroup.setView(preview);

                            // Taken before moveGroups.add below, so it equals the position this
                            // group is about to occupy; with three groups already listed it is 3,
                            // which is the index the new group gets.
                            final int moveGroupIndex = moveGroups.size();
                            preview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The index is stored even when the group has no page; only a
                                    // group with a current page opens the viewer and disables
                                    // selection.
                                    currentMoveGroup = moveGroupIndex;
                                    MovePage currentPage = moveGroups.get(currentMoveGroup).getMovePage();
                                    if (currentPage != null) {
                                        viewMoveGroup();
                                        disableMoveGroupSelection();
                                    }
                                }
                            });

                            moveGroups.add(moveGroup);
                        } catch (Exception e) {
                            // Any exception while building the entry, such as a missing
                            // coordinate, is printed, and the stream is left out of moveGroups; a
                            // preview already attached above stays on screen.
                            e.printStackTrace();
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

        // Submissions are read from users/<userID>/submissions. The list is emptied before the
        // listener is attached, so the header test below sees an empty layout on the first child.
        final DatabaseReference dbSubmissionRef = FirebaseDatabase.getInstance().getReference().child("users").child(userID).child("submissions");
        final LinearLayout submissionList = (LinearLayout) findViewById(R.id.linearLayout_submissionList);
        submissionList.removeAllViews();
        dbSubmissionRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final String key = dataSnapshot.getKey();
                // The key identifies the submission and the value's string form is passed with it
                // to the preview and the thumbnail loader.
                final String value = dataSnapshot.getValue().toString();

                // The preview is given this submission's own database reference, built from the
                // same key.
                RelativeLayout relativeLayout = MovesUtil.getSubmissionPreview(ActivityMoveLibrary.this, value, key, dbSubmissionRef.child(dataSnapshot.getKey()));
                ImageView imageViewStoryPreview = (ImageView) relativeLayout.findViewById(R.id.imageViewPostThumbnail);
                FirebaseUtil.loadImageInto(ActivityMoveLibrary.this, key, value, true, imageViewStoryPreview);

                // The "Your Submissions" header is added only while the list is empty, so it
                // precedes the first submission and appears once.
                if (((LinearLayout) findViewById(R.id.linearLayout_submissionList)).getChildCount() < 1) {
                    ((LinearLayout) findViewById(R.id.linearLayout_submissionList)).addView(MovesUtil.getLayoutStreamSectionHeader(ActivityMoveLibrary.this, "Your Submissions"));
                }

                LinearLayout submissionList = (LinearLayout) findViewById(R.id.linearLayout_submissionList);
                submissionList.addView(relativeLayout);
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
     * Slides the library away, hides the three navigation buttons and shows the viewer, then loads
     * the current page. It relies on currentMoveGroup already being set by the preview click.
     */
    private void viewMoveGroup() {
        Animation animationSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_bottom);
        scrollViewMoveLibraryContainer.startAnimation(animationSlide);
        scrollViewMoveLibraryContainer.setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonGotoProfile).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonGotoSubmitFeedback).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonGotoCustomCamera).setVisibility(View.INVISIBLE);
        relativeLayoutMoveViewer.setVisibility(View.VISIBLE);
        loadCurrentMove();
    }

    //Loads the current page of the selected move group
    private void loadCurrentMove() {
        // A null page means the group has nothing to show at its current position, so the viewer
        // closes and the library returns.
        final MovePage currentPage = moveGroups.get(currentMoveGroup).getMovePage();
        if (currentPage == null) {
            viewMoveLibrary();
        } else {
            // The previous post's comments are removed before the shared comment listener is
            // attached for this post, so lists from different posts are not mixed.
            clearComments();

            // Sets the vote arrows from this user's stored vote, and creates a neutral vote entry
            // when none exists yet.
            viewIfNoVote(
                    moveGroups.get(currentMoveGroup).getMovePage().getID(),
                    moveGroups.get(currentMoveGroup).getStreamID(),
                    userID
            );

            //Retrieve comments and votes
            moveGroups.get(currentMoveGroup).setCommentListener(commentListener);
            // One read of the post's votes fills the count through voteListener.
            FirebaseUtil.getVotesReference(
                    moveGroups.get(currentMoveGroup).getMovePage().getID(),
                    moveGroups.get(currentMoveGroup).getStreamID()
            ).addListenerForSingleValueEvent(voteListener);

            // Image posts load two pictures with Glide, the photo into imageViewMove and the
            // overlay into imageOverlayViewMove, while the video view is hidden.
            if (currentPage.getType().equals("image")) {
                videoViewMove.setVisibility(View.INVISIBLE);
                imageOverlayViewMove.setVisibility(View.VISIBLE);
                imageViewMove.setVisibility(View.VISIBLE);
                // The drawables on screen now are captured before the loads start and used as
                // placeholders, so the previous post stays visible until each new picture arrives
                // instead of flashing empty.
                final Drawable oldImageOverlay = imageOverlayViewMove.getDrawable();
                final Drawable oldImage = imageViewMove.getDrawable();

                FirebaseStorage mStorage = FirebaseStorage.getInstance();
                StorageReference storageReference = mStorage.getReference();

                String path_overlay = FirebaseUtil.getPathToOverlay(moveGroups.get(currentMoveGroup).getStreamID(), currentPage.getID());
                StorageReference overlay_ref = storageReference.child(path_overlay);

                String path_image = FirebaseUtil.getPathToImage(moveGroups.get(currentMoveGroup).getStreamID(), currentPage.getID());
                StorageReference photo_ref = storageReference.child(path_image);

                // Each of the two loads, on success or failure alike, sets one of the page's two
                // download flags. Whichever finishes second sees both flags true and raises the
                // views, and because bringToFront moves a view to the end of its parent's
                // children, the order leaves the swipe indicator on top, then the vote bar,
                // overlay and image. Returning false lets Glide still apply the result or error
                // drawable itself.
                Glide.with(this)
                        .using(new FirebaseImageLoader())
                        .load(photo_ref)
                        .listener(new RequestListener<StorageReference, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, StorageReference model, Target<GlideDrawable> target, boolean isFirstResource) {
                                currentPage.overlayDownloaded = true;
                                if (currentPage.mediaDownloaded && currentPage.overlayDownloaded) {
                                    imageViewMove.bringToFront();
                                    imageOverlayViewMove.bringToFront();
                                    findViewById(R.id.voteContainer).bringToFront();
                                    findViewById(R.id.imageButtonSwipeUpIndicator).bringToFront();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, StorageReference model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                currentPage.overlayDownloaded = true;
                                if (currentPage.mediaDownloaded && currentPage.overlayDownloaded) {
                                    imageViewMove.bringToFront();
                                    imageOverlayViewMove.bringToFront();
                                    findViewById(R.id.voteContainer).bringToFront();
                                    findViewById(R.id.imageButtonSwipeUpIndicator).bringToFront();
                                }
                                return false;
                            }
                        })
                        .dontAnimate()
                        .placeholder(oldImage)
                        .into(imageViewMove);


                Glide.with(this)
                        .using(new FirebaseImageLoader())
                        .load(overlay_ref)
                        .listener(new RequestListener<StorageReference, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, StorageReference model, Target<GlideDrawable> target, boolean isFirstResource) {
                                currentPage.mediaDownloaded = true;
                                if (currentPage.mediaDownloaded && currentPage.overlayDownloaded) {
                                    imageViewMove.bringToFront();
                                    imageOverlayViewMove.bringToFront();
                                    findViewById(R.id.voteContainer).bringToFront();
                                    findViewById(R.id.imageButtonSwipeUpIndicator).bringToFront();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, StorageReference model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                currentPage.mediaDownloaded = true;
                                if (currentPage.mediaDownloaded && currentPage.overlayDownloaded) {
                                    imageViewMove.bringToFront();
                                    imageOverlayViewMove.bringToFront();
                                    findViewById(R.id.voteContainer).bringToFront();
                                    findViewById(R.id.imageButtonSwipeUpIndicator).bringToFront();
                                }
                                return false;
                            }
                        })
                        .dontAnimate()
                        .placeholder(oldImageOverlay)
                        .into(imageOverlayViewMove);
            }




            // Video posts load only the overlay through Glide; the video itself is downloaded to a
            // file by the page and played from that local path once the download task completes.
            if (currentPage.getType().equals("video")) {
                imageViewMove.setVisibility(View.INVISIBLE);
                imageOverlayViewMove.setVisibility(View.VISIBLE);
                videoViewMove.setVisibility(View.VISIBLE);


                FirebaseStorage mStorage = FirebaseStorage.getInstance();
                StorageReference storageReference = mStorage.getReference();

                String path = FirebaseUtil.getPathToOverlay(moveGroups.get(currentMoveGroup).getStreamID(), currentPage.getID());
                StorageReference overlay_ref = storageReference.child(path);

                // This load sets only mediaDownloaded, so the two views are raised here only when
                // overlayDownloaded is already true on this page.
                Glide.with(this)
                        .using(new FirebaseImageLoader())
                        .load(overlay_ref)
                        .listener(new RequestListener<StorageReference, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, StorageReference model, Target<GlideDrawable> target, boolean isFirstResource) {
                                currentPage.mediaDownloaded = true;
                                if (currentPage.mediaDownloaded && currentPage.overlayDownloaded) {
                                    imageViewMove.bringToFront();
                                    imageOverlayViewMove.bringToFront();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, StorageReference model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                currentPage.mediaDownloaded = true;
                                if (currentPage.mediaDownloaded && currentPage.overlayDownloaded) {
                                    imageViewMove.bringToFront();
                                    imageOverlayViewMove.bringToFront();
                                }
                                return false;
                            }
                        })
                        .dontAnimate()
                        .into(imageOverlayViewMove);

                String path_video = FirebaseUtil.getPathToVideo(moveGroups.get(currentMoveGroup).getStreamID(), currentPage.getID());
                StorageReference video_ref = storageReference.child(path_video);

                OnCompleteListener<FileDownloadTask.TaskSnapshot> completeListener = new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                        // A failed download does nothing here, leaving the video view empty; on
                        // success the view is sized to the full display in pixels.
                        if (task.isSuccessful()) {

                            MediaController media_Controller = new MediaController(ActivityMoveLibrary.this);
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int height = dm.heightPixels;
                            int width = dm.widthPixels;
                            videoViewMove.setMinimumWidth(width);
                            videoViewMove.setMinimumHeight(height);
                            videoViewMove.setMediaController(media_Controller);

                            // The page is read again from the group when the download completes,
                            // so the video played is taken from whichever page is current at that
                            // moment, and nothing plays if that page has no file.
                            MovePage currentPage = moveGroups.get(currentMoveGroup).getMovePage();
                            if (currentPage != null) {
                                File video = currentPage.getVideoFile();
                                if (video != null) {
                                    videoViewMove.setMediaController(media_Controller);
                                    videoViewMove.setVideoPath(video.getPath());

                                    // Once prepared, the rendering-start info event is reported as
                                    // handled and the player loops, so the video repeats until the
                                    // viewer is left or another post is loaded.
                                    videoViewMove.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            // Consume the rendering-start info event
                                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                                @Override
                                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                                        // Returning true marks this info event as handled;
                                                        // every other info code returns false.
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });
                                            // To play video in loop
                                            mp.setLooping(true);
                                        }
                                    });

                                    // The controller is attached but kept invisible, so no
                                    // playback controls are shown over the video.
                                    media_Controller.setVisibility(View.INVISIBLE);

                                    videoViewMove.requestFocus();
                                    // VideoView accepts start before the player is prepared and
                                    // begins playback once preparation finishes.
                                    videoViewMove.start();

                                    videoViewMove.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                        }
                                    });
                                }
                            }
                        }
                    }
                };

                // The page performs the storage download and reports to completeListener when
                // done.
                currentPage.download(this, video_ref, completeListener);
            }
        }
    }

    //Transports the user back to the stories library
    private void viewMoveLibrary() {

        RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);
        ScrollView scrollViewComments = (ScrollView) relativeLayoutCommentContainer.findViewById(R.id.ScrollVewComments);


        // An open comment panel is closed and its draft cleared before the library is shown again.
        if (relativeLayoutCommentContainer.getVisibility() == View.VISIBLE) {
            hideComments();
            clearCommentEditText();
        }

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom);
        scrollViewMoveLibraryContainer.startAnimation(animation);


        // Group selection is re-enabled only when the slide-in ends, so the preview rows accept
        // taps only after the library is fully back.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableMoveGroupSelection();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The viewer and all three media views are hidden together, so the next loadCurrentMove
        // decides afresh which of them to show.
        relativeLayoutMoveViewer.setVisibility(View.INVISIBLE);
        videoViewMove.setVisibility(View.INVISIBLE);
        imageOverlayViewMove.setVisibility(View.INVISIBLE);
        imageViewMove.setVisibility(View.INVISIBLE);
        scrollViewMoveLibraryContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.buttonGotoProfile).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonGotoSubmitFeedback).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonGotoCustomCamera).setVisibility(View.VISIBLE);
    }

    /**
     * Click handler for the layout; it only forwards to nextMove.
     */
    public void viewNextMove(View view) {
        nextMove();
    }

    /**
     * Click handler for the layout; it only forwards to prevMove.
     */
    public void viewPreviousMove(View view) {
        prevMove();
    }

    /**
     * Installs an error listener first, so a video that fails to play also steps forward (or
     * returns to the library when next() returns false). Returning true marks the error as
     * handled, which stops VideoView from showing its own error dialog.
     */
    private void nextMove() {

        videoViewMove.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                if (moveGroups.get(currentMoveGroup).next())
                    loadCurrentMove();
                else
                    viewMoveLibrary();
                return true;
            }
        });

        //Load next move story

        if (moveGroups.get(currentMoveGroup).next()) {
            loadCurrentMove();
            // The draft is cleared only when stepping forward; prevMove leaves it in place.
            clearCommentEditText();
        } else {
            //Return to library
            viewMoveLibrary();
        }
    }

    /**
     * Mirrors nextMove using previous(): a playback error also steps back, and running out of
     * pages returns to the library.
     */
    private void prevMove() {

        videoViewMove.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                if (moveGroups.get(currentMoveGroup).previous())
                    loadCurrentMove();
                else
                    viewMoveLibrary();
                return true;
            }
        });

        //Load previous move story
        if (moveGroups.get(currentMoveGroup).previous())
            loadCurrentMove();
        else {
            //Return to library
            viewMoveLibrary();
        }
    }

    /**
     * Disables each direct child of linearLayoutMoveLibrary; enableMoveGroupSelection undoes this
     * when the library slide-in ends.
     */
    public void disableMoveGroupSelection() {
        for (int i = 0; i < linearLayoutMoveLibrary.getChildCount(); i++) {
            linearLayoutMoveLibrary.getChildAt(i).setEnabled(false);
        }
    }

    public void enableMoveGroupSelection() {
        for (int i = 0; i < linearLayoutMoveLibrary.getChildCount(); i++) {
            linearLayoutMoveLibrary.getChildAt(i).setEnabled(true);
        }
    }

    /**
     * Forwards the profile values read in onCreate under the same extra keys, so the profile
     * screen can read them the same way this activity did.
     */
    public void gotoAccount(View view){
        Intent intent = new Intent(this, DisplayProfileActivity.class);
        intent.putExtra("admin", isAdmin);
        intent.putExtra("first_name", first_name);
        intent.putExtra("last_name", last_name);
        intent.putExtra("username", username);
        intent.putExtra("birthday", birthday);
        intent.putExtra("home_stream", home_college);
        intent.putExtra("date_account_created", date_account_created);
        intent.putExtra("email", email);
        intent.putExtra("user_id", userID);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as postComment and
     * showComments do.
     */
    public void startForcedEditComment() {
        EditText editTextCommentText = (EditText) findViewById(R.id.editTextCommentText);
        editTextCommentText.setVisibility(View.VISIBLE);
        editTextCommentText.requestFocus();
        editTextCommentText.bringToFront();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * One swipe listener is shared by the left and right panels of the viewer: swiping up opens
     * the comment panel and swiping down stops the video and returns to the library. A second
     * listener on the comment list handles swipes there.
     */
    private void initSwipeListeners() {
        //Setup Swipe listeners for the move viewer panels
        OnSwipeTouchListener cameraSwipeListener = new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom);

                RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);
                ScrollView scrollViewComments = (ScrollView) relativeLayoutCommentContainer.findViewById(R.id.ScrollVewComments);

                // The container is shown and raised first, then the list and the edit field inside
                // it, and the swipe indicator last, so the indicator stays topmost.
                relativeLayoutCommentContainer.setVisibility(View.VISIBLE);
                relativeLayoutCommentContainer.bringToFront();
                relativeLayoutCommentContainer.startAnimation(animation);

                LinearLayout linearLayoutComments = (LinearLayout) scrollViewComments.findViewById(R.id.linearLayoutComments);
                linearLayoutComments.bringToFront();

                EditText editTextCommentText = (EditText) findViewById(R.id.editTextCommentText);
                editTextCommentText.setVisibility(View.VISIBLE);
                editTextCommentText.bringToFront();

                findViewById(R.id.imageButtonSwipeUpIndicator).bringToFront();

            }

            public void onSwipeRight() {

            }

            public void onSwipeLeft() {

            }

            public void onSwipeBottom() {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_bottom);
                // Playback is stopped before the library is shown so the video does not keep
                // playing behind it.
                videoViewMove.stopPlayback();
                videoViewMove.startAnimation(animation);
                viewMoveLibrary();
            }
        };
        findViewById(R.id.right_panel).setOnTouchListener(cameraSwipeListener);
        findViewById(R.id.left_panel).setOnTouchListener(cameraSwipeListener);

        //Setup Swipe listeners for comment ScrollView
        OnSwipeTouchListener onTouchCommentView = new OnSwipeTouchListener(this) {
            public void onSwipeTop() {

            }


            public void onSwipeRight() {

            }

            public void onSwipeLeft() {

            }

            // showComments hides the keyboard and closes the panel only when the list is scrolled
            // to its top, so a downward swipe in the middle of the list just scrolls.
            public void onSwipeBottom() {
                //Check if scroll view is at the top
                showComments();
            }
        };
        RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);
        ScrollView scrollViewComments = (ScrollView) relativeLayoutCommentContainer.findViewById(R.id.ScrollVewComments);
        // This listener goes on the scroll view itself, not on the side panels, so it sees swipes
        // made over the comment list.
        scrollViewComments.setOnTouchListener(onTouchCommentView);
    }

    /**
     * Passes the home stream separately, then numbers the other streams that allow posting as id_N
     * and name_N from 0, with num_colleges as the count. For example, groups home, A (posting
     * enabled) and B (posting disabled) give only id_0 = A and num_colleges = 1.
     */
    public void gotoCustomCamera(View view) {
        Intent intent = new Intent(this, CustomCameraActivity.class);
        intent.putExtra("home_college_id", home_college);
        intent.putExtra("home_college_name", home_college_name);

        int numColleges = 0;
        for (int i = 0; i < moveGroups.size(); i++) {
            if (moveGroups.get(i).isPostingEnabled() && !moveGroups.get(i).getStreamID().equals(home_college)) {
                intent.putExtra("id_" + numColleges, moveGroups.get(i).getStreamID());
                intent.putExtra("name_" + numColleges, moveGroups.get(i).getDisplayName());
                numColleges++;
            }
        }

        intent.putExtra("num_colleges", numColleges);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Opens the feedback screen with a slide-down transition.
     */
    public void gotoSubmitFeedback(View view) {
        Intent intent = new Intent(this, SubmitFeedbackActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
    }

    /**
     * Acts only when the comment list is visible: the edit field is hidden and the container
     * slides down and is hidden.
     */
    private void hideComments() {
        RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);
        ScrollView scrollViewComments = (ScrollView) relativeLayoutCommentContainer.findViewById(R.id.ScrollVewComments);

        if (scrollViewComments.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_bottom);
            EditText editTextCommentText = (EditText) findViewById(R.id.editTextCommentText);
            editTextCommentText.setVisibility(View.INVISIBLE);
            relativeLayoutCommentContainer.startAnimation(animation);
            relativeLayoutCommentContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears only the draft in the edit field; posted comments in the list are left as they are.
     */
    private void clearCommentEditText() {
        ((EditText) findViewById(R.id.editTextCommentText)).setText("");

    }

    /**
     * Back closes the topmost layer first: an open comment panel, then an open viewer (stopping
     * its video), and only when neither is showing does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);

        //If comments are open, close them
        if (relativeLayoutCommentContainer.getVisibility() == View.VISIBLE) {
            hideComments();
            clearCommentEditText();
        } else if (relativeLayoutMoveViewer.getVisibility() == View.VISIBLE) {
            //If move is open, close it
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_bottom);
            videoViewMove.stopPlayback();
            videoViewMove.startAnimation(animation);

            viewMoveLibrary();
        } else {
            //Call super function for default behavior
            super.onBackPressed();
        }
    }

    /**
     * Trims any text beyond MovesUtil.MAX_COMMENT_LENGTH from the end, which also catches pasted
     * text. Deleting inside afterTextChanged triggers the watcher again, but the length then
     * equals the limit, so the second pass changes nothing.
     */
    private void limitCommentLength() {
        //Limit Edit text length without ignoring newline enter
        final EditText editTextCommentText = (EditText) findViewById(R.id.editTextCommentText);
        editTextCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() > MovesUtil.MAX_COMMENT_LENGTH) {
                    // With a limit of 10 and 14 characters, numToRemove is 4 and the delete
                    // removes positions 10 to 14, keeping the first 10 characters.
                    int numToRemove = editable.toString().length() - MovesUtil.MAX_COMMENT_LENGTH;

                    editable.delete(editable.toString().length() - numToRemove, editable.toString().length());

                    Toast.makeText(ActivityMoveLibrary.this, "Max character limit is 300 characters.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Empties the comment list so a newly loaded post starts with no comments on screen.
     */
    private void clearComments() {
        RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);
        ScrollView scrollViewComments = (ScrollView) relativeLayoutCommentContainer.findViewById(R.id.ScrollVewComments);
        LinearLayout linearLayoutComments = (LinearLayout) scrollViewComments.findViewById(R.id.linearLayoutComments);
        linearLayoutComments.removeAllViews();
    }

    /**
     * Each comment is appended at the bottom in the order the listener delivers it, and the views
     * are invalidated so the new row is redrawn.
     */
    private void addComment(String text) {
        final RelativeLayout singleComment = MovesUtil.getRelativeLayoutComment(this, text);

        RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);
        ScrollView scrollViewComments = (ScrollView) relativeLayoutCommentContainer.findViewById(R.id.ScrollVewComments);
        LinearLayout linearLayoutComments = (LinearLayout) scrollViewComments.findViewById(R.id.linearLayoutComments);

        linearLayoutComments.addView(singleComment);
        singleComment.invalidate();
        linearLayoutComments.invalidate();
        scrollViewComments.invalidate();
    }

    /**
     * Records a downvote for the current post, rereads its votes into the count, marks the down
     * arrow, and then moves straight on to the next post. It needs a selected group with a current
     * page.
     */
    public void downVoteCurrentPost(View view) {
        FirebaseUtil.voteOnPost(FirebaseUtil.VOTE_DOWNVOTE, userID, moveGroups.get(currentMoveGroup).getMovePage().getID(), moveGroups.get(currentMoveGroup).getStreamID());
        FirebaseUtil.getVotesReference(
                moveGroups.get(currentMoveGroup).getMovePage().getID(),
                moveGroups.get(currentMoveGroup).getStreamID()
        ).addListenerForSingleValueEvent(voteListener);

        ((ImageButton) findViewById(R.id.imageButtonUpvote)).setImageResource(R.drawable.ic_upvote);
        ((ImageButton) findViewById(R.id.imageButtonDownvote)).setImageResource(R.drawable.ic_downvote_selected);

        nextMove();


    }

    /**
     * Records an upvote for the current post, rereads its votes into the count, marks the up
     * arrow, and then moves on to the next post the same way.
     */
    public void upvoteCurrentPost(View view) {
        FirebaseUtil.voteOnPost(FirebaseUtil.VOTE_UPVOTE, userID, moveGroups.get(currentMoveGroup).getMovePage().getID(), moveGroups.get(currentMoveGroup).getStreamID());
        FirebaseUtil.getVotesReference(
                moveGroups.get(currentMoveGroup).getMovePage().getID(),
                moveGroups.get(currentMoveGroup).getStreamID()
        ).addListenerForSingleValueEvent(voteListener);

        ((ImageButton) findViewById(R.id.imageButtonUpvote)).setImageResource(R.drawable.ic_upvote_selected);
        ((ImageButton) findViewById(R.id.imageButtonDownvote)).setImageResource(R.drawable.ic_downvote);

        nextMove();

    }

    /**
     * Reads this user's vote entry under the given stream's post once and sets both arrows from
     * it. Any value other than the upvote or downvote constants leaves both arrows unselected.
     */
    public void viewIfNoVote(String postID, String schoolID, String userID) {
        final DatabaseReference dbSubmissionUserVoteRef = FirebaseUtil.getStreamReference(schoolID).child(postID).child("votes").child(userID);
        dbSubmissionUserVoteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both arrows start unselected for each post. A missing vote entry is created as
                // neutral, so each viewed post gets a vote record for this user.
                ((ImageButton) findViewById(R.id.imageButtonUpvote)).setImageResource(R.drawable.ic_upvote);
                ((ImageButton) findViewById(R.id.imageButtonDownvote)).setImageResource(R.drawable.ic_downvote);
                // exists() is false when the user has no entry yet, so this branch runs the first
                // time a user sees a post.
                if (!dataSnapshot.exists()) {
                    dbSubmissionUserVoteRef.setValue(FirebaseUtil.VOTE_NEUTRAL);
                } else {
                    // A neutral vote leaves both arrows unselected.
                    int vote = dataSnapshot.getValue(Integer.class);

                    //If downvoted, highlight the downvote arrow
                    if (vote == FirebaseUtil.VOTE_DOWNVOTE) {
                        ((ImageButton) findViewById(R.id.imageButtonUpvote)).setImageResource(R.drawable.ic_upvote);
                        ((ImageButton) findViewById(R.id.imageButtonDownvote)).setImageResource(R.drawable.ic_downvote_selected);
                    }

                    //If upvoted, highlight the upvote arrow
                    else if (vote == FirebaseUtil.VOTE_UPVOTE) {
                        ((ImageButton) findViewById(R.id.imageButtonUpvote)).setImageResource(R.drawable.ic_upvote_selected);
                        ((ImageButton) findViewById(R.id.imageButtonDownvote)).setImageResource(R.drawable.ic_downvote);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Click handler for the layout; it forwards to showComments.
     */
    public void clickShowComments(View view) {
        showComments();
    }

    /**
     * Always hides the keyboard first. It then closes the panel and clears the draft only when the
     * panel is visible and the list's scroll position is 0, that is, when it is scrolled to its
     * top.
     */
    private void showComments() {

        EditText editTextCommentText = (EditText) findViewById(R.id.editTextCommentText);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextCommentText.getWindowToken(), 0);


        RelativeLayout relativeLayoutCommentContainer = (RelativeLayout) findViewById(R.id.relativeCommentContainer);
        ScrollView scrollViewComments = (ScrollView) relativeLayoutCommentContainer.findViewById(R.id.ScrollVewComments);

        if (relativeLayoutCommentContainer.getVisibility() == View.VISIBLE && scrollViewComments.getScrollY() == 0) {
            hideComments();
            clearCommentEditText();
        }
    }
}
