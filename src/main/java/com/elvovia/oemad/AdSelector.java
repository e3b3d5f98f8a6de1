/*
 * Decides whether a cached ad may be served. isUsable checks for creatives, the disabled flag,
 * expiry and targeting. isEligible adds load state, the configured formats, per-slot include and
 * exclude lists, a per-format creative and size check, and the frequency cap. getSuppressionError
 * uses the shared Random and per-slot suppression rules to pick an error, or null to let the
 * request proceed. matchesTargeting evaluates a targeting tree recursively, checking installed
 * packages through the Context.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャッシュされている広告が利用可能かどうかを判定する処理。
 */
class AdSelector implements AdFilter {
    private static final String LOG_TAG = AdSelector.class.toString();

    private final Context context;
    private final OemFiveAdConfig config;
    private final Random random;
    /**
     * getExpiry(ad.id) gives the time until which an ad is held back; isEligible rejects the ad
     * until that time has passed.
     */
    private final FrequencyCap frequencyCap;

    public AdSelector(
            final Context context, final OemFiveAdConfig config,
            final Random random, final FrequencyCap frequencyCap) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.frequencyCap = frequencyCap;
    }

    @Override
    public final boolean isUsable(AdData ad) {
        // The expiry test is inclusive, so an ad whose expiresAt equals the current millisecond
        // still counts. The targeting lookup can query the package manager, so it runs only after
        // the cheaper checks pass. A null targeting means the ad is untargeted.
        return ad.creatives != null &&
                !ad.disabled &&
                ad.expiresAt >= System.currentTimeMillis() &&
                (ad.targeting == null || matchesTargeting(ad.targeting));
    }

    @Nullable
    @Override
    public final OemFiveAdListener.ErrorCode getSuppressionError(String slotId, OemFiveAdFormat format, SuppressionRule suppressionRule) {
        // Only the first rule matching both slotId and format decides. With rate 0.25, nextDouble
        // falls below it about a quarter of the time and the request is SUPPRESSED. Rate 0 never
        // suppresses and rate 1 always does, since nextDouble is below 1. If no rule matches, the
        // result is BAD_SLOT_ID. A null rule set gives NO_CACHED_AD.
        if (suppressionRule != null) {
            Iterator<SuppressionRule.SlotRule> iterator = suppressionRule.slotRules.iterator();
            while (iterator.hasNext()) {
                SuppressionRule.SlotRule sr = iterator.next();
                if (sr.formats.contains(format) && sr.slotId.equals(slotId)) {
                    if (this.random.nextDouble() < sr.rate.doubleValue())
                        return OemFiveAdListener.ErrorCode.SUPPRESSED;
                    return null;
                }
            }
            return OemFiveAdListener.ErrorCode.BAD_SLOT_ID;
        }
        return OemFiveAdListener.ErrorCode.NO_CACHED_AD;
    }

    @Override
    public final boolean isEligible(AdData ad, String slotId, OemFiveAdFormat format) {
        // A listed slot in the exclude list is rejected. A null include list allows every slot,
        // while a non-null one admits only the slots it lists.
        if (ad.creatives != null && ad.isLoaded() && isUsable(ad) &&
                config.formats.contains(format) &&
                ! (ad.excludedSlotIds != null && ad.excludedSlotIds.contains(slotId)) &&
                ! (ad.includedSlotIds != null && ! ad.includedSlotIds.contains(slotId))) {
            final AdSize2 as = ad.size;
            boolean sizeOk = true;
            switch (format) {
                case INTERSTITIAL_PORTRAIT:
                    if (ad.creatives.interstitialPortrait == null) {
                        sizeOk = false;
                    } else if (as.isLandscape() && ad.creatives.interstitialPortrait.landscapeLayout == null) {
                        sizeOk = false;
                    } else if (as.type == AdSize2.AdSizeType.FREE_SIZE) {
                        sizeOk = false;
                    }
                    break;
                case INTERSTITIAL_LANDSCAPE:
                    if (ad.creatives.interstitialLandscape == null) {
                        sizeOk = false;
                    } else if (as.type == AdSize2.AdSizeType.W320_H180 ||
                            as.type == AdSize2.AdSizeType.W640_H360 ||
                            as.type == AdSize2.AdSizeType.W300_H250 ||
                            as.type == AdSize2.AdSizeType.W600_H500) {
                    } else {
                        sizeOk = false;
                    }
                    break;
                case BOUNCE:
                    if (ad.creatives.bounce == null) {
                        sizeOk = false;
                    } else if (as.type == AdSize2.AdSizeType.W320_H180 ||
                            as.type == AdSize2.AdSizeType.W640_H360 ||
                            as.type == AdSize2.AdSizeType.W300_H250 ||
                            as.type == AdSize2.AdSizeType.W600_H500) {
                    } else {
                        sizeOk = false;
                    }
                    break;
                case W320_H180:
                    if (ad.creatives.w320H180 == null) {
                        sizeOk = false;
                    } else if (as.type == AdSize2.AdSizeType.W320_H180 ||
                            as.type == AdSize2.AdSizeType.W640_H360) {
                    } else {
                        sizeOk = false;
                    }
                    break;
                case W300_H250:
                    if (ad.creatives.w300H250 == null) {
                        sizeOk = false;
                    } else if (as.type == AdSize2.AdSizeType.W300_H250 ||
                            as.type == AdSize2.AdSizeType.W600_H500) {
                    } else {
                        sizeOk = false;
                    }
                    break;
                // Custom layouts need only their creative; any size passes, and formats without a
                // case pass too.
                case CUSTOM_LAYOUT:
                    if (ad.creatives.customLayout == null) {
                        sizeOk = false;
                    }
                    break;
                case IN_FEED:
                    if (ad.creatives.inFeed == null) {
                        sizeOk = false;
                    } else if (as.type == AdSize2.AdSizeType.FREE_SIZE) {
                        sizeOk = false;
                    }
                    break;
                default:
                    break;
            }

            if (sizeOk) {
                Long expireTime = frequencyCap.getExpiry(ad.id);
                // A null expiry means no cap was recorded; an expiry equal to the current time
                // counts as elapsed.
                if (expireTime == null || expireTime <= System.currentTimeMillis()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A string is a package name and matches when that package is installed. A JSON object has the
     * form {"op":..., "v":[operands]}, where "n" means not, "a" means all and "o" means any, and
     * evaluation short-circuits. For example,
     * {"op":"a","v":["pkg.one",{"op":"n","v":["pkg.two"]}]} matches when pkg.one is installed and
     * pkg.two is not. An empty "a" list yields true, an empty "o" list false, and any other
     * operand type false.
     */
    private boolean matchesTargeting(Object targeting) {
        if (targeting instanceof String) {
            final String packageName = targeting.toString();
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException nnfe) {
                return false;
            }
        } else if (targeting instanceof JSONObject) {
            try {
                JSONObject json = (JSONObject)targeting;
                final String op = json.getString("op");
                JSONArray operands = json.getJSONArray("v");
                if (op.equals("n")) {
                    if (operands.length() != 1) {
                        throw new JSONException("not operator should take exact one param.");
                    }
                    return !matchesTargeting(operands.get(0));
                } else if (op.equals("a")) {
                    for (int i = 0; i < operands.length(); ++i) {
                        if (!matchesTargeting(operands.get(i))) {
                            return false;
                        }
                    }
                    return true;
                } else if (op.equals("o")) {
                    for (int i = 0; i < operands.length(); ++i) {
                        if (matchesTargeting(operands.get(i))) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    throw new JSONException("unsupported operator: " + op);
                }
            } catch (JSONException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
