/*
 * Sends a multipart request off the main thread and hands the server's reply to a callback on the
 * main thread. The constructor stores the URL, charset, form fields and file entries.
 * doInBackground writes each form field into a MultipartUtility, calls finish() to read the reply
 * lines, and returns the last line. onPostExecute passes that string to the delegate.
 */
package com.pelroto.android.moves.multitouch;

import android.os.AsyncTask;
import android.util.Log;

import com.pelroto.android.moves.utils.MultipartUtility;

import java.util.ArrayList;
import java.util.List;

public class UploadMediaAsync extends AsyncTask<Void, Void, String> {

    public interface AsyncResponse {
        void processFinish(String output);
    }

    private String TAG = "UploadMedia";
    public AsyncResponse delegate = null;
    private String requestURL;
    private String charset;
    private ArrayList<FileData> arrayFileData;
    private ArrayList<FormData> arrayFormData;

    public UploadMediaAsync(String requestURL, String charSet, ArrayList<FormData> arrayFormData, ArrayList<FileData> arrayFileData,
                            AsyncResponse asyncResponse ){
        this.delegate = asyncResponse;
        this.requestURL = requestURL;
        this.charset = charSet;
        this.arrayFileData = arrayFileData;
        this.arrayFormData = arrayFormData;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Stays "-1" when the request throws or the reply has no lines, so the delegate gets "-1"
        // rather than a server line in those cases.
        String response = "-1";

        try {
            MultipartUtility multipart = new MultipartUtility(requestURL, charset);

            for(int i = 0; i < arrayFormData.size(); ++i){
                multipart.addFormField(arrayFormData.get(i).getParamName(), arrayFormData.get(i).getParamValue());
            }

            for(int i = 0; i < arrayFileData.size(); ++i){
            }

            List<String> finishedResponse = multipart.finish();

            Log.d(TAG, "SERVER REPLIED:");

            // Each reply line is logged and overwrites response, so only the final line reaches
            // the delegate; a reply of "ok" then "done" yields "done".
            for (String line : finishedResponse) {
                Log.d(TAG,"Upload Files Response:::" + line);
                response = line;
            }

        } catch (Exception e) {
            Log.d(TAG,"Error attempting to upload media: " + e.getMessage());
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the main thread with doInBackground's return value; the delegate comes from the
        // constructor, so passing null there makes this call throw.
        delegate.processFinish(result);
    }

    public class FormData {
        String name;
        String value;

        public String getParamName() {
            return name;
        }

        public String getParamValue() {
            return value;
        }
    }

    public class FileData {
        String name;
        String filename;

        public String getParamName() {
            return name;
        }

        public String getFileName() {
            return filename;
        }
    }

}
