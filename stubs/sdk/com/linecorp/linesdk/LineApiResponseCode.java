// Stand-in for the LINE SDK's LineApiResponseCode (not served by any registry here): how a LINE login ended.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    /** The user backed out. */
    CANCEL,
    /** No result could be read (for example, the result intent was missing). */
    INTERNAL_ERROR
}
