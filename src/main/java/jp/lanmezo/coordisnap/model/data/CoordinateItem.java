/*
 * Item placed in a coordinate, with price text helpers and an optimistic want toggle. The discount
 * texts rest on getDiscountRate, which is nonzero only when isOnSale holds, meaning reducedPrice
 * is positive and below usualPrice. want and removeWant flip wanted before calling the API. On
 * failure they let ApiCallback's own failure handling run, restore the flag and pass the error to
 * the optional listener.
 */
package jp.lanmezo.coordisnap.model.data;

import android.support.annotation.Nullable;

import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.util.TextUtils;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * CPi上で扱うCoordinateに配置される商品単位のデータクラス
 */
public class CoordinateItem extends JsonObject {

    public int id;
    public String title;
    public String description;
    public String brand;
    public int colorId;
    public Thumbnails thumbnail;
    public String status;
    public int usualPrice;
    public int reducedPrice;
    public int itemSubCategoryId;
    public String productUrl;
    public String created;
    public String modifiled;
    public boolean wanted;


    //商品リンクのURLがあるか
    public boolean hasProductUrl() {
        return StringUtils.isNotEmpty(productUrl);
    }

    /**
     * Returns the percentage off, truncated toward zero. Usual 8000 and reduced 6000 give 100 - 75
     * = 25, while usual 3000 and reduced 2000 give 33 from 33.33.
     */
    private int getDiscountRate() {
        int discountRate = 0;
        if (usualPrice > 0 && isOnSale()) {
            discountRate = (int) (100 - (((float) reducedPrice / (float) usualPrice) * 100));
        }
        return discountRate;
    }

    public String getReducedText() {
        String reducedText = "";
        // This text starts with an arrow and a space, unlike getReducedTextItem, and is empty when
        // there is no discount.
        if (getDiscountRate() > 0) {
            reducedText = " → ¥" + TextUtils.getFormat3SeparatorComma(reducedPrice) + " (" + getDiscountRate() + "%OFF)";
        }
        return reducedText;
    }

    public String getReducedTextItem() {
        String reducedText = "";
        if (getDiscountRate() > 0) {
            reducedText = "¥" + TextUtils.getFormat3SeparatorComma(reducedPrice) + " (" + getDiscountRate() + "%OFF)";
        }
        return reducedText;
    }

    public String getSalePrice() {
        String text = "";
        // A tiny reduction rounds to 0 percent, for example 1000 to 999, so this falls back to
        // getNowPriceText, which still shows the reduced price ¥999.
        if (getDiscountRate() > 0) {
            text = "¥" + TextUtils.getFormat3SeparatorComma(reducedPrice) + " (" + getDiscountRate() + "%OFF)";
        } else {
            text = getNowPriceText();
        }
        return text;
    }

    public boolean isOnSale() {
        return reducedPrice > 0 && usualPrice > reducedPrice;
    }

    public String getNowPriceText() {
        String nowPrice = "";
        // The text is empty when usualPrice is 0 or less, even if reducedPrice is set.
        if (usualPrice > 0) {
            if (isOnSale()) {
                nowPrice = "¥" + TextUtils.getFormat3SeparatorComma(reducedPrice);
            } else {
                nowPrice = "¥" + TextUtils.getFormat3SeparatorComma(usualPrice);
            }
        }
        return nowPrice;
    }

    public boolean isProduct() {
        return hasProductUrl();
    }

    public String getItemSubCategoryName() {
        ItemSubCategory subCategory = PropertiesInfo.getItemSubCategory(itemSubCategoryId);
        // Empty text when PropertiesInfo knows no sub category for the id.
        return subCategory != null ? subCategory.name : "";
    }

    public String getItemBrandAndColorText() {

        // Starts from brand, which may be null or empty. A color found for a nonzero colorId is
        // appended as "brand / color" or used alone.
        String setText = brand;
        if (colorId != 0) {
            CoordiColor color = PropertiesInfo.getItemColor(colorId);
            if (color != null) {
                if (StringUtils.isNotEmpty(setText)) {
                    setText = setText + " / " + color.name;
                } else {
                    setText = color.name;
                }
            }
        }
        return setText;
    }

    public void want(@Nullable final OnCompleteListener listener) {
        // The flag is set before the request so the UI updates at once, and the failure path
        // reverts it.
        wanted = true;
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).itemWant(id, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                if (listener != null) {
                    listener.onComplete(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // ApiCallback's default failure handling runs before the local rollback and the
                // listener.
                super.failure(error);
                wanted = false;
                if (listener != null) {
                    listener.onComplete(error);
                }
            }
        });
    }


    public void removeWant(@Nullable final OnCompleteListener listener) {
        // Mirror of want: the flag is cleared first and set back to true on failure.
        wanted = false;
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).itemUnwant(id, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                if (listener != null) {
                    listener.onComplete(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                wanted = true;
                if (listener != null) {
                    listener.onComplete(error);
                }
            }
        });
    }

    /**
     * Receives null on success or the RetrofitError on failure.
     */
    public interface OnCompleteListener {
        void onComplete(Throwable e);
    }
}
