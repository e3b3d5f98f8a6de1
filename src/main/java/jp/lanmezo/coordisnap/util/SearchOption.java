/*
 * Holds the search conditions currently selected (keyword, tags, brand, category ids, color,
 * gender, height, prefecture, price range, sort order and sale flag) and turns them into request
 * parameters and a display line. getParameterMap is the hub: it drops values that are empty or
 * "none" and picks one of two key sets depending on whether the search is for shop items.
 * toQueryString URL-encodes that map, and isEmpty and the get*Url methods build on that string.
 * Static factories fill a new instance from a deep-link Uri or from a ShopParam list, and
 * getSubTitle renders the conditions through PropertiesInfo lookups.
 */
package jp.lanmezo.coordisnap.util;

import android.net.Uri;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.Channel;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.ShopParam;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * 検索オプション
 * 現在の選択条件をすべて保持する
 */
public class SearchOption extends JSONObject {
    public static final int GENDER_ALL = 0;  //選択なしの場合
    public static final int GENDER_MAN = 1;  //メンズ
    public static final int GENDER_WOMAN = 2; //レディース

    public static final int COLOR_NONE = 0;
    public static final int PREFECTURE_NONE = 0;

    public static final int ORDER_LASTEST = 1;
    public static final int ORDER_POPULAR = 2;
    public static final int ORDER_CHEAP = 3;
    public static final int ORDER_EXPENSIVE = 4;

    private static final String DEFAULT_QUERY = "order=popular_rate";

    /**
     * Maps a height picker index to the lower bound sent as "height"; index 0 maps to "" meaning
     * no height, so setHeightWhich(3) stores "146" and setHeightWhich(0) clears it.
     */
    private final SparseArray<String> heightMap = new SparseArray<>();

    private String text = "";
    private String brand = "";

    private String subCategory = "";
    private String mainCategory = "";

    private String tags = "";
    /**
     * Both default to 0 and are sent in shop-item parameters even when left at 0.
     */
    private int priceFrom;
    private int priceTo;
    /**
     * Holds an ORDER_* constant, which is one higher than the index setOrderWhich takes.
     */
    private int order = ORDER_LASTEST;

    /**
     * Zero equals COLOR_NONE, GENDER_ALL and PREFECTURE_NONE, so a fresh instance emits none of
     * these parameters.
     */
    private int color = 0;
    private int gender = 0;
    private int prefectureId = 0;
    private String height = "";

    private boolean nextSearchEnable = true;
    private boolean onSale = false;

    private Channel channel;
    private boolean openedFromDeepLink;

    public SearchOption() {
        heightMap.put(0, "");
        heightMap.put(1, "140");
        heightMap.put(2, "141");
        heightMap.put(3, "146");
        heightMap.put(4, "151");
        heightMap.put(5, "156");
        heightMap.put(6, "161");
        heightMap.put(7, "166");
        heightMap.put(8, "171");
        heightMap.put(9, "176");
        heightMap.put(10, "181");
    }

    /**
     * キーワード検索のテキスト
     *
     * @return キーワードのテキスト
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * ブランド
     *
     * @return ブランドテキスト
     */
    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public void setMainCategory(String mainCategory) {
        this.mainCategory = mainCategory;
    }

    /**
     * 性別
     *
     * @return 0:選択なし, 1:男性, 2:女性
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHeightWhich(int which) {
        // Any index outside 0..10 falls back to "", which clears the height rather than keeping
        // the old value.
        height = heightMap.get(which, "");
    }

    /**
     * Stores the raw string, such as one from a deep link; it is not checked against heightMap.
     */
    public void setHeightReal(String height) {
        this.height = height;
    }

    public int getPrefectureId() {
        return prefectureId;
    }

    public void setPrefectureId(int prefectureId) {
        this.prefectureId = prefectureId;
    }

    public void setNextSearchEnable(boolean searchEnable) {
        nextSearchEnable = searchEnable;
    }

    /**
     * 高さ
     *
     * @return 高さ、未選択は空文字列を返す
     */
    public String getHeight() {
        return height;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * True only when toQueryString() yields an empty string.
     */
    public boolean isEmpty() {
        // Uses the non-shop parameter map, so price, order and on_sale never make an option
        // non-empty. Text made only of spaces still counts here, unlike in hasQuery. It also logs
        // the query on every call.
        return StringUtils.isEmpty(toQueryString());
    }

    public String getPopularUrl() {
        // With no conditions the URL ends in "&"; with text "shirt" it is
        // "/list/conditions?version=2&order=popular_rate&text=shirt".
        String baseUrl = "/list/conditions?version=2&order=popular_rate&";
        return baseUrl + toQueryString();
    }

    public String getNewUrl() {
        String baseUrl = "/list/conditions?version=2&";
        return baseUrl + toQueryString();
    }

    public String getAgeUrl() {
        String baseUrl = "/list/conditions?version=2&age_range_search=1&";
        return baseUrl + toQueryString();
    }

    public boolean canNextSearch() {
        return this.nextSearchEnable;
    }

    public boolean isOpenedFromDeepLink() {
        return openedFromDeepLink;
    }

    public void setOpenedFromDeepLink(boolean openedFromDeepLink) {
        this.openedFromDeepLink = openedFromDeepLink;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean hasQuery() {
        //textはスペースのみでないか確認する
        return !StringUtils.isEmpty(text.replaceAll("　|\\s|\\t", ""))
                || !StringUtils.isEmpty(brand) || !StringUtils.isEmpty(subCategory) || !StringUtils.isEmpty(mainCategory) || color != COLOR_NONE || !StringUtils.isEmpty(height) || gender != GENDER_ALL || prefectureId != PREFECTURE_NONE;
    }

    /**
     * The list follows HashMap iteration, so the parameter order is not defined.
     */
    public ArrayList<ShopParam> getQueryMap(boolean isShopItem) {
        Map<String, String> map = getParameterMap(isShopItem);
        ArrayList<ShopParam> query = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            query.add(new ShopParam(entry.getKey(), entry.getValue()));
        }
        return query;
    }

    /**
     * A non-numeric price_from, price_to, order or item_color_id makes Integer.parseInt throw
     * NumberFormatException. on_sale is true only for exactly "1". order is read as a picker
     * index, so "2" becomes ORDER_CHEAP.
     */
    public static SearchOption createShopFormUri(Uri uri) {
        SearchOption searchOption = getSearchOptionFromUri(uri);

        String text = uri.getQueryParameter("text");
        if (text != null) {
            searchOption.setText(text);
        }

        String onSale = uri.getQueryParameter("on_sale");
        if (onSale != null) {
            searchOption.setOnSale(onSale.equals("1"));
        }

        String priceFrom = uri.getQueryParameter("price_from");
        if (priceFrom != null) {
            searchOption.setPriceFrom(Integer.parseInt(priceFrom));
        }

        String priceTo = uri.getQueryParameter("price_to");
        if (priceTo != null) {
            searchOption.setPriceTo(Integer.parseInt(priceTo));
        }

        String order = uri.getQueryParameter("order");
        if (order != null) {
            searchOption.setOrderWhich(Integer.parseInt(order));
        }

        return searchOption;
    }

    /**
     * sex is parsed and stored as given, but getParameterMap emits it only when it is 1 or 2.
     * height is stored raw through setHeightReal.
     */
    public static SearchOption createSearchCoordinateFormUri(Uri uri) {
        SearchOption searchOption = getSearchOptionFromUri(uri);

        String sex = uri.getQueryParameter("sex");
        if (sex != null) {
            searchOption.setGender(Integer.parseInt(sex));
        }

        String height = uri.getQueryParameter("height");
        if (height != null) {
            searchOption.setHeightReal(height);
        }

        return searchOption;
    }

    /**
     * Reads the parameters shared by both deep-link kinds; absent parameters keep the defaults.
     */
    private static SearchOption getSearchOptionFromUri(Uri uri) {
        SearchOption searchOption = new SearchOption();
        String mainCategory = uri.getQueryParameter("item_main_category_id");
        if (mainCategory != null) {
            searchOption.setMainCategory(mainCategory);
        }

        String subCategory = uri.getQueryParameter("item_sub_category_id");
        if (subCategory != null) {
            searchOption.setSubCategory(subCategory);
        }

        String color = uri.getQueryParameter("item_color_id");
        if (color != null) {
            searchOption.setColor(Integer.parseInt(color));
        }

        String brand = uri.getQueryParameter("item_brand");
        if (brand != null) {
            searchOption.setBrand(brand);
        }
        return searchOption;

    }

    public Map<String, String> getParameterMap() {
        return getParameterMap(false);
    }

    /**
     * Common keys come first. The shop branch always writes price_from, price_to, order and
     * on_sale, even at defaults, and ignores tags, sex, height and prefecture. order is written as
     * the stored constant, so setOrderWhich(1) yields "order=2".
     */
    public Map<String, String> getParameterMap(boolean isShopItem) {
        Map<String, String> parameterMap = new HashMap<>();

        if (StringUtils.isNotEmpty(text)) {
            parameterMap.put("text", text);
        }

        if (StringUtils.isNotEmpty(brand)) {
            parameterMap.put("item_brand", brand);
        }

        if (StringUtils.isNotEmpty(subCategory)) {
            parameterMap.put("item_sub_category_id", subCategory);
        }

        if (StringUtils.isNotEmpty(mainCategory)) {
            parameterMap.put("item_main_category_id", mainCategory);
        }

        if (color != COLOR_NONE) {
            parameterMap.put("item_color_id", Integer.toString(color));
        }

        if (isShopItem) {
            parameterMap.put("price_from", Integer.toString(priceFrom));
            parameterMap.put("price_to", Integer.toString(priceTo));
            parameterMap.put("order", Integer.toString(order));
            String onSale = this.onSale ? "1" : "0";
            parameterMap.put("on_sale", onSale);
        } else {
            if (StringUtils.isNotEmpty(tags)) {
                parameterMap.put("tags", tags);
            }
            if (gender == GENDER_MAN || gender == GENDER_WOMAN) {
                parameterMap.put("sex", String.valueOf(gender));
            }

            if (StringUtils.isNotEmpty(height)) {
                parameterMap.put("height", height);
            }
            if (prefectureId != PREFECTURE_NONE) {
                parameterMap.put("prefecture_id", Integer.toString(prefectureId));
            }
        }

        return parameterMap;
    }

    /**
     * Only the four keys below are recognized and all others are skipped. A repeated key keeps its
     * last value, and an empty list gives a default instance.
     */
    public static SearchOption createFromItemQuery(ArrayList<ShopParam> query) {
        SearchOption option = new SearchOption();
        if (query.size() != 0) {
            for (ShopParam param : query) {
                switch (param.key) {
                    case "text":
                        option.setText(param.value);
                        break;
                    case "item_main_category_id":
                        option.setMainCategory(param.value);
                        break;
                    case "item_sub_category_id":
                        option.setSubCategory(param.value);
                        break;
                    case "item_color_id":
                        option.setColor(Integer.parseInt(param.value));
                        break;
                }
            }
        }
        return option;
    }

    public String toQueryString() {
        return toQueryString(false);
    }

    /**
     * If encoding fails the exception is logged and "" is returned, which isEmpty then reports as
     * empty.
     */
    public String toQueryString(boolean isShopItem) {
        String query = "";
        try {
            query = toQueryString(getParameterMap(isShopItem));
        } catch (UnsupportedEncodingException e) {
            GLog.d("URL encodeError", e.getMessage());
        }

        GLog.d("Search Query Parameter", query);
        return query;
    }


    /**
     * Only values are URL-encoded, keys are not, and the trailing "&" is removed. For example,
     * {text: "a b"} becomes "text=a+b". Each value is cast to String.
     */
    private String toQueryString(Map<?, ?> param) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();

        for (Map.Entry<?, ?> pair : param.entrySet()) {
            queryString.append(pair.getKey() + "=");
            queryString.append(URLEncoder.encode((String) pair.getValue(), "UTF-8") + "&");
        }

        if (queryString.length() > 0) {
            queryString.deleteCharAt(queryString.length() - 1);
        }

        return queryString.toString();
    }

    /*
     *  サブタイトルを設定して返す
     *  ex: ポロシャツ MEN 170cm
     */
    public String getSubTitle() {
        // Starts with text, a space and tags, so even an empty option yields " ". A sub category
        // takes precedence over the main category. Category ids are parsed with Integer.parseInt,
        // so a non-numeric id throws. Text "polo", gender 1 and height "171" give "polo MEN
        // 171cm".
        String subTitle = this.text + " " + this.tags;

        if (!subCategory.isEmpty()) {
            ItemSubCategory subCategoryObject = PropertiesInfo.getItemSubCategory(Integer.parseInt(subCategory));
            subTitle += (subCategoryObject != null ? subCategoryObject.name + " " : "");
        } else if (!mainCategory.isEmpty()) {
            ItemCategory categoryObject = PropertiesInfo.getItemCategory(Integer.parseInt(mainCategory));
            subTitle += (categoryObject != null ? categoryObject.name + " " : "");
        }

        // The brand is appended with no trailing space, so it runs into a following color name.
        subTitle += this.brand;

        if (color != COLOR_NONE) {
            CoordiColor coordiColor = PropertiesInfo.getItemColor(color);
            subTitle += (coordiColor != null ? coordiColor.name + " " : "");
        }

        String genderString = "";
        switch (this.gender) {
            case 1:
                genderString = "MEN ";
                break;
            case 2:
                genderString = "WOMEN ";
                break;
            default:
                break;
        }
        // The prefecture is appended before the gender string, although the gender string is
        // computed first.
        if (prefectureId != PREFECTURE_NONE) {
            subTitle += PropertiesInfo.getPrefectureName(prefectureId) + " ";
        }

        subTitle += genderString;

        if (this.height.length() > 0) {
            subTitle += this.height + "cm";
        }

        if (onSale) {
            // The sale label comes from a string resource and is always last.
            subTitle += Application.getContext().getResources().getString(R.string.search_item_shop_sale);
        }
        return subTitle;
    }

    /**
     * Maps picker indexes 0..3 to ORDER_LASTEST..ORDER_EXPENSIVE (index plus one). Any other
     * value, including a negative one, falls back to ORDER_LASTEST.
     */
    public void setOrderWhich(int which) {
        switch (which) {
            case 1: // Popular
                order = ORDER_POPULAR;
                break;
            case 2: // Cheap
                order = ORDER_CHEAP;
                break;
            case 3: // Expensive
                order = ORDER_EXPENSIVE;
                break;
            case 0:
            default: //Last Item
                order = ORDER_LASTEST;
                break;
        }
    }

    public int getOrder() {
        return order;
    }

    public void setOnSale(boolean onSale) {
        this.onSale = onSale;
    }

    public boolean isOnsale() {
        return onSale;
    }

    public int getPriceFrom() {
        return priceFrom;
    }

    public void setPriceFrom(int priceFrom) {
        this.priceFrom = priceFrom;
    }

    public void setPriceTo(int priceTo) {
        this.priceTo = priceTo;
    }

    public int getPriceTo() {
        return priceTo;
    }
}
