/*
 * Stand-in for Google's banner ad request, which no registry here serves; ad services are not
 * rebuilt. A request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
