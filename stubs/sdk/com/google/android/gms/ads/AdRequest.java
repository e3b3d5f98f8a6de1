// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a request that carries nothing anywhere.
package com.google.android.gms.ads;

import java.util.Date;

/** An ad request. The targeting the app sets on the builder is accepted and dropped. */
public final class AdRequest {

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder setGender(int gender) {
            return this;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
