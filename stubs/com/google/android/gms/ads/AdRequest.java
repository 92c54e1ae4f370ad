/*
 * Stand-in for the ad SDK's request (not served by any registry reached here): only the members
 * the app calls. It asks for nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
