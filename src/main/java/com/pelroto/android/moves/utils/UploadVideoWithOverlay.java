/*
 * Uploads a post's video together with its overlay image to the video endpoint in the background
 * and reports the reply to a videoUploadListener. Only the first MovePage is used: its media file,
 * overlay file and ID become multipart parts. A status below 300 yields a one-element list holding
 * the response body. Any other status, or an exception, leaves the result null, and onPostExecute
 * still passes it to onVideoSuccessfulUpload, so that callback also runs when the upload fails.
 */
package com.pelroto.android.moves.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import com.pelroto.android.moves.MovePage;

import java.io.File;
import java.io.StringWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to upload the video and overlay to the server
 *
 */

public class UploadVideoWithOverlay extends AsyncTask<MovePage, Integer, List<String>> {

    private videoUploadListener listener;
    public interface videoUploadListener {
        void onVideoSuccessfulUpload(List<String> response);
    }

    public UploadVideoWithOverlay(videoUploadListener listener ) {
        this.listener = listener;
    }

    @Override
    protected List<String> doInBackground(MovePage... params) {
        List<String> ret = null;
        try {
            File videoFile = params[0].getMediaFile();
            // A missing video file is created empty, so the request still goes out, with a
            // zero-byte video part, instead of failing at this point.
            if(!videoFile.exists()) {
                videoFile.createNewFile();
            }
            String fName = videoFile.getName();
            String contentType = URLConnection.guessContentTypeFromName(fName);

            // we need to add overlay parts as well
            String fNameOverlay = params[0].getImageOverlay().getName();

            // check this if it fails
            String contentTypeOverlay = URLConnection.guessContentTypeFromName(fNameOverlay);

            // pass all vars to the request
            HttpRequest request = HttpRequest.post(MovesUtil.getVideoUploadURL());
            // The video part uses the type guessed from its file name, and the same value is
            // repeated in the content-type field below.
            request.part("video", fName, contentType, videoFile);
            request.part("overlay", fNameOverlay, contentTypeOverlay, params[0].getImageOverlay());
            request.part("post_id", params[0].getID());
            request.part("ext", "mp4");
            request.part("content-type", contentType);

            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "Uploading Video...");
            // code() sends the request and blocks until the status arrives.
            int status = request.code();

            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "UploadVideo response status: " + status);
            if (status < 300) {
                StringWriter sw = new StringWriter();
                request.receive(sw);
                ret = new ArrayList<String>();
                ret.add(sw.toString());
            } else {
                Log.e(MovesUtil.TAG_UPLOAD_MEDIA, "UploadVideoWithOverlay response status: " + status);
            }
        }
        catch (Exception e) {
            // Exceptions are logged at debug level only and leave ret null.
            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "UploadVideoWithOverlay: failed to attempt upload video: " + e);
        }

        return(ret);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        /*
        TODO make it update something visual
         */
    }

    @Override
    protected void onPostExecute(List<String> result) {
        listener.onVideoSuccessfulUpload(result);
    }
}
