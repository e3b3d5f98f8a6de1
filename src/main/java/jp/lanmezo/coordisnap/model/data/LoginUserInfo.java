/*
 * User info from login, extended with the session token.
 */
package jp.lanmezo.coordisnap.model.data;

/**
 * LoginAPIのユーザー情報 保存用
 */
public class LoginUserInfo extends UserInfo {

    public String token;
}
