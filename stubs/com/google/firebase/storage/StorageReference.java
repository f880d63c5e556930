// Stand-in for Firebase Storage's StorageReference: one path in the FirebaseStorage stand-in, with
// the uploads, downloads and deletes the app uses.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Tasks returned here are already complete, and failures carry IOException or
 * FileNotFoundException, unlike Firebase Storage, whose tasks finish asynchronously and fail with
 * StorageException.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path.isEmpty() ? childPath : path + "/" + childPath;
        return new StorageReference(storage, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(byte[] bytes) {
        storage.files.put(path, bytes.clone());
        UploadTask task = new UploadTask();
        task.setResult(new UploadTask.TaskSnapshot());
        return task;
    }

    public UploadTask putFile(Uri uri) {
        try {
            // Treats the Uri's path as a local file; Firebase Storage also opens content Uris.
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException e) {
            UploadTask task = new UploadTask();
            task.setException(e);
            return task;
        }
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        Task<byte[]> task = new Task<>();
        byte[] bytes = storage.files.get(path);
        if (bytes == null) task.setException(notFound());
        else if (bytes.length > maxDownloadSizeBytes) task.setException(new IOException("File is larger than " + maxDownloadSizeBytes));
        else task.setResult(bytes.clone());
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        byte[] bytes = storage.files.get(path);
        try {
            if (bytes == null) throw notFound();
            Files.write(destination.toPath(), bytes);
            task.setResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }

    public Task<Void> delete() {
        Task<Void> task = new Task<>();
        if (storage.files.remove(path) == null) task.setException(notFound());
        else task.setResult(null);
        return task;
    }

    private FileNotFoundException notFound() {
        return new FileNotFoundException("Object does not exist at location " + getPath());
    }
}
