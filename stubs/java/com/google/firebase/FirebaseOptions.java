// Stand-in for com.google.firebase.FirebaseOptions: firebase-analytics is not served here and
// firebase-common's dependencies don't resolve. Holds only what CSApplication sets.
package com.google.firebase;

public final class FirebaseOptions {
    private final String mProjectId;
    private final String mApplicationId;
    private final String mApiKey;
    private final String mStorageBucket;

    private FirebaseOptions(Builder b) {
        mProjectId = b.mProjectId;
        mApplicationId = b.mApplicationId;
        mApiKey = b.mApiKey;
        mStorageBucket = b.mStorageBucket;
    }

    public static final class Builder {
        private String mProjectId;
        private String mApplicationId;
        private String mApiKey;
        private String mStorageBucket;

        public Builder setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            mStorageBucket = storageBucket;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
