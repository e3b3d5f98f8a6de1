/*
 * User profile data: id, images, sex, language, height, type and status codes. Helpers turn these
 * codes into display text and badge resources. Type codes 2, 3, 4 and 6 each map to a badge
 * drawable and a label string. getBadgeResourceId, getBadgeResourceInfoText and isSpecialType all
 * rest on that one mapping, so a new badge type must be added to both switches.
 */
package jp.lanmezo.coordisnap.model.data;

import android.content.Context;

import jp.lanmezo.coordisnap.R;

public class User extends JsonObject {

    /**
     * Sex codes read by getGender; any other value, such as 0, gives an empty string.
     */
    public static final int MAN = 1;
    public static final int WOMAN = 2;

    public long userId;
    public HeaderImage header;
    public String large_thumbnail;
    public String small_thumbnail;
    public String thumbnail;
    public long status; // 3:ROMユーザ

    public int sex;
    public String language;
    public int height;
    public String birthday;
    public String prefecture;
    public String userName;
    public int type;
    public String introduction;
    public boolean isDisplayMessage;
    /**
     * Compared with FIRST_POST, so only the value 1 makes isFirstPostPeriod true.
     */
    public int firstPostPeriod;
    public String facebookPageUrl;
    public String facebookMessengerUrl;

    private static final long STATUS_ROM = 3;
    public static final int TYPE_GENERAL = 1;// 一般
    public static final int TYPE_OFFICIAL_MODEL = 2;// オフィシャルモデル
    public static final int TYPE_OFFICIAL_BRAND = 3;
    public static final int TYPE_SUPPORTER = 4;
    public static final int TYPE_PERSONAL_BUSINESS = 6;

    private static final int FIRST_POST = 1;

    /**
     * @return 非アクティブユーザー(Rom)か
     */
    public boolean isChinese() {
        // Needs an exact tag, ignoring case; a null language gives false, because equalsIgnoreCase
        // returns false for null.
        return "zh-Hans".equalsIgnoreCase(language);
    }

    public boolean isRomUser() {
        return status == STATUS_ROM;
    }

    public boolean isFirstPostPeriod() {
        return firstPostPeriod == FIRST_POST;
    }

    /**
     * Returns the literal "MAN" or "WOMAN", not a localized string, and "" for any other code.
     */
    public String getGender() {
        String imgId = "";
        if (this.sex == MAN) {
            imgId = "MAN";
        } else if (this.sex == WOMAN) {
            imgId = "WOMAN";
        }
        return imgId;
    }

    public String getHeight() {
        // Height 170 gives "170cm"; 0 or a negative value gives "".
        return (this.height > 0) ? this.height + "cm" : "";
    }

    /**
     * @return ユーザー種別アイコンの指定がなければ0、あれば指定リソースIDを返す
     */
    public int getBadgeResourceId() {
        // TYPE_GENERAL and any unknown type leave the result at 0, which callers read as no badge.
        int resourceId = 0;
        switch (this.type) {
            case TYPE_OFFICIAL_MODEL:
                resourceId = R.drawable.img_oficialmodel_l;
                break;
            case TYPE_OFFICIAL_BRAND:
                resourceId = R.drawable.img_oficialbrand_l;
                break;
            case TYPE_SUPPORTER:
                resourceId = R.drawable.img_supporter_l;
                break;
            case TYPE_PERSONAL_BUSINESS:
                resourceId = R.drawable.img_tw_shopbadge_l;
                break;
        }
        return resourceId;
    }

    /**
     * Only types 2 and 3 return true; supporters and personal-business users return false even
     * though they have badges.
     */
    public boolean isBrandOrOfiicialModel() {
        boolean ret = false;
        switch (this.type) {
            case TYPE_OFFICIAL_MODEL:
            case TYPE_OFFICIAL_BRAND:
                ret = true;
                break;
        }
        return ret;
    }

    public boolean isBrand(){
        return this.type == TYPE_OFFICIAL_BRAND;
    }

    /**
     * @param context Contextを渡すとアイコン毎の文字列を返す
     *                contextがnullの場合空文字
     * @return ユーザー種別アイコンに対応するテキスト
     */
    public String getBadgeResourceInfoText(Context context) {
        // A null context returns "" before the type is looked at; a general or unknown type also
        // gives "".
        String ret = "";
        if (context != null) {
            switch (this.type) {
                case TYPE_OFFICIAL_MODEL:
                    ret = context.getString(R.string.official_model);
                    break;
                case TYPE_OFFICIAL_BRAND:
                    ret = context.getString(R.string.official_brand);
                    break;
                case TYPE_SUPPORTER:
                    ret = context.getString(R.string.coordisnap_supporter);
                    break;
                case TYPE_PERSONAL_BUSINESS:
                    ret = context.getString(R.string.personal_business_user);
                    break;
            }
        }
        return ret;
    }

    /**
     * Height 165 with sex 2 gives "165cm WOMAN". Height 0 with sex 1 gives "MAN", and height 0
     * with sex 0 gives "". The space is added only after a height.
     */
    public String getHeightAndGenderText() {
        String result = "";
        final String height = getHeight();
        if (!height.isEmpty()) {
            result += height + " ";
        }
        result += getGender();
        return result;
    }

    public boolean isSpecialType() {
        // Android resource IDs are positive, so this is true exactly for the types that
        // getBadgeResourceId maps: 2, 3, 4 and 6.
        return getBadgeResourceId() > 0;
    }

}
