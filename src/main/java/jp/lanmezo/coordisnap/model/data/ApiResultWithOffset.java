/*
 * Base for API results that carry an offset, shared by the paged result classes.
 */
package jp.lanmezo.coordisnap.model.data;

/**
 * offsetが使用されるAPIの戻り値のベースとするクラス
 */
public abstract class ApiResultWithOffset {
    public int offset;
}
