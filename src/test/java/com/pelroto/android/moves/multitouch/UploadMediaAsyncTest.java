/*
 * Sends uploads to MovesUtil.getImageUploadURL() and checks what comes back. Two UploadMediaAsync
 * runs feed one callback list: with a post_id of "-f1" the reply is its completion text, and with
 * no fields it is "-1". MovesUtil.multipartRequest then posts a temp file as the part "image", and
 * the test checks the joined reply, the bytes kept in StandInServer.media, and an empty reply when
 * no post_id is sent.
 */
package com.pelroto.android.moves.multitouch;

import com.pelroto.android.moves.AppTest;
import com.pelroto.android.moves.utils.MovesUtil;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class UploadMediaAsyncTest extends AppTest {

    @Test
    public void formUploadsHandOnTheReply() throws Exception {
        List<String> replies = new ArrayList<>();
        UploadMediaAsync upload = new UploadMediaAsync(MovesUtil.getImageUploadURL(), "UTF-8", new ArrayList<>(), new ArrayList<>(), replies::add);
        // FormData is an inner class, so it has to be built from an existing UploadMediaAsync;
        // upload, whose own field list stays empty, serves for that.
        UploadMediaAsync.FormData postID = upload.new FormData();
        postID.name = "post_id";
        postID.value = "-f1";
        ArrayList<UploadMediaAsync.FormData> fields = new ArrayList<>(List.of(postID));
        new UploadMediaAsync(MovesUtil.getImageUploadURL(), "UTF-8", fields, new ArrayList<>(), replies::add).execute();
        waitFor("the reply", () -> replies.size() == 1);
        assertEquals("Upload of -f1 complete", replies.get(0));
        upload.execute();
        waitFor("the refusal", () -> replies.size() == 2);
        assertEquals("-1", replies.get(1));

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), png());
        String reply = MovesUtil.multipartRequest(MovesUtil.getImageUploadURL(), Map.of("post_id", "-f2"), photo.getPath(), "image", "image/jpeg");
        assertEquals("Stored image (" + png().length + " bytes)Upload of -f2 complete", reply);
        // Stored bytes are keyed as image/ followed by the post_id.
        assertArrayEquals(png(), StandInServer.media.get("image/-f2"));
        assertEquals("", MovesUtil.multipartRequest(MovesUtil.getImageUploadURL(), Map.of(), photo.getPath(), "image", "image/jpeg"));
    }

}
