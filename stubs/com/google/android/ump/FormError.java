// A stand-in for the Google User Messaging Platform (UMP), in this project's stubs/.
// UMP is not served on Maven Central; this keeps only the members the app calls. It reports that no
// consent is required: no form is shown and ads may be requested.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }

    public String getMessage() { return message; }
}
