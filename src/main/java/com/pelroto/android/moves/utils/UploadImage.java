/*
 * Uploads one post's image to the server's image endpoint in the background and hands the response
 * body to a listener on the UI thread. doInBackground reads only the first MovePage argument and
 * builds a multipart request from its media file and ID. It returns a one-element list holding the
 * reply, or null on a status of 300 or more or on any exception. onPostExecute then passes that
 * result on unchanged, so the listener must accept null.
 */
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
 * Task to upload an image to the moves server.
 *
 */
public class UploadImage extends AsyncTask<MovePage, Integer, List<String>> {

    private OnImageUpload listener;
    private Context context;
    public interface OnImageUpload {
        void onTaskCompleted(List<String> response);
    }

    public UploadImage(Context c, OnImageUpload listener ) {
        this.listener = listener;
        this.context = c;
    }

    @Override
    protected List<String> doInBackground(MovePage... params) {
        List<String> ret = null;
        try {
            String fName = params[0].getMediaFile().getName();

            String contentType = URLConnection.guessContentTypeFromName(params[0].getMediaFile().getName());

            // create a request, update it with data and finally send it to the server
            HttpRequest request = HttpRequest.post(MovesUtil.getImageUploadURL());
            // The image part is always labelled image/jpeg, whatever the file name. The guessed
            // type is sent separately as the content-type field and is null when the extension is
            // not recognised.
            request.part("image", fName, "image/jpeg", params[0].getMediaFile());
            request.part("post_id", params[0].getID());
            request.part("ext", "jpeg");
            request.part("content-type", contentType);

            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "Uploading...");
            // code() sends the request and blocks until the status arrives.
            int status = request.code();

            // check the response status, then proceed to the next step
            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "Upload response status: " + status);
            if (status < 300) {
                StringWriter sw = new StringWriter();
                request.receive(sw);
                ret = new ArrayList<String>();
                ret.add(sw.toString());
            }
            Log.d(MovesUtil.TAG_UPLOAD_MEDIA, "Upload response status: " + status);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return (ret);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        /*
        TODO make it update something visual
         */
    }

    @Override
    protected void onPostExecute(List<String> result) {
        listener.onTaskCompleted(result);
    }
}
