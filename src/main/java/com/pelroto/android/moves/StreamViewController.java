/*
 * Callbacks a hosting screen supplies for picking streams, submitting a post to them, opening
 * streams, posts and comments, and editing text entities.
 */
package com.pelroto.android.moves;

import java.util.ArrayList;

/**
 * Interface for classes that interact with the Edit Post View
 */

public interface StreamViewController{
    void submitPost(ArrayList<StreamGroup> streamGroups);
    ArrayList<StreamGroup> getPostableStreams();
    void cancelStreamView();
    void viewPostByID(String PostID, String StreamID);
    void deleteEntity();
    void changeTextEntityColor();
    void increaseTextEntitySize();
    void decreaseTextEntitySize();
    void changeTextEntityFont();
    void showComments();
    /**
     * May throw; StreamGroup's row click catches and logs any exception.
     */
    void viewStreamByID(String streamID) throws Exception;
    void startTextEntityEditing();
}
