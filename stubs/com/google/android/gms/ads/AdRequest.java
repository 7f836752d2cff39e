// Stand-in for the ads SDK's AdRequest: an empty request, since no ad service answers here.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code a stand-in ad reports: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
