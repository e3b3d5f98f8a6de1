// Stand-in for the Five video ad SDK (not served by any registry here): the settings the app starts the SDK with.
package com.elvovia.ad;

import java.util.EnumSet;

public class FiveAdConfig {

    public EnumSet<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
    public boolean isTest;

    public FiveAdConfig(String appId) {
    }
}
