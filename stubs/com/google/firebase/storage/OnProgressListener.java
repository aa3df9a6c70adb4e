// Stand-in for Firebase Cloud Storage: listener for a transfer's progress snapshots.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
