// Stand-in for FirebaseUI's FirebaseImageLoader: a Glide 3 model loader that streams the bytes of
// a StorageReference from the Firebase Storage stand-in.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final StorageReference reference, int width, int height) {
        return new DataFetcher<InputStream>() {
            @Override
            public InputStream loadData(Priority priority) throws Exception {
                Task<byte[]> download = reference.getBytes(Long.MAX_VALUE);
                if (!download.isSuccessful()) throw download.getException();
                return new ByteArrayInputStream(download.getResult());
            }

            // Empty here and in cancel, unlike FirebaseUI, which closes the stream here and
            // cancels a running download there.
            @Override
            public void cleanup() {
            }

            @Override
            public String getId() {
                return reference.getPath();
            }

            @Override
            public void cancel() {
            }
        };
    }
}
