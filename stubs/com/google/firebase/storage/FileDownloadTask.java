// Stand-in for Firebase Storage's FileDownloadTask, completed by the StorageReference stand-in.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
    }
}
