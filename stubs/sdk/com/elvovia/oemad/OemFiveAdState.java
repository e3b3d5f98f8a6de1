// Stand-in for the Five OEM video ad SDK (not served by any registry here): the states an ad view reports.
package com.elvovia.oemad;

public enum OemFiveAdState {
    NOT_LOADED,
    LOADING,
    ERROR,
    CLOSED
}
