// Stand-in for Firebase Cloud Storage's reference: a path in the local bucket folder (see FirebaseStorage).
// The object's custom metadata is kept beside the bucket, in <bucket>/.metadata/<path>.properties.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Local files stand in for server calls, so getMetadata and updateMetadata return tasks that are
 * already complete, though their listeners still run later on the main thread.
 */
public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(root, joined);
    }

    public String getPath() {
        return "/" + path;
    }

    File file() {
        return new File(root, path);
    }

    private File metadataFile() {
        return new File(root, ".metadata/" + path + ".properties");
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask(this, bytes);
        task.start();
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        task.start();
        return task;
    }

    public Task<StorageMetadata> getMetadata() {
        try {
            return Tasks.forResult(readMetadata());
        } catch (StorageException e) {
            return Tasks.forException(e);
        }
    }

    /** Sets the given custom metadata on the object (others are kept), as the server does. */
    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        try {
            Properties props = readMetadata().customMetadata;
            props.putAll(metadata.customMetadata);
            File f = metadataFile();
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                props.store(out, null);
            }
            return Tasks.forResult(readMetadata());
        } catch (StorageException e) {
            return Tasks.forException(e);
        } catch (IOException e) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e));
        }
    }

    StorageMetadata readMetadata() throws StorageException {
        File f = file();
        if (!f.isFile()) throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, null);
        Properties props = new Properties();
        File meta = metadataFile();
        if (meta.isFile()) {
            try (InputStream in = new FileInputStream(meta)) {
                props.load(in);
            } catch (IOException e) {
                throw new StorageException(StorageException.ERROR_UNKNOWN, e);
            }
        }
        return new StorageMetadata(props);
    }

    void dropMetadata() {
        metadataFile().delete();
    }
}
