// Stand-in for Firebase Cloud Storage: the "bucket" is a local folder, named by the system property
// "firebase.storage.dir" (default: <java.io.tmpdir>/firebase-storage), read when a reference is taken.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "firebase.storage.dir";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null) dir = new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath();
        return new StorageReference(new File(dir), "");
    }
}
