/*
 * Featured brand or sub-brand user, plus a tracking code.
 */
package jp.lanmezo.coordisnap.model.data;

/**
 * 注目のブランド、サブブランド用
 */
public class RecommendedBrand extends User {
    public String trackingCode;
}
