// Stand-in for the Five OEM video ad SDK (not served by any registry here): the settings the app starts the SDK with.
package com.elvovia.oemad;

import java.util.EnumSet;

public class OemFiveAdConfig {

    /** The ad formats the app will ask for. */
    public EnumSet<OemFiveAdFormat> formats = EnumSet.noneOf(OemFiveAdFormat.class);
    public boolean isTest;

    public OemFiveAdConfig(String appId) {
    }
}
