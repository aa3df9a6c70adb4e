// Stand-in for Firebase Cloud Storage's error, with its error code.
package com.google.firebase.storage;

/**
 * Only two of the real error codes exist here.
 */
public class StorageException extends Exception {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    private final int errorCode;

    StorageException(int errorCode, Throwable cause) {
        super(errorCode == ERROR_OBJECT_NOT_FOUND ? "Object does not exist at location."
                : "An unknown error occurred" + (cause == null ? "" : ": " + cause.getMessage()), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
