// Stand-in for the Five video ad SDK (not served by any registry here): the states an ad view reports.
package com.elvovia.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    ERROR,
    CLOSED
}
