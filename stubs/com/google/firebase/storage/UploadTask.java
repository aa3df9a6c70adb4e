// Stand-in for Firebase Cloud Storage's upload: writes the bytes to the object's file in the local bucket
// (through a temporary file, so a failed upload leaves the old object); a new upload clears the old custom metadata.
package com.google.firebase.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference reference;
    private final byte[] bytes;

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(bytesTransferred, totalByteCount);
        }
    }

    UploadTask(StorageReference reference, byte[] bytes) {
        this.reference = reference;
        this.bytes = bytes;
    }

    @Override
    TaskSnapshot work() throws IOException {
        File target = reference.file();
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File part = new File(dir, target.getName() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            copy(new ByteArrayInputStream(bytes), out, bytes.length);
        }
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot write " + target);
        }
        reference.dropMetadata();
        return snapshot(bytes.length, bytes.length);
    }

    @Override
    TaskSnapshot snapshot(long transferred, long total) {
        return new TaskSnapshot(transferred, total);
    }
}
