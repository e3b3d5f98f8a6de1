// Stand-in for the Five OEM video ad SDK (not served by any registry here): the per-slot rules AdSelector reads.
package com.elvovia.oemad;

import java.util.List;
import java.util.Set;

class SuppressionRule {

    /** The rules of the known slots; a slot with none is unknown. */
    List<SlotRule> slotRules;

    /** For one slot and its formats, the share (0 to 1) of requests that get no ad. */
    static class SlotRule {
        String slotId;
        Set<OemFiveAdFormat> formats;
        Double rate;
    }
}
