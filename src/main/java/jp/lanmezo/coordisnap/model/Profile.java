/*
 * Holds an editable copy of a user's profile taken from a UserInfo, which LoginUser turns into
 * form fields for the edit request. The field defaults are all overwritten by the constructor,
 * which needs info.user to be non-null.
 */
package jp.lanmezo.coordisnap.model;

import java.io.File;

import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.DateUtils;

public class Profile {

    public static final int MAX_PROFILE = 400;

    public String name = "";
    public String thumbnailUrl = "";
    public File thumbnailImageFile;
    public String url = "";
    public String urlFacebookPage = "";
    public String introduction = "";
    public String birthday = "";
    public Integer height = 0;
    public Integer gender = 0;
    public int prefecture = PropertiesInfo.PREFECTURE_NOT_SET;

    public Profile(UserInfo info) {
        User user = info.user;
        name = user.userName;
        thumbnailUrl = info.profile_thumbnail;
        url = info.url;
        introduction = user.introduction;
        birthday = user.birthday;
        height = user.height;
        gender = user.sex;
        // The server gives a prefecture name, which is turned into an id; a null or unknown name
        // becomes PREFECTURE_NOT_SET.
        prefecture = PropertiesInfo.getPrefectureId(user.prefecture);
        urlFacebookPage = user.facebookPageUrl;
    }

    public String getDisplayBirthday() {
        return DateUtils.getDate(birthday);
    }
}
