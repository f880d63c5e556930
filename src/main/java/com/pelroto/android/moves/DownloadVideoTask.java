/*
 * Fetches video files over HTTP or HTTPS and writes them to local files. In the AsyncTask path,
 * doInBackground turns a resource name into a download URL through MovesUtil.getVideoDownloadURL
 * and streams it into the file set at construction. onPostExecute then reports the outcome to the
 * listener. The static fileDownload and fileUrl helpers form a separate path that checks an
 * address, follows redirects and copies the response into a given file.
 */
package com.pelroto.android.moves;

import android.os.AsyncTask;

import com.pelroto.android.moves.utils.MovesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the video named by the first parameter into the file given at construction, then hands
 * that file, or null when the download failed, to the listener on the UI thread.
 */
public class DownloadVideoTask extends AsyncTask<String, Void, File> {

    /**
     * Receives the outcome in onPostExecute, on the UI thread.
     */
    VideoDownloadListener downloadListener;
    /**
     * Destination chosen by the caller; it is returned as the result on success.
     */
    File videoFile=null;
    public interface VideoDownloadListener{
            void onVideoDownload(File destination);
        }
    public DownloadVideoTask(VideoDownloadListener listener,File destination){
        this.downloadListener=listener;
        videoFile=destination;
    }

    @Override
    protected File doInBackground(String... resourceName) {

        // Only the first resource name is used; any further parameters are ignored.
        String videoURL= MovesUtil.getVideoDownloadURL(resourceName[0]);
        try {
            saveVideoToFile(videoURL);

        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from connecting, timing out or writing turns into a null result for
            // the listener.
            return null;
        }
        return videoFile;
    }
    @Override
    protected void onPostExecute(File result) {
        // The listener gets either the destination file or null, so it must handle both.
        downloadListener.onVideoDownload(result);
    }


    private static File downloadFile(String fileUrl) {
        File f = null;
        try {
            URL u = new URL(fileUrl);
            URLConnection conn = u.openConnection();
            int contentLength = conn.getContentLength();

            DataInputStream stream = new DataInputStream(u.openStream());

            byte[] buffer = new byte[contentLength];
            stream.readFully(buffer);
            stream.close();

            DataOutputStream fos = new DataOutputStream(new FileOutputStream(f));
            fos.write(buffer);
            fos.flush();
            fos.close();
        } catch(FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    public static void fileDownload(String fAddress,File fileToWrite) {
        int slashIndex = fAddress.lastIndexOf('/');
        int periodIndex = fAddress.lastIndexOf('.');

        String fileName = fAddress.substring(slashIndex + 1);

        if (periodIndex >= 1 && slashIndex >= 0
                && slashIndex < fAddress.length() - 1) {
            fileUrl(fAddress, fileToWrite);
        }
        else {
            System.err.println("path or file name.");
        }
    }

    public static void fileUrl(String fAddress, File fileToWrite) {
        InputStream in = null;
        OutputStream out = null;


        try {
            URL url = new URL(fAddress);
            // The output file is opened, creating or truncating it, before any connection is made.
            out = new BufferedOutputStream(new FileOutputStream(fileToWrite));

            HttpURLConnection httpConn=null;
            try {

                httpConn = (HttpURLConnection) url.openConnection();

                // follow redirects until the connection ends up on https, or stays on plain http
                while (!url.toString().startsWith("https")) {
                    httpConn.getResponseCode();
                    if (httpConn.getURL().equals(url)) break;
                    url = httpConn.getURL();
                    httpConn = (HttpURLConnection) url.openConnection();
                }
                in = httpConn.getInputStream();

            } catch (Exception e) {
                e.printStackTrace();
            }


            // opens input stream from the HTTP connection
            byte data[] = new byte[MovesUtil.BUFFER_SIZE];
            int count;
            int finalCount=0;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
                finalCount=finalCount+count;
            }
            System.out.println("Downloaded Successfully.");
            System.out.println("File name:\"" + fileToWrite.getName() + "\"\nNo ofbytes :" + finalCount);
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {


            try {
                if (in != null) in.close();
                // Closing in finally releases the file handle whether or not the copy succeeded.
                out.close();
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }


    private void saveVideoToFile(String videoUrl) throws IOException {
        URL url = new URL(videoUrl);
        // Start time for the elapsed-time log line after the copy.
        long startTime = System.currentTimeMillis();


        String fileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);

        /* Open a connection to that URL. */

        URLConnection ucon = url.openConnection();


        // Both connecting and each read give up after 3 seconds, throwing an IOException that
        // doInBackground turns into a null result.
        ucon.setReadTimeout(3000);
        ucon.setConnectTimeout(3000);

        /*
         * Define InputStreams to read from the URLConnection.
         */
        InputStream is = ucon.getInputStream();
        // Reads go through a 5 KB buffer and are written in 5 KB chunks.
        BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

        FileOutputStream outStream = new FileOutputStream(videoFile);
        byte[] buff = new byte[5 * 1024];

        /*
         * Read bytes (and store them) until there is nothing more to read(-1)
         */
        int len;
        // Copies until read returns -1 at the end of the stream, writing only the bytes actually
        // read each time.
        while ((len = inStream.read(buff)) != -1) {
            outStream.write(buff, 0, len);
        }

        /* Close all connections to avoid Memory leakage */

        outStream.flush();
        outStream.close();
        inStream.close();

        // Integer division truncates, so a 2900 ms download is reported as 2 sec.
        System.out.println("download completed in " + ((System.currentTimeMillis() - startTime) / 1000)
                + " sec");


    }
}
