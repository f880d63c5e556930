/*
 * Downloads the first given URL to a file in the background, reporting progress and the result to
 * a listener on the main thread. doInBackground streams the body into a sibling .part file. On
 * success it renames that file over the target and returns it; otherwise it deletes both files and
 * returns null. onProgressUpdate scales each fraction to a percentage, and onPostExecute hands the
 * file or null to onDownload.
 */
package com.pelroto.android.moves.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

public class DownloadTask extends AsyncTask<String, Float, File> {

    public interface DownloadListener{

        public void onDownload(File file);
        public void postDownloadProgress(float progress);

    }

    DownloadListener downloadListener;
    File file;

    public DownloadTask(DownloadListener downloadListener, File file){
        this.downloadListener = downloadListener;
        this.file = file;
    }

    @Override
    protected File doInBackground(String... urls){
        // The body arrives in a .part file next to the given one and replaces it only once complete.
        File part = new File(file.getPath() + ".part");
        try {
            HttpRequest request = HttpRequest.get(urls[0]).progress(new HttpRequest.UploadProgress() {
                @Override
                public void onUpload(long uploaded, long total) {
                    // Bytes so far over the total, so 512 of 2048 bytes gives 0.25.
                    publishProgress(((float) uploaded) / ((float) total));
                }
            });
            if(request.ok()) {
                request.receive(part);
                // If the rename fails, control falls through to the cleanup below and the download
                // counts as failed, like a non-OK response.
                if(part.renameTo(file)) return file;
            }
        } catch (HttpRequest.HttpRequestException exception) {
            if(MovesUtil.DEBUG_MODE) Log.d("DownloadMedia", "Download failed: " + exception.getMessage());
        }
        // A refused or failed request leaves no file behind and hands null to the listener.
        file.delete();
        part.delete();
        return null;
    }

    @Override
    protected void onProgressUpdate(Float... progress){
        if(MovesUtil.DEBUG_MODE) {
            Log.d("DownloadMedia", "Download percent: " + progress[0] * 100);
        }
        // Scaled to percent here, so a published 0.25 reaches the listener as 25.
        downloadListener.postDownloadProgress(progress[0]*100);
    }

    @Override
    protected void onPostExecute(File file){
        if(file != null) {
            if(MovesUtil.DEBUG_MODE){ Log.d("DownloadMedia", "Downloaded file to: " + file.getAbsolutePath());}
            downloadListener.onDownload(file);
        } else{
            if(MovesUtil.DEBUG_MODE) { Log.d("DownloadMedia", "Download failed"); }
            downloadListener.onDownload(null);
        }
    }

}
