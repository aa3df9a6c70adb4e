// Stand-in for Firebase Cloud Storage's transfer task: runs on the main looper after it is made (as a network
// reply would arrive later), copies in chunks, tells the progress listeners after each chunk, then completes.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class StorageTask<ResultT extends StorageTask.SnapshotBase> extends Task<ResultT> {
    static final int CHUNK = 16 * 1024;
    private final List<OnProgressListener<? super ResultT>> progressListeners = new CopyOnWriteArrayList<>();

    public static class SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;

        SnapshotBase(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    abstract ResultT work() throws IOException, StorageException;

    abstract ResultT snapshot(long transferred, long total);

    /**
     * The whole transfer runs on the main thread in one go, unlike the library, which transfers on
     * its own background threads; there is also no pause, resume or cancel here.
     */
    void start() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    complete(work(), null);
                } catch (StorageException e) {
                    complete(null, e);
                } catch (IOException e) {
                    complete(null, new StorageException(StorageException.ERROR_UNKNOWN, e));
                }
            }
        });
    }

    /** Copies in chunks, telling the progress listeners after each one. */
    void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[CHUNK];
        long done = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            done += n;
            ResultT progress = snapshot(done, total);
            for (OnProgressListener<? super ResultT> l : progressListeners) l.onProgress(progress);
        }
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        super.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        super.addOnCompleteListener(listener);
        return this;
    }
}
