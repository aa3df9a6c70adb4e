// Stand-in for Firebase Cloud Storage's object metadata: path, size, update time and the custom key/values.
package com.google.firebase.storage;

import java.util.Properties;

public class StorageMetadata {
    final String path;
    final long sizeBytes;
    final long updatedTimeMillis;
    final Properties customMetadata;

    StorageMetadata(String path, long sizeBytes, long updatedTimeMillis, Properties customMetadata) {
        this.path = path;
        this.sizeBytes = sizeBytes;
        this.updatedTimeMillis = updatedTimeMillis;
        this.customMetadata = customMetadata;
    }

    public String getCustomMetadata(String key) {
        return customMetadata.getProperty(key);
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }

    @Override
    public String toString() {
        return "StorageMetadata{path=" + path + ", size=" + sizeBytes + ", updated=" + updatedTimeMillis
                + ", custom=" + customMetadata + "}";
    }

    public static class Builder {
        private final Properties custom = new Properties();

        public Builder setCustomMetadata(String key, String value) {
            custom.setProperty(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(null, -1, 0, custom);
        }
    }
}
