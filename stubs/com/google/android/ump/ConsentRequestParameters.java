// A stand-in for the Google User Messaging Platform (UMP), in this project's stubs/.
// UMP is not served on Maven Central; this keeps only the members the app calls. It reports that no
// consent is required: no form is shown and ads may be requested.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tag) { this.tagForUnderAgeOfConsent = tag; }

    public boolean isTagForUnderAgeOfConsent() { return tagForUnderAgeOfConsent; }

    public static final class Builder {
        private boolean tag;

        public Builder setTagForUnderAgeOfConsent(boolean tag) { this.tag = tag; return this; }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(tag); }
    }
}
