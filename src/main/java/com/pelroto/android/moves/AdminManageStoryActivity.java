/*
 * Lists every post of the stream named by the college_id extra as a row in a vertical layout,
 * adding a row each time the database listener reports a child. MovesUtil builds each row with a
 * reference to the owner's submission entry, then the row gets its thumbnail and an approve button
 * set from the post's status. Tapping the button writes "approved" to the post, and once the write
 * succeeds the button is disabled.
 */
package com.pelroto.android.moves;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.pelroto.android.moves.utils.FirebaseUtil;
import com.pelroto.android.moves.utils.MovesUtil;

/**
 * Lets an admin review one stream's posts: each row shows the post's age and thumbnail, Approve
 * makes a pending post visible to everyone, and Delete removes it with its files and the owner's
 * submission entry.
 */
public class AdminManageStoryActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the college_id extra and read by the row listeners when they build
     * references.
     */
    String streamID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_admin_manage_story);

        streamID = getIntent().getStringExtra("college_id");
        ((TextView) findViewById(R.id.textViewStreamName)).setText("Review " + streamID);
        final LinearLayout storyList = (LinearLayout) findViewById(R.id.linearLayoutStoryList);

        // onChildAdded fires once for each existing post and again for every post added later
        // while the activity lives; changes and removals are ignored, so a row stays as first
        // drawn.
        FirebaseUtil.getStreamReference(streamID).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final String postID = dataSnapshot.getKey();
                // String.valueOf turns a missing uid into the text "null", so the submissions
                // lookup never receives a null key.
                String ownerID = dataSnapshot.child("uid").getValue(String.class);
                RelativeLayout row = MovesUtil.getSubmissionPreview(AdminManageStoryActivity.this, streamID, postID,
                        FirebaseUtil.getSubmissionsRef(String.valueOf(ownerID)).child(postID));
                FirebaseUtil.loadImageInto(AdminManageStoryActivity.this, postID, streamID, true,
                        (ImageView) row.findViewById(R.id.imageViewPostThumbnail));

                final Button approveButton = (Button) row.findViewById(R.id.buttonApprove);
                // Any status other than "approved", including a missing one, leaves the button
                // enabled and labelled Approve.
                showApproval(approveButton, "approved".equals(dataSnapshot.child("status").getValue(String.class)));
                approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button changes only in the success listener, so a failed write
                        // leaves it enabled for another try.
                        FirebaseUtil.getPostRef(streamID, postID).child("status").setValue("approved")
                                .addOnSuccessListener(result -> showApproval(approveButton, true));
                    }
                });
                storyList.addView(row);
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
     * Used both for the initial state and after a click: it makes the button visible and enables
     * it only while the post is not yet approved.
     */
    private void showApproval(Button approveButton, boolean approved) {
        approveButton.setVisibility(View.VISIBLE);
        approveButton.setEnabled(!approved);
        approveButton.setText(approved ? "Approved" : "Approve");
    }

    public void clickBack(View view) {
        finish();
    }
}
