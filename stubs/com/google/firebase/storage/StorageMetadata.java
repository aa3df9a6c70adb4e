// Stand-in for Firebase Cloud Storage's object metadata: the custom key/values.
package com.google.firebase.storage;

import java.util.Properties;

/**
 * Holds only custom key/values, none of the real class's name, size or content type.
 */
public class StorageMetadata {
    final Properties customMetadata;

    StorageMetadata(Properties customMetadata) {
        this.customMetadata = customMetadata;
    }

    public String getCustomMetadata(String key) {
        return customMetadata.getProperty(key);
    }

    public static class Builder {
        private final Properties custom = new Properties();

        public Builder setCustomMetadata(String key, String value) {
            custom.setProperty(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(custom);
        }
    }
}
