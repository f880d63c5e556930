// Stand-in for Play services' OnFailureListener, used by the Task stand-in.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
