/*
 * Declares an immutable first-and-last-name profile. builder() returns the concrete builder, which
 * needs both names set before build() succeeds.
 */
package com.nortafen.sdk.residential.auth;

public abstract class UserProfile {
    public abstract String firstname();
    public abstract String lastname();

    public static Builder builder() {
        return new AutoValue_UserProfile.Builder();
    }

    public abstract static class Builder {
        public abstract Builder firstname(String firstname);
        public abstract Builder lastname(String lastname);
        public abstract UserProfile build();
    }



}
