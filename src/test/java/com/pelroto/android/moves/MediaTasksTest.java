package com.pelroto.android.moves;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.pelroto.android.moves.utils.DownloadTask;
import com.pelroto.android.moves.utils.MovesUtil;
import com.pelroto.android.moves.utils.UploadImage;
import com.pelroto.android.moves.utils.UploadImageWithOverlay;
import com.pelroto.android.moves.utils.UploadVideoWithOverlay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MediaTasksTest extends AppTest {

    /**
     * Completion listener that ignores its result; the tests watch each task through its own
     * callback instead.
     */
    private static final OnCompleteListener NO_OP = task -> { };

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new page whose media file holds the given bytes. */
    private static MovePage page(String type, byte[] media, File overlay) throws Exception {
        MovePage page = new MovePage(context(), NO_OP, type);
        Files.write(page.getMediaFile().toPath(), media);
        page.upload("u1", 5, false, "pending", 1, type, overlay);
        return page;
    }

    /**
     * A real PNG file on disk, so overlay uploads have something to read and send.
     */
    private static File overlay() throws Exception {
        File overlay = File.createTempFile("overlay", ".png");
        Files.write(overlay.toPath(), png());
        return overlay;
    }

    @Test
    public void uploadTasksSendTheirPartsAndHandOnTheReply() throws Exception {
        MovePage image = page("image", png(), null);
        List<List<String>> replies = new ArrayList<>();
        new UploadImage(context(), replies::add).execute(image);
        // One entry means this upload has replied; its reply is at index 0.
        waitFor("the image upload", () -> replies.size() == 1);
        assertTrue(replies.get(0).get(0).contains("Upload of " + image.getID() + " complete"));
        assertArrayEquals(png(), StandInServer.media.get("image/" + image.getID()));

        // The `image` page was built with a null overlay, so this upload replies null instead of a
        // list.
        new UploadImageWithOverlay(context(), replies::add).execute(image);
        waitFor("the failed upload", () -> replies.size() == 2);
        assertNull(replies.get(1));

        MovePage withOverlay = page("image", png(), overlay());
        new UploadImageWithOverlay(context(), replies::add).execute(withOverlay);
        waitFor("the upload with overlay", () -> replies.size() == 3);
        // The server stores the overlay under its own "overlay/" key, apart from the page's image.
        assertArrayEquals(png(), StandInServer.media.get("overlay/" + withOverlay.getID()));

        MovePage video = page("video", new byte[]{7, 7, 7}, overlay());
        // The video task is built without a context, unlike the two image tasks.
        new UploadVideoWithOverlay(replies::add).execute(video);
        waitFor("the video upload", () -> replies.size() == 4);
        assertArrayEquals(new byte[]{7, 7, 7}, StandInServer.media.get("video/" + video.getID()));
    }

    @Test
    public void downloadTasksSaveWhatTheServerHolds() throws Exception {
        StandInServer.media.put("image/-d1", png());
        StandInServer.media.put("video/-d1", new byte[]{9, 8, 7, 6});
        File imageFile = File.createTempFile("image", ".jpeg");
        List<File> downloaded = new ArrayList<>();
        DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
            @Override
            public void onDownload(File file) {
                downloaded.add(file);
            }

            @Override
            public void postDownloadProgress(float percent) {
            }
        };
        new DownloadTask(listener, imageFile).execute(MovesUtil.getImageDownloadURL("-d1"));
        waitFor("the image download", () -> downloaded.size() == 1);
        assertArrayEquals(png(), Files.readAllBytes(imageFile.toPath()));
        File refused = File.createTempFile("refused", ".mp4");
        // The server holds nothing for "-none": the listener gets null, and the file made by
        // `createTempFile` no longer exists afterward.
        new DownloadTask(listener, refused).execute(MovesUtil.getVideoDownloadURL("-none"));
        waitFor("the refused download", () -> downloaded.size() == 2);
        assertNull(downloaded.get(1));
        assertFalse(refused.exists());

        File videoFile = File.createTempFile("video", ".mp4");
        // `DownloadVideoTask` is given a post id rather than a download URL.
        new DownloadVideoTask(downloaded::add, videoFile).execute("-d1");
        waitFor("the video download", () -> downloaded.size() == 3);
        assertArrayEquals(new byte[]{9, 8, 7, 6}, Files.readAllBytes(videoFile.toPath()));
        new DownloadVideoTask(downloaded::add, videoFile).execute("-none");
        waitFor("the refused video download", () -> downloaded.size() == 4);
        assertNull(downloaded.get(3));

        File dir = Files.createTempDirectory("downloads").toFile();
        // The directory is passed as a string with a trailing slash. The saved file takes the
        // URL's last segment, query included, which gives the name checked on the next line.
        MovesUtil.fileDownload(MovesUtil.getImageDownloadURL("-d1"), dir.getPath() + "/");
        assertArrayEquals(png(), Files.readAllBytes(new File(dir, "image?post_id=-d1").toPath()));
        File another = new File(dir, "video.mp4");
        // The static variant writes straight into the given `File`.
        DownloadVideoTask.fileDownload(MovesUtil.getVideoDownloadURL("-d1"), another);
        assertArrayEquals(new byte[]{9, 8, 7, 6}, Files.readAllBytes(another.toPath()));
    }
}
