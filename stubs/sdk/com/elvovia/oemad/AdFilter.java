// Stand-in for the Five OEM video ad SDK (not served by any registry here): the checks the project's AdSelector implements.
package com.elvovia.oemad;

interface AdFilter {

    /** Whether a cached ad may still be used at all. */
    boolean isUsable(AdData ad);

    /** The error that keeps slotId from getting an ad of this format, or null when none does. */
    OemFiveAdListener.ErrorCode getSuppressionError(String slotId, OemFiveAdFormat format, SuppressionRule suppressionRule);

    /** Whether a cached ad may be shown in slotId in this format now. */
    boolean isEligible(AdData ad, String slotId, OemFiveAdFormat format);
}
