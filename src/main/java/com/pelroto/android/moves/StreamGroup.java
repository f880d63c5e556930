/*
 * Holds one stream's posts from the realtime database and keeps that stream's row in a list up to
 * date. One constructor reads the stream's settings from a snapshot and the other takes them as
 * arguments; both attach a child listener that turns each approved post into a MovePage. Each page
 * goes to the unseen list or the seen list, depending on whether the signed-in user has seen it.
 * The adapter hands the group a row view through setView, and refreshTextView then fills it with
 * the unseen count, the newest post's age and a circular thumbnail. A viewer steps through the
 * unseen list with next and previous, and the comment listener follows the current page.
 */
package com.pelroto.android.moves;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pelroto.android.moves.utils.FirebaseUtil;
import com.pelroto.android.moves.utils.MovesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A stream and its posts, split into unseen and seen pages, shown as one row of a stream list
 */

public class StreamGroup {
    /**
     * Row view from setView; while it is null, refreshTextView and loadThumbnail throw inside
     * their try blocks and only log.
     */
    private View view;
    /**
     * Approved pages the user has not seen, in arrival order; currentMovePage, getMovePage and
     * getCommentReference index only into this list.
     */
    private ArrayList<MovePage> movePageArrayList;
    /**
     * Pages the user has already seen; next and previous never walk it, but thumbnails and
     * preloading fall back to it when the unseen list is empty.
     */
    private ArrayList<MovePage> movePageArrayListSeen;
    /**
     * Index into the unseen list; next and previous keep it at 0 or above and below the size, but
     * pages removed by listeners can leave it past the end.
     */
    private int currentMovePage;
    String streamID;
    String displayName;
    private Context context;
    ArrayList<String> tags;
    double range;
    String imagePreviewKey;
    boolean loadedImagePreview;
    String imagePreviewType;
    boolean nsfw = false;
    boolean college = false;
    boolean local = false;
    double latitude;
    double longitude;
    /**
     * Age text and unit of the newest page, set by tryRefreshTimeSincePosted; they show "0" and
     * "Hours" until a page arrives.
     */
    String timeSinceLastPost="0";
    String timeSinceLastPostLabel="Hours";
    /**
     * Timestamp of the page whose age is shown; tryRefreshTimeSincePosted only replaces the label
     * with pages at least this new.
     */
    long mostRecentTimeStamp;
    /**
     * Goes up for each unseen page added and down for each unseen page dropped on unapproval; the
     * row shows the unseen list's size, not this counter.
     */
    long numNewPosts=0;
    String emailDomain;
    /**
     * Becomes true only once a thumbnail bitmap is on screen; refresh skips loading while it is
     * true, and the placeholder sticker leaves it false so later refreshes retry.
     */
    boolean thumbnailLoaded=false;
    ImageView imageView;
    DatabaseReference databaseReferencePages;
    ImageView imageViewPreview;
    DataSnapshot dataSnapshot;
    /**
     * The listener and the reference it was attached to are kept together, so removal always
     * targets the same comments it was added to.
     */
    ChildEventListener commentListener;
    DatabaseReference commentReference;
    /**
     * Notified after the lists change so the list view redraws; every use is guarded because it
     * may be null.
     */
    StreamGroupAdapter displayAdapter;

    /**
     * Detaches any earlier listener from the comments it was attached to before attaching the new
     * one to the current page's comments, so only one is attached at a time. A failed removal is
     * ignored. The add is outside the try, so it throws IndexOutOfBoundsException to the caller
     * when currentMovePage is not a valid index of the unseen list.
     */
    public void setCommentListener(ChildEventListener listener){
        if(commentListener != null){
            try{
                commentReference.removeEventListener(commentListener);
            } catch (Exception ex){
            }
        }
        this.commentListener = listener;
        commentReference = getCommentReference();
        commentReference.addChildEventListener(this.commentListener);
    }

    /**
     * Same as the one-argument form, but attaches to the comments of the given post, so it does
     * not depend on currentMovePage being valid.
     */
    public void setCommentListener(ChildEventListener listener, String postID){
        if(commentListener != null){
            try{
                commentReference.removeEventListener(commentListener);
            } catch (Exception ex){
            }
        }
        this.commentListener = listener;
        commentReference = getCommentReference(postID);
        commentReference.addChildEventListener(this.commentListener);
    }

    /**
     * processSnapshot must run first because it sets streamID, which the reference and the
     * listener need. Any exception, such as from a missing or wrongly typed field, is swallowed,
     * leaving a group with no listener. displayName stays null on this path.
     */
    public StreamGroup(Context context, StreamGroupAdapter adapter,DataSnapshot dataSnapshot){
        this.dataSnapshot = dataSnapshot;
        this.context = context;
        commentListener = null;
        loadedImagePreview = false;
        displayAdapter = adapter;
        movePageArrayList = new ArrayList<>();
        movePageArrayListSeen = new ArrayList<>();
        currentMovePage = 0;
        imageViewPreview = null;
        try{
            processSnapshot();
            databaseReferencePages = FirebaseDatabase.getInstance().getReference().child(streamID);
            listenToStory();
        } catch (Exception ex){

        }
    }
    /**
     * Builds a group from explicit values instead of a snapshot: tags stay null and local, college
     * and nsfw stay false. Unboxing longitude and latitude throws NullPointerException when either
     * is null.
     */
    public StreamGroup(String streamID,Context context, String name, Double longitude, Double latitude, double range, boolean admin, StreamGroupAdapter adapter) {

        databaseReferencePages = FirebaseDatabase.getInstance().getReference().child(streamID);
        this.streamID = streamID;
        this.displayName = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.range = range;
        this.context = context;
        movePageArrayList = new ArrayList<>();
        movePageArrayListSeen = new ArrayList<>();
        currentMovePage = 0;
        imageViewPreview = null;
        listenToStory();
        commentListener = null;
        loadedImagePreview = false;
        displayAdapter = adapter;
    }

    /**
     * Attaches one child listener to the stream's posts through FirebaseUtil. onChildAdded then
     * fires for each post that already exists and for each new one.
     */
    private void listenToStory(){
        FirebaseUtil.getStreamReference(streamID).addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey){
                if(snapshot.getKey() != null){
                    try{
                        // Only posts with status "approved" become pages; a missing status throws
                        // NullPointerException, which the catch below logs, and that post is
                        // skipped.
                        if(snapshot.child("status").getValue().equals("approved")){
                            // The completion listener does nothing; the post's "type" child
                            // decides how the page loads its media.
                            MovePage tempPage = new MovePage(context, new OnCompleteListener() {
                                @Override
                                public void onComplete(@NonNull Task task) {

                                }
                            },snapshot.child("type").getValue(String.class));
                            tempPage.setData(streamID,snapshot);
                            tryRefreshTimeSincePosted(tempPage);
                            tempPage.refreshTextViews();
                            // getCurrentUser() must return a signed-in user; otherwise the
                            // NullPointerException is caught and the post is dropped.
                            if(tempPage.hasUserSeen(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                                movePageArrayListSeen.add(tempPage);
                            } else {
                                movePageArrayList.add(tempPage);
                                numNewPosts++;
                            }
                            refreshTextView();
                            if (displayAdapter != null) {
                                displayAdapter.notifyDataSetChanged();//Update Story List View
                            }
                        }
                    }
                    catch (Exception ex){
                        if(MovesUtil.DEBUG_MODE) Log.d("StreamDownloading","Couldn't add post: " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                // An approved post already in a list gets fresh data, and a new approved key is
                // added as in onChildAdded. A post that is no longer approved is dropped from the
                // unseen list only, and the age label is recomputed over every remaining page.
                if(snapshot.getKey() != null) {
                    try {
                        if (snapshot.child("status").getValue().equals("approved")) {
                            for (MovePage testPage : movePageArrayList) {
                                if (testPage.getID().equals(snapshot.getKey())) {
                                    testPage.setData(streamID, snapshot);
                                    tryRefreshTimeSincePosted(testPage);
                                    // Move the page to the seen list once the user has seen it,
                                    // unless it is at or before the current page: the viewer walks
                                    // the list by index, which must keep pointing at its page.
                                    if (testPage.hasUserSeen(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                            && movePageArrayList.indexOf(testPage) > currentMovePage) {
                                        movePageArrayList.remove(testPage);
                                        movePageArrayListSeen.add(testPage);
                                    }
                                    // Returning right after the remove ends the for-each before
                                    // its next step, which would throw
                                    // ConcurrentModificationException.
                                    return;
                                }
                            }
                            for (MovePage testPage : movePageArrayListSeen) {
                                if (testPage.getID().equals(snapshot.getKey())) {
                                    testPage.setData(streamID, snapshot);
                                    tryRefreshTimeSincePosted(testPage);
                                    return;
                                }
                            }
                            // No page has this key, as when a post has just become approved; it is
                            // built as in onChildAdded, except that refreshTextViews is not
                            // called.
                            MovePage tempPage = new MovePage(context, new OnCompleteListener() {
                                @Override
                                public void onComplete(@NonNull Task task) {

                                }
                            },snapshot.child("type").getValue(String.class));
                            tempPage.setData(streamID, snapshot);
                            tryRefreshTimeSincePosted(tempPage);
                            if(tempPage.hasUserSeen(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                                movePageArrayListSeen.add(tempPage);
                            } else {
                                movePageArrayList.add(tempPage);
                                numNewPosts++;
                            }
                            refreshTextView();
                            if (displayAdapter != null) {
                                displayAdapter.notifyDataSetChanged();//Update Story List View
                            }
                        } else {
                            // An explicit iterator lets matching pages be removed mid-walk; pages
                            // in the seen list are left in place.
                            Iterator<MovePage> pageIterator = movePageArrayList.iterator();
                            while(pageIterator.hasNext()){
                                if(pageIterator.next().getID().equals(snapshot.getKey())){
                                    pageIterator.remove();
                                    numNewPosts--;
                                }
                            }
                            // Resetting to 0 lets the loops below pick the newest remaining page.
                            // For example, with pages at 100 and 200 and the 200 one unapproved,
                            // the label ends on the 100 page. With no pages left, the old label
                            // stays.
                            mostRecentTimeStamp = 0;
                            for(MovePage p: movePageArrayList) {
                                tryRefreshTimeSincePosted(p);
                            }
                            for(MovePage p: movePageArrayListSeen) {
                                tryRefreshTimeSincePosted(p);
                            }
                            refreshTextView();
                        }

                    }
                    catch (Exception ex){
                        if(MovesUtil.DEBUG_MODE) Log.d("StreamDownloading","Couldn't add post: " + ex.getMessage());
                    }
                }
            }

            // Removes the deleted post from the unseen and seen lists by its ID, then refreshes
            // the row.
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                for(int i=0;i< movePageArrayList.size();i++){
                    if(movePageArrayList.get(i).getID().equals(snapshot.getKey())){
                        movePageArrayList.remove(i);
                    }
                }
                movePageArrayListSeen.removeIf(page -> page.getID().equals(snapshot.getKey()));
                refreshTextView();
                if (displayAdapter != null) {
                    displayAdapter.notifyDataSetChanged();
                }
            }

            // Reordering is ignored: list order is arrival order.
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {

            }

            // A cancelled listen is ignored, so the group stops getting updates without any
            // signal.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Shows streamID, not displayName, as the primary text, and the unseen list's size as the new
     * count, then calls refresh to load the thumbnail if needed. Any failure, such as a null view,
     * is logged and the rest is skipped.
     */
    public void refreshTextView(){
        try {
            ((TextView) view.findViewById(R.id.textViewPrimaryInformation)).setText(streamID);
            ((TextView) view.findViewById(R.id.textViewTime)).setText(""+timeSinceLastPost);
            ((TextView) view.findViewById(R.id.textViewTimeLabel)).setText(""+ timeSinceLastPostLabel);
            ((TextView) view.findViewById(R.id.textViewNew)).setText("" +movePageArrayList.size());
            refresh();
        } catch (Exception ex ){
            Log.e("StreamGroup", "Failed to update stream group text: " + ex.getMessage());
        }
    }

    /**
     * Loads the preview at once when a key is known and no preview has loaded yet; otherwise it
     * only stores the view.
     */
    public void setImageViewPreview(ImageView imageView){
        imageViewPreview = imageView;
        if(imagePreviewKey != null && !loadedImagePreview){
            loadPreview(imagePreviewKey,imagePreviewType);
        }
    }

    /**
     * loadedImagePreview is set for every type, including video and unknown types, so none of
     * these is tried again; a null type throws NullPointerException.
     */
    private void loadPreview(String key, String type){
        if(type.equals("image")){
            FirebaseUtil.loadImageInto(context,key,streamID,true,imageViewPreview);
        }
        else if(type.equals("video")){
            //Video previews are not loaded
        }
        loadedImagePreview = true;
    }

    /**
     * tags is an unchecked cast of the stored list. lat, lon and radius are read as long and
     * widened to double. nsfw is reset only when tags exist.
     */
    private void processSnapshot(){
        tags = (ArrayList<String>) dataSnapshot.child("tags").getValue();
        streamID = dataSnapshot.getKey();
        if(tags != null){
            if(tags.contains("local")){
                latitude = dataSnapshot.child("lat").getValue(long.class);
                longitude = dataSnapshot.child("lon").getValue(long.class);
                range = dataSnapshot.child("radius").getValue(long.class);
                local = true;
            }
            if(tags.contains("college")){
                college = true;
                emailDomain = dataSnapshot.child("domain").getValue(String.class);
            }
            if(tags.contains("nsfw")){
                nsfw = true;
            } else {
                nsfw = false;
            }
        }
    }

    /**
     * Returns null once the index is at or past the end, such as when the unseen list is empty or
     * has shrunk.
     */
    public MovePage getMovePage() {
        if(currentMovePage<movePageArrayList.size()){
            return movePageArrayList.get(currentMovePage);
        }
        else return null;
    }

    /**
     * Detaches the comment listener from the comments it was attached to. Going past the last page
     * wraps to 0 and returns false, e.g. with 3 pages at index 2 the index becomes 0.
     */
    public boolean next(){
        if(commentListener != null){
            commentReference.removeEventListener(commentListener);
        }
        currentMovePage++;
        if(currentMovePage>= movePageArrayList.size()){
            currentMovePage=0;
            return false;
        }
        if(displayAdapter != null){
            displayAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * At index 0 it stays 0 and returns false. The comment listener is detached even when the move
     * fails, and the adapter is notified only on a successful move.
     */
    public boolean previous(){
        if(commentListener != null){
            commentReference.removeEventListener(commentListener);
        }
        currentMovePage--;
        if(currentMovePage<0){
            currentMovePage=0;
            return false;
        }
        if(displayAdapter != null){
            displayAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Preloads from index 0, not from currentMovePage, and uses the seen list only when the unseen
     * list is empty. For example, 2 with 5 unseen pages preloads pages 0 and 1; 0 or less preloads
     * none.
     */
    public void preloadNextPages(int numPagesToLoad){
        int i=0;
        if(movePageArrayList.size() != 0){
            for(i=0;i<numPagesToLoad&&i<movePageArrayList.size();i++)
                movePageArrayList.get(i).preLoad();
        } else if(movePageArrayListSeen.size() != 0){
            for(i=0;i<numPagesToLoad&&i<movePageArrayListSeen.size();i++)
                movePageArrayListSeen.get(i).preLoad();
        }
    }

    public String getStreamID(){
        return streamID;
    }

    public String getDisplayName(){
        return displayName;
    }

    public Boolean isPostingEnabled() {
        return true;
    }

    /**
     * Throws IndexOutOfBoundsException when currentMovePage is not a valid index of the unseen
     * list.
     */
    public DatabaseReference getCommentReference(){
        return FirebaseUtil.getCommentReference(movePageArrayList.get(currentMovePage).getID(),streamID);
    }

    public DatabaseReference getCommentReference(String postID){
        return FirebaseUtil.getCommentReference(postID,streamID);
    }

    /**
     * Keeps the label of the newest page. The >= lets a page with an equal timestamp also replace
     * the label.
     */
    private void tryRefreshTimeSincePosted(MovePage newPage){
        long newTimeStamp = newPage.getTimeStamp();
        // For example, with mostRecentTimeStamp at 500, a page at 400 leaves the label alone and a
        // page at 600 replaces it.
        if(newTimeStamp>=mostRecentTimeStamp){
            mostRecentTimeStamp = newTimeStamp;
            timeSinceLastPost = newPage.getTimeSincePosted();
            timeSinceLastPostLabel = newPage.getDisplayTimeLabel();
        }
    }

    /**
     * Called on every text refresh; the thumbnail flag limits loading to until the first success.
     */
    public void refresh(){
        if(!thumbnailLoaded) loadThumbnail();
    }

    public void setThumbnailLoaded(boolean isThumbnailLoaded) {
        thumbnailLoaded = isThumbnailLoaded;
    }

    /**
     * Uses the first unseen page, else the first seen page, else shows the placeholder sticker.
     * The view is hidden while loading and shown once a drawable is set. Image pages load through
     * Glide from a URL built from the page ID. Video pages download the file and take a frame from
     * it. Any exception is logged and the view may stay hidden.
     */
    public void loadThumbnail(){
        try{
            imageView = (ImageView) view.findViewById(R.id.imageViewPostThumbnail);
            imageView.setVisibility(View.INVISIBLE);
            MovePage tempPage;
            if(movePageArrayList.size() >0){
                tempPage = movePageArrayList.get(0);
            } else if(movePageArrayListSeen.size() >0) {
                tempPage = movePageArrayListSeen.get(0);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.cup_sticker);
                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Could not download thumbail for  "+streamID+"because the stream has no posts.");
                return;
            }
            if(tempPage.getType().equals("image")){
                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Try download  image thumbnail for stream Group: "+streamID);
                // Center-cropped, then drawn as a circle in setResource, which also marks the
                // thumbnail loaded.
                Glide.with(context).load(MovesUtil.getImageDownloadURL(tempPage.getID())).asBitmap().centerCrop().into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia","Successfully downloaded image thumbnail for stream Group: "+streamID);
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                        imageView.setVisibility(View.VISIBLE);
                        thumbnailLoaded = true;
                    }
                });
            } else if (tempPage.getType().equals("video")) {
                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Try download  video thumbnail for stream Group: "+streamID);
                MovePage videoPage = tempPage;
                tempPage.downloadVideoFile(new DownloadVideoTask.VideoDownloadListener() {
                    @Override
                    public void onVideoDownload(File videoFile) {
                        // A failed video removes its page from whichever list holds it, then
                        // refresh tries the new first page. This repeats until one thumbnail loads
                        // or both lists are empty and the placeholder shows.
                        if(videoFile == null){
                            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Video thumbnail is null.");
                            thumbnailLoaded = false;
                            if(movePageArrayList.contains(videoPage)){
                                movePageArrayList.remove(videoPage);
                                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Removing page from unseen list");
                            } else if(movePageArrayListSeen.contains(videoPage)){
                                movePageArrayListSeen.remove(videoPage);
                                if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Removing page from seen list");
                            }
                            refresh();
                            return;
                        } else {
                            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Video download successful for thumbnail for stream Group: "+streamID);
                            // The frame is taken from the page's own stored video file rather than
                            // the videoFile argument.
                            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoPage.getVideoFile().getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), bMap);
                            circularBitmapDrawable.setCircular(true);
                            imageView.setImageDrawable(circularBitmapDrawable);
                            imageView.setVisibility(View.VISIBLE);
                            thumbnailLoaded = true;
                        }
                    }
                });
                if(videoPage.getState() != MovePage.STATE_DOWNLOADING) videoPage.preLoad();
            }
        } catch (Exception ex){
            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Failed to download thumbnail for stream "+streamID+" with Exception: " + ex.getMessage());
        }
    }

    /**
     * Returns the live unseen list, so a caller's changes change this group.
     */
    public ArrayList<MovePage> getPages(){
        return movePageArrayList;
    }

    /**
     * A click opens this stream through MainActivity; if the context is some other class, the
     * ClassCastException is caught and logged.
     */
    public void setView(View view){
        this.view = view;
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((MainActivity)context).viewStreamByID(streamID);
                } catch (Exception ex ){
                    Log.e("StreamGroup", "Could not view stream: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Inflates the row layout into a fresh RelativeLayout; the caller must pass the result to
     * setView before text or thumbnails can show.
     */
    public static View createDisplayView(Context context){
        RelativeLayout PagePreview;
        PagePreview = new RelativeLayout(context);
        LayoutInflater.from(context).inflate(R.layout.preview_single_college,PagePreview);
        PagePreview.invalidate();
        return PagePreview;
    }

    public View getView(){
        return view;
    }

    public ArrayList<MovePage> getPagesSeen() {
        return movePageArrayListSeen;
    }

    /**
     * Checks the unseen list first and removes from at most one list; it neither notifies the
     * adapter nor adjusts currentMovePage.
     */
    public void removePage(MovePage page) {
        if(movePageArrayList.contains(page)){
            movePageArrayList.remove(page);
            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Removing page from unseen list");
        } else if(movePageArrayListSeen.contains(page)){
            movePageArrayListSeen.remove(page);
            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Removing page from seen list");
        }
    }
}
