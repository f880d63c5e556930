/*
 * Builds media-server URLs, posts files as multipart form data, downloads files over HTTP and
 * registers images with the Android media store. It also validates user input, inflates small
 * preview views and converts between dp and pixels. Every method is static and stands alone, and
 * the only shared state is the set of constants; the endpoint base is read once from a system
 * property, so all URL builders and the upload tasks target the same server. Uploads go through
 * multipartRequest, whose reply is read by convertStreamToString. Downloads go from fileDownload,
 * which checks the shape of the address, to fileUrl, which follows plain-http redirects and
 * streams the body to disk.
 */
package com.pelroto.android.moves.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroto.android.moves.R;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Common application utility methods
 */

public class MovesUtil {
    // Logging
    public static final String TAG_AUTH = "FirebaseAuthentication";
    public static final String TAG_ADMIN = "AdminAbilities";
    public static final String TAG_UPLOAD_MEDIA = "UploadMedia";
    public static final String TAG_DOWNLOAD_MEDIA = "DownloadMedia";

    public static boolean DEBUG_MODE = false;

    // Buffers
    public static final int BUFFER_SIZE = 255; // max buffer size for downloads.
    public static final int STREAM_BUFFERS = 5;
    public static final int NUM_IMAGE_BUFFERS = 5;
    public static final int NUM_VIDEO_BUFFERS = 3;

    // Server const values
    // The moves.server.url setting points the app at another media server.
    public static final String ENDPOINT_URL = System.getProperty("moves.server.url", "https://moves-gae.appspot.com");
    public static final String ENDPOINT_URL_DEV = "https://develop-dot-moves-gae.appspot.com";

    // limits and constraints
    public static final int MAX_COMMENT_LENGTH = 300;
    /**
     * Number of decimal digits that getRandomCode produces; the code is built as a String, so
     * leading zeros are kept.
     */
    public static final int CODE_LENGTH = 6;

    /*
     * File and URL management stuff
     */

    /*
     * TODO implement caching and resuming downloads.
     */
    private static File cacheLoc;


    /**
     * Generates the URL to form a new Request to download a specific image file.
     *
     * @param postID - ID of the post for which you want the URL.
     * @return A formatted URL, ready for a server or file downloader to request.
     */
    public static String getImageDownloadURL(String postID) {
        // The base comes from ENDPOINT_URL, which is fixed when the class loads; postID is
        // appended as given with no URL encoding, so it must already be safe to place in a query
        // string.
        String url = ENDPOINT_URL + "/download/image?post_id=" + postID;
        return url;
    }

    public static String getVideoDownloadURL(String postID) {
        // Same shape as the image URL but on the video download path; postID must likewise already
        // be query-safe.
        String url = ENDPOINT_URL + "/download/video?post_id=" + postID;
        return url;
    }

    /**
     * Endpoint used by UploadImageWithOverlay, which posts an image part and an overlay part in
     * the same request.
     */
    public static String getImageWithOverlayUploadURL() {
        String url = ENDPOINT_URL + "/upload/image/overlay";
        return url;
    } public static String getImageUploadURL() {
        // Endpoint used by UploadImage for a single image without an overlay.
        String url = ENDPOINT_URL + "/upload/image";
        return url;
    }
    /**
     * Posts one file and a set of text fields as multipart/form-data to urlTo and returns the
     * response body with its line breaks removed. The file part is named filefield and labelled
     * with fileMimeType, and each map entry then becomes its own text/plain part, in the map's
     * iteration order. Any failure, including an HTTP status of 300 or more, is caught and its
     * stack trace printed; the method then returns the initial empty result instead of throwing,
     * so callers see the same value for a failure and for an empty reply.
     */
    public static String multipartRequest(String urlTo, Map<String, String> parmas, String filepath, String filefield, String fileMimeType) throws IOException {
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;

        String twoHyphens = "--";
        // The boundary must not occur inside any part; a millisecond timestamp between asterisks
        // makes a clash with the file bytes unlikely.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        String lineEnd = "\r\n";

        String result = "";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Chunk ceiling of 1 MiB (1 * 1024 * 1024 = 1048576 bytes), so a large file is never held
        // in memory in a single array.
        int maxBufferSize = 1 * 1024 * 1024;

        // Only the last path segment is sent as the filename, so /sdcard/DCIM/a.jpg is sent as
        // a.jpg.
        String[] q = filepath.split("/");
        int idx = q.length - 1;

        try {

            File file = new File(filepath);
            FileInputStream fileInputStream = new FileInputStream(file);

            URL url = new URL(urlTo);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // The boundary in this header must match the one written before each part below, or
            // the server cannot split the body into parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + filefield + "\"; filename=\"" + q[idx] + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: "+fileMimeType+"" + lineEnd);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

            outputStream.writeBytes(lineEnd);

            // Each chunk is sized by available() and capped at maxBufferSize; once nothing is
            // left, the chunk size becomes 0, read returns 0 and the loop ends.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {

                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();

                bufferSize = Math.min(bytesAvailable, maxBufferSize);

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            // CRLF closes the file content before the next boundary line.
            outputStream.writeBytes(lineEnd);

            // Upload POST Data
            Iterator<String> keys = parmas.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = parmas.get(key);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(value);
                outputStream.writeBytes(lineEnd);
            }

            // The final boundary carries a trailing -- to mark the end of the whole body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // getResponseCode sends the request and waits for the status, so every part has to be
            // written before this line runs.
            if (connection.getResponseCode() >= 300) {
                throw new Exception("Failed to upload code:" + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            inputStream = connection.getInputStream();
            result = convertStreamToString(inputStream);

            fileInputStream.close();
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // Exception Image Uploading problems
            try {
                throw new Exception(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Holds the response text on success, or the initial value if any step above threw.
        return result;
    }

    /**
     * Reads the stream line by line and joins the lines with no separators, so a reply of "a\nb"
     * becomes "ab". It closes the stream in every case and returns whatever was read before any
     * IOException.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Video uploads always go to the overlay endpoint; UploadVideoWithOverlay posts to this URL.
     */
    public static String getVideoUploadURL() {

        String url = ENDPOINT_URL + "/upload/video/overlay";
        return url;
    }

    /**
     * Inserts a MediaStore image row for mediaFile and then has the media scanner index its path as
     * image/jpeg. The row's own file path is left to the media store, which refuses it from apps
     * since Android 10. description, dateTaken, jpeglength and loc are not stored. mediaFile must
     * have a parent directory.
     */
    public static Uri saveMediaEntry(Context c, File mediaFile,
                                  String title, String description,
                                  long dateTaken, int jpeglength, Location loc) throws IOException {

        // Only the title, bucket and size columns are filled. The bucket ID is the hash of the
        // lowercased parent path, so files in the same folder share one bucket.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        String photoPath = mediaFile.getAbsolutePath();
        File f1 = mediaFile.getParentFile();
        String dirname = f1.toString().toLowerCase();
        String phname = f1.getName().toLowerCase();
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, dirname.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, phname);
        values.put(MediaStore.MediaColumns.SIZE, mediaFile.length());

        ContentResolver cr = c.getContentResolver();
        // insert returns the new row's Uri, or null if the provider rejects the row; that value is
        // passed straight back to the caller.
        Uri u = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String[] paths=new String[1];
        String[] mimeTypes=new String[1];
        paths[0]=photoPath;
        mimeTypes[0]="image/jpeg";

        // With a null callback the scan runs asynchronously and nothing reports when it completes,
        // so the file may not yet be indexed when this method returns.
        MediaScannerConnection.scanFile(c, paths, mimeTypes, null);

        return u;
    }

    /**
     * Generate a random code for adding new users.
     *
     * @return a String of randomly picked numbers (0-9) of length specified in CODE_LENGTH constant.
     */
    public static String getRandomCode() {
        // Each nextInt(10) call yields a digit from 0 to 9, so with CODE_LENGTH 6 a result looks
        // like "047193" and is one of 10^6 possible codes.
        Random rand = new SecureRandom();
        String code = "";
        for (int i = 0; i < CODE_LENGTH; i++) {
            code += rand.nextInt(10);
        }
        return code;
    }

    /**
     * checks user input against a valid Email address.
     */
    public final static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty treats null and zero length alike, so the pattern is never applied to
        // null.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // matches() requires the whole sequence to fit the Android email pattern, not just
            // part of it.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * tests the email (well, its syntax)
     *
     * @param target - a CharSequence
     * @return "OK" if test passed, otherwise a String stating the test failed and why.
     * TODO Test for existence of top-level domain.
     */
    public final static String ValidateEduEmail(CharSequence target) {

        String message = "OK"; // assume everything is ok.
        boolean valid = isValidEmail(target);

        if (!valid) {
            message = "Not in valid Email form.";
        } else { // next test, email ends with ".edu"
            // Any address that passes the pattern is long enough for this four-character tail. The
            // comparison is case-sensitive, so an address ending in .EDU is rejected.
            boolean educated = target.subSequence(target.length() - 4, target.length()).equals(".edu");
            if (!educated) {
                message = "Not a .edu email."; // needs to be educational email domain.
            }
        }

        return (message);
    }

    /**
     * tests the email (well, its syntax)
     *
     * @param target - a CharSequence
     * @return "OK" if test passed, otherwise a String stating the test failed and why.
     * TODO Test for existence of top-level domain.
     */
    public final static String ValidateAnyEmail(CharSequence target) {

        String message = "OK"; // assume everything is ok.
        // Unlike ValidateEduEmail, any domain is accepted once the syntax check passes.
        boolean valid = isValidEmail(target);

        if (!valid) {
            message = "Not in valid Email form.";
        }

        return (message);
    }

    /**
     * Returns "OK" for a non-empty password of at least six characters. Null or empty input gives
     * the missing-password message, and "abc12" (five characters) gives the length message.
     */
    public final static String ValidatePassword(CharSequence target) {

        String message = "OK"; // assume everything is ok.
        boolean valid = !TextUtils.isEmpty(target);
        if (!valid) {
            message = "No password specified.";
        } else if (target.length() < 6) {
            message = "Password must be atleast 6 characters.";
        }

        return (message);
    }

    public final static String ValidateComment(CharSequence target) {

        String message = "OK"; // assume everything is ok.
        // Only null and a sequence equal to "" are refused, so a comment made only of spaces
        // passes.
        boolean valid = !(target == null || target.equals(""));

        if (!valid) {
            message = "Can't submit empty comment";
        }
        return (message);
    }

    /*
     * Returns custom layout for preview of a single college.
     * TODO refactor to give modularity and remove dependency on member layout ids.
     *
     * @param collegeName A college name, in lieu of title
     * @param displayName A display name, in lieu of subtitle
     * @return the inflated relative layout
     */
    public static RelativeLayout getPreviewSingleCollege(Context c, String collegeName, String displayName) {

        // The new RelativeLayout becomes the parent of the inflated views, so the ids below are
        // looked up inside it.
        RelativeLayout collegePreview = new RelativeLayout(c);

        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.preview_single_college, collegePreview);

        // get instance of image view
        final ImageView iv = (ImageView) collegePreview.findViewById(R.id.imageViewPostThumbnail);

        TextView tvTitle = (TextView) collegePreview.findViewById(R.id.textViewPrimaryInformation);
        tvTitle.setText(collegeName);

        TextView tvSubTitle = (TextView) collegePreview.findViewById(R.id.textViewSecondaryInformation);
        tvSubTitle.setText(displayName);

        collegePreview.invalidate();

        return (collegePreview);
    }

    /**
     * Inflates the single-comment layout into a fresh RelativeLayout and fills in only the comment
     * text.
     */
    public static RelativeLayout getRelativeLayoutComment(Context c, String text) {

        RelativeLayout singleComment = new RelativeLayout(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.single_comment, singleComment);

        TextView tv = (TextView) singleComment.findViewById(R.id.textViewCommentText);
        //TODO set other fields
        tv.setText(text);

        singleComment.invalidate();
        return (singleComment);
    }

    /**
     * Follows the same pattern for a stream header: a fresh RelativeLayout holds the inflated
     * layout, and only the title is filled in.
     */
    public static RelativeLayout getLayoutStreamSectionHeader(Context c, String sectionTitle) {

        RelativeLayout header = new RelativeLayout(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.stream_section_header, header);

        TextView tv = (TextView) header.findViewById(R.id.textViewStreamName);
        //TODO set other fields
        tv.setText(sectionTitle);

        header.invalidate();
        return (header);
    }

    /**
     * Builds a moderation card for one submission. The card shows the group ID, shows the post's
     * age once the post's time_stamp child arrives, and wires a Delete button that removes the
     * post, the submission node subref, and both stored media files. The storage paths come from
     * FirebaseUtil for the same group and move IDs.
     */
    public static RelativeLayout getSubmissionPreview(Context c, String moveGroupID, String moveID, final DatabaseReference subref) {
        final RelativeLayout collegePreview = new RelativeLayout(c);


        /* photo references */
        final String path = FirebaseUtil.getPathToImage(moveGroupID, moveID);
        final StorageReference photo_ref = FirebaseStorage.getInstance().getReference().child(path);

        /* video references */
        final String pathVideo = FirebaseUtil.getPathToVideo(moveGroupID, moveID);
        final StorageReference video_ref = FirebaseStorage.getInstance().getReference().child(pathVideo);

        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.single_story, collegePreview);

        TextView tvTitle = (TextView) collegePreview.findViewById(R.id.textViewCollegeName);
        tvTitle.setText(moveGroupID);


        final DatabaseReference postRef = FirebaseUtil.getPostRef(moveGroupID, moveID);

        // The listener stays attached to postRef. It fires once for each existing child and again
        // for each child added later, but only the time_stamp key updates the view.
        postRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals("time_stamp")){
                    // Both values are Unix seconds, so the stored time_stamp must be in seconds
                    // and must fit in an int for the parse to succeed.
                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                    int postTime = Integer.parseInt(dataSnapshot.getValue().toString());

                    int deltaTime = (currentTime - postTime);
                    // A delta of 7385 seconds gives 2 hours, shown as "Posted 2 hours ago". A
                    // delta under 3600 gives "0 hour", because the plural s is added only when
                    // hours is above one.
                    int hours = deltaTime / (60*60);
                    int minutes = (deltaTime % (60*60)) / 60;
                    int seconds = (deltaTime % (60*60)) % 60;
                    String hoursLabel = hours + " hour";
                    if (hours > 1){
                        hoursLabel+="s";
                    }
                    String timeSincePosted = "Posted " + hoursLabel + " ago";
                    TextView tvTitle = (TextView) collegePreview.findViewById(R.id.textViewSecondaryInformation);
                    tvTitle.setText(timeSincePosted);
                }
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

        Button moderateButton =  (Button) collegePreview.findViewById(R.id.buttonModerate);
        moderateButton.setText("Delete");
        moderateButton.setVisibility(View.VISIBLE);


        moderateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four removals are started without waiting for their results, and the card is
                // hidden at once.
                postRef.removeValue();
                subref.removeValue();
                photo_ref.delete();
                video_ref.delete();
                collegePreview.setBackgroundColor(Color.RED);
                collegePreview.setVisibility(View.GONE);

            }
        });
        collegePreview.invalidate();

        return (collegePreview);
    }

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds the result: at
     * density 2.0, 10.3 dp gives 21.1, so 21 px.
     */
    public static int dpToPixels(Context context, float value) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (displayMetrics.density * value + 0.5);
    }

    /**
     * Inverse of dpToPixels with the same rounding: 33 px at density 2.0 gives 16.5 + 0.5 = 17 dp.
     */
    public static int pixelsToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (px / displayMetrics.density + 0.5);
    }

    /**
     * Sums each child's value as an Integer, so votes of 1, 1 and -1 give 1. Any exception, such
     * as a child holding no number, stops the loop, and the sum collected so far is returned.
     */
    public static int getScoreFromVoteNode(DataSnapshot votes) {
        int score = 0;
        try {
            for (DataSnapshot currentVote : votes.getChildren()) {
                score += currentVote.getValue(Integer.class);
            }
        } catch (Exception e) {
        }
        return (score);
    }

        /*
         * Interfaces and internal classes
         */

    /**
     * Barebone class, to have a generalized object.
     */
    public abstract class UserData {

    }

    /**
     * To describe contents of data intents with name:value pairs of basic data type.
     */
    public class UserDataBasic extends UserData { // this is basic type, strings and such
        /**
         * Name and value are stored as given and exposed only through the getters. UserDataBasic
         * is a non-static inner class, so constructing one needs an enclosing MovesUtil instance.
         */
        String dataName;
        String dataValue;

        public UserDataBasic(String dataName, String dataValue) {
            this.dataName = dataName;
            this.dataValue = dataValue;
        }

        public String getDataName() {
            return (this.dataName);
        }

        public String getDataValue() {
            return (this.dataValue);
        }
    }


    /**
     * Returns the external storage root on each call; no subdirectory is created.
     */
    public static File getCacheLoc() {
        File cacheLocation = Environment.getExternalStorageDirectory();
        return (cacheLocation);
    }

    /**
     * Downloads fAddress into destinationDir + localFileName, joined with no separator, so
     * destinationDir must end with one. The output file is opened before connecting, so it exists
     * even if the download then fails. Errors are printed rather than thrown.
     */
    public static void fileUrl(String fAddress, String localFileName, String destinationDir) {
        OutputStream outStream = null;
        InputStream is = null;

		/*
         * TODO - manage location, filenames, default locations for multiple platforms.
		 */

        URL url;
        byte[] buf;
        int ByteRead, ByteWritten = 0;

        try {
            url = new URL(fAddress);

            outStream = new BufferedOutputStream(new FileOutputStream(destinationDir + localFileName));

            try {
                HttpURLConnection mHttpCon = (HttpURLConnection) url.openConnection();

                // The loop exits once the URL starts with "https", or once a plain http address
                // is not redirected further. An https address skips it entirely.
                while (!url.toString().startsWith("https")) {
                    int response = mHttpCon.getResponseCode(); // connects, so that getURL() reflects any redirect
                    if (mHttpCon.getURL().equals(url)) break;
                    url = mHttpCon.getURL();
                    mHttpCon = (HttpURLConnection) url.openConnection();
                }

                is = mHttpCon.getInputStream();
            } catch (Exception e) {
                // If opening the connection fails, is stays null, and the read loop below then
                // throws, which the outer catch prints.
                e.printStackTrace();
            }

            // Copies in BUFFER_SIZE (255-byte) chunks, writing only the bytes each read returned
            // and counting them for the log line.
            buf = new byte[BUFFER_SIZE];
            while ((ByteRead = is.read(buf)) != -1) {
                outStream.write(buf, 0, ByteRead);
                ByteWritten += ByteRead;
            }
            System.out.println("Downloaded Successfully.");
            System.out.println("File name:\"" + localFileName +
                    "\"\nNo ofbytes :" + ByteWritten);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    public static void fileDownload(String fAddress, String destinationDir) {
        int slashIndex = fAddress.lastIndexOf('/');
        int periodIndex = fAddress.lastIndexOf('.');

        String fileName = fAddress.substring(slashIndex + 1);

        if (periodIndex >= 1 && slashIndex >= 0
                && slashIndex < fAddress.length() - 1) {
            fileUrl(fAddress, fileName, destinationDir);
        } else {
            System.err.println("path or file name.");
        }
    }
}
