// Stand-in for the Five OEM video ad SDK (not served by any registry here): the ad that a listener call is about.
package com.elvovia.oemad;

public interface OemFiveAdInterface {
}
