// Stand-in for Google Play services' Api (not served by any registry here): names one API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * A handle naming one API (Plus, App Indexing, ...). The client only records which handles it was
 * built with.
 */
public final class Api<O extends Api.ApiOptions> {

    public Api() {
    }

    /** Options an API takes when it is added to a client. */
    public interface ApiOptions {

        /** For APIs that take no options. */
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }
}
