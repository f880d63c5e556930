package com.pelroto.android.moves.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import com.pelroto.android.moves.MovePage;

import java.io.StringWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to upload an image and its overlay to the moves server.
 *
 */
public class UploadImageWithOverlay extends AsyncTask<MovePage, Integer, List<String>> {

    private OnImageUpload listener;
    private Context context;
    public interface OnImageUpload {
        void onTaskCompleted(List<String> response);
    }

    public UploadImageWithOverlay(Context c, OnImageUpload listener ) {
        this.listener = listener;
        this.context = c;
    }

    @Override
    protected List<String> doInBackground(MovePage... params) {
        List<String> ret = null;
        try {
            // Only params[0] is used, and its getImageOverlay() must be non-null.
            String fName = params[0].getMediaFile().getName();

            // check this if it fails
            String contentType = URLConnection.guessContentTypeFromName(fName);

            // we need to add overlay parts as well
            String fNameOverlay = params[0].getImageOverlay().getName();
            // check this if it fails
            String contentTypeOverlay = URLConnection.guessContentTypeFromName(fNameOverlay);

            // create a request, update it with data and finally send it to the server
            HttpRequest request = HttpRequest.post(MovesUtil.getImageWithOverlayUploadURL());
            // Both files are labelled with types guessed from their names. "ext" stays "jpeg"
            // whatever the real extension is.
            request.part("image", fName, contentType, params[0].getMediaFile());
            request.part("overlay", fNameOverlay, contentTypeOverlay, params[0].getImageOverlay());
            request.part("post_id", params[0].getID());
            request.part("ext", "jpeg");
            request.part("content-type", contentType);

            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "Uploading Image...");

            // code() sends the request and blocks. Below 300 counts as success, and the whole body
            // becomes the single list element.
            int status = request.code();

            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "UploadImage response status: " + status);
            if (status < 300) {
                StringWriter sw = new StringWriter();
                request.receive(sw);
                ret = new ArrayList<String>();
                ret.add(sw.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // null on a failed status or any exception, including a missing overlay.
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
        // Runs on the UI thread, so listener must be non-null and able to handle null.
        listener.onTaskCompleted(result);
    }
}
