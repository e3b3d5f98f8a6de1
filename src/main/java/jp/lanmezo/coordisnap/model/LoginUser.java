/*
 * Keeps one logged-in session: the user info and access token are held on a single static instance
 * and mirrored into preferences as JSON and a string, and the class's static initializer reloads
 * them from there. The login paths (four social sign-ins and simpleRegister) call the server and
 * pass the returned LoginUserInfo to init, which stores both values, loads the secret profile and
 * registers for push. Profile edits, image upload and fetch replace only the user info and keep
 * the current token. Logout and withdraw, on server success, clear memory, preferences, the
 * Facebook session and the extra info. Login state depends on the token alone, so a token without
 * user info is the state that fetch fills.
 */
package jp.lanmezo.coordisnap.model;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.linecorp.linesdk.LineAccessToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.PushServiceHelper;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.util.AAIDRecorder;
import jp.lanmezo.coordisnap.util.FBHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.UUIDManager;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class LoginUser {

    /**
     * Created eagerly and declared above the static block, so it exists by the time restore writes
     * into it.
     */
    private static final LoginUser instance = new LoginUser();

    private static final String USER_OBJECT_KEY = "login_user_object";
    private static final String ACCESS_TOKEN_KEY = "accessToken";

    private UserInfo userInfo = null;
    private String token = null;

    static {
        // Runs on first use of the class, so every static accessor already sees the saved session.
        // It must stay below the instance field, because static initializers run in source order
        // and restore would otherwise find instance null.
        restore();
    }

    private LoginUser() {

    }

    public static void init(LoginUserInfo loginUserInfo) {
        // The token comes from the same LoginUserInfo object, so one server response sets both the
        // user and the session.
        setUserInfoAndToken(loginUserInfo, loginUserInfo.token);

        // Secret Profile情報の取得
        fetchExtraInfo();

        // 通知を登録
        PushServiceHelper.register();
    }

    /**
     * User info is replaced only when the new object carries a user, but the token is always
     * written, even when it is null. Both are persisted on every call, and the analytics id is
     * recorded again from whichever user info ends up stored.
     */
    private static void setUserInfoAndToken(UserInfo newUserInfo, String token) {
        if (newUserInfo.user != null) {
            instance.userInfo = newUserInfo;
            PreferencesUtils.putString(USER_OBJECT_KEY, GsonUtil.toJSON(newUserInfo));

            // Tags later crash reports with this user's numeric id.
            Crashlytics.setUserIdentifier(Long.toString(newUserInfo.user.userId));
        }
        instance.token = token;
        PreferencesUtils.putString(ACCESS_TOKEN_KEY, token);

        recordAAID();
    }

    /**
     * Only the success path is overridden here; the local session is cleared only after the server
     * confirms.
     */
    public static void withdraw(final Callback callback) {
        CoordiSnapAPI service = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        service.accountWithdraw(PushServiceHelper.getRegIdString(), new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                // The caller is notified before the local data is removed, so code inside the
                // callback still sees the user as logged in.
                callback.success();
                removeUserInformation();
            }
        });
    }

    public interface Callback {
        void success();
    }

    public static void logout(final Callback callback) {
        CoordiSnapAPI service = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        service.accountLogout(PushServiceHelper.getRegIdString(), new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                callback.success();
                removeUserInformation();
            }
        });
    }

    /**
     * Undoes everything init and the login flows set up: push registration, the in-memory and
     * saved session, the Facebook session with its posting flag, and the secret profile.
     */
    private static void removeUserInformation() {
        // 通知を解除
        PushServiceHelper.unregister();

        instance.userInfo = null;
        instance.token = null;

        PreferencesUtils.remove(ACCESS_TOKEN_KEY);
        PreferencesUtils.remove(USER_OBJECT_KEY);

        // Facebook
        FBHelper.logOut();
        PreferencesUtils.putSocialPostFacebook(false);

        // Secret Profile情報削除
        UserExtraInfo.logout();
    }

    public static UserInfo getUserInfo() {
        // Returns null whenever there is no token, even if user info was restored from
        // preferences.
        return !isLoggedIn() ? null : instance.userInfo;
    }
    private static void setUserInfo(UserInfo newUserInfo) {
        setUserInfoAndToken(newUserInfo, instance.token);
    }

    public static String getToken() {
        // An empty-string token is reported as null here, while isLoggedIn still counts it as a
        // session.
        return StringUtils.isNotEmpty(instance.token) ? instance.token : null;
    }

    public static boolean isLoggedIn() {
        return instance.token != null;
    }

    public static boolean isRomUser() {
        // Requires user info to be loaded as well as a token; a token alone gives false.
        return isLoggedIn() && instance.userInfo != null && instance.userInfo.user.isRomUser();
    }

    public static boolean hasBirthday() {
        // Does not check the token, so it answers from restored user info even when logged out.
        return (instance.userInfo != null && instance.userInfo.user != null)
                ? StringUtils.isNotEmpty(instance.userInfo.user.birthday)
                : false;
    }

    public static boolean isLoginUser(long userId) {
        return isLoggedIn() && instance.userInfo != null && instance.userInfo.user.userId == userId;
    }


    /**
     * ログイン済みだがユーザー情報を未取得かを返す。
     *
     * @return ユーザー情報を取得する必要があるかどうか
     */
    public static boolean beforeFetch() {
        // True right after start-up when a token was saved but no user object was, which is the
        // cue to call fetch.
        return isLoggedIn() && instance.userInfo == null;
    }

    /**
     * Builds the profile from the current user info, so every other field is resent unchanged. It
     * needs loaded user info, because the Profile constructor reads info.user.
     */
    public static void birthDayUpdate(String birthday, final OnProfileUpdateCompleteListener listener) {
        Profile profile = new Profile(instance.userInfo);
        profile.birthday = birthday;

        profileUpdate(profile, listener);
    }

    /**
     * Sends every field, so the server receives the whole profile and not only the changed parts.
     * The image part is null when no new file was chosen. On success, setUserInfo keeps the
     * existing token. The listener may be null, and it gets either an error or the new user info,
     * never both.
     */
    public static void profileUpdate(Profile profile, final OnProfileUpdateCompleteListener listener) {

        Map<String, String> params = new HashMap<>();
        params.put("user_name", profile.name);
        params.put("url", profile.url);
        params.put("facebook_page_url", profile.urlFacebookPage);
        params.put("introduction", profile.introduction);
        // Gender, prefecture and height are sent as decimal strings; the prefecture is an id, with
        // PREFECTURE_NOT_SET meaning none.
        params.put("sex", Integer.toString(profile.gender));
        params.put("prefecture_id", Integer.toString(profile.prefecture));
        params.put("birth_day", profile.birthday);
        params.put("height", Integer.toString(profile.height));
        params.put("api_version", Integer.toString(2));

        TypedFile profileImage = null;
        if (profile.thumbnailImageFile != null) {
            profileImage = new TypedFile("image/*", profile.thumbnailImageFile);
        }

        CoordiSnapAPI apiService = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        apiService.accontEditProfile(params, profileImage, new ApiCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo, Response response) {
                setUserInfo(userInfo);

                if (listener != null) {
                    listener.onComplete(null, userInfo);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.onComplete(error, null);
                }
            }
        });
    }

    /**
     * Resubmits the current profile as it stands, with no image, and needs loaded user info.
     */
    public static void profileUpdate(OnProfileUpdateCompleteListener listener) {

        Profile profile = new Profile(instance.userInfo);
        profileUpdate(profile, listener);
    }

    /**
     * Registers an account from tutorial answers. Each optional field is sent only when it passes
     * the check before it, so invalid answers are dropped and are never sent as defaults.
     */
    public static void simpleRegister(final OnCompleteListener listener, final TutorialActivity.Tutorial data) {

        Map<String, String> params = getBaseLoginQueryMap();

        if (StringUtils.isNotEmpty(data.username)) {
            params.put("user_name", data.username);
        }

        if (data.gender == 1 || data.gender == 2) { // 1, 2 以外は送信しない
            params.put("sex", String.format("%d", data.gender));
        }

        // data.birthday must not be null here, since isEmpty is called on it directly.
        if (!data.birthday.isEmpty()) {
            params.put("birth_day", data.birthday);
        }

        // The range is inclusive: 170 is sent, while 40 or 300 is left out.
        if (data.height >= 50 && data.height <= 280) {
            params.put("height", Integer.toString(data.height));
        }

        // PREFECTURE_NOT_SET is 1, so any id other than 1 is sent.
        if (data.prefectureId != PropertiesInfo.PREFECTURE_NOT_SET) {
            params.put("prefecture_id", Integer.toString(data.prefectureId));
        }

        CoordiSnapAPI apiService = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        apiService.accountRegisterRomUser(params, new ApiCallback<LoginUserInfo>() {
            @Override
            public void success(LoginUserInfo loginUserInfo, Response response) {
                // init must run first so the image upload that follows goes out with the new
                // session.
                init(loginUserInfo);

                if (listener != null) {
                    listener.onComplete(null);
                }

                // Runs after the listener, so the caller continues before the image is uploaded;
                // its result updates the user info later.
                uploadProfileImage(data.thumbnailImageFile);
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.onComplete(error);
                }
            }
        });
    }

    /**
     * A null file means no image was chosen and makes no request. On success the returned user
     * info replaces the stored one and the token is kept.
     */
    private static void uploadProfileImage(File profileImage) {
        if (profileImage != null) {
            TypedFile imageFile = new TypedFile("image/*", profileImage);

            CoordiSnapAPI apiService = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            apiService.accountUploadProfileImage(imageFile, new ApiCallback<UserInfo>() {
                @Override
                public void success(UserInfo userInfo, Response response) {
                    setUserInfo(userInfo);
                }
            });
        }
    }

    /**
     * Reloads the user info from the server and then the secret profile, which reads that new
     * info; the listener gets null on success or the Retrofit error.
     */
    public static void fetch(final OnCompleteListener listener) {
        CoordiSnapAPI apiService = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        apiService.accountData(new ApiCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo, Response response) {
                setUserInfo(userInfo);
                fetchExtraInfo();

                if (listener != null) {
                    listener.onComplete(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.onComplete(error);
                }
            }
        });
    }

    /**
     * Fills only fields that are still null and treats an empty saved string as absent. For
     * example, a saved token with no saved user object leaves userInfo null.
     */
    private static void restore() {
        if (instance.token == null) {
            String s = PreferencesUtils.getString(ACCESS_TOKEN_KEY);
            instance.token = s.isEmpty() ? null : s;
        }

        if (instance.userInfo == null) {
            String s = PreferencesUtils.getString(USER_OBJECT_KEY);
            instance.userInfo = !s.isEmpty() ? GsonUtil.fromJSON(s, UserInfo.class) : null;
        }

        recordAAID();
    }

    /**
     * Passes the user id as a decimal string, or null when no user is stored, so the recorder
     * always runs even for logged-out states.
     */
    private static void recordAAID() {
        String aamId = null;
        if (instance.userInfo != null && instance.userInfo.user != null) {
            aamId = Long.toString(instance.userInfo.user.userId);
        }
        AAIDRecorder.record(Application.getContext(), aamId, false);
    }

    private static void fetchExtraInfo() {
        // ログイン情報取得
        if (instance.userInfo != null && !instance.userInfo.user.isRomUser()) {
            CoordiSnapAPI service = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            service.accountSecretProfile(new ApiCallback<UserExtraInfo>() {
                @Override
                public void success(UserExtraInfo userInfo, Response response) {
                    // A response without a loginId is ignored, so the stored extra info stays as
                    // it was.
                    if (userInfo.loginId != null) {
                        UserExtraInfo.updateWith(userInfo);
                    }
                }
            });
        }
    }

    @NonNull
    private static ApiCallback<LoginUserInfo> getSocialLoginCallback(final OnCompleteListener listener) {
        return new ApiCallback<LoginUserInfo>() {

            @Override
            public void success(LoginUserInfo loginUserInfo, Response response) {
                init(loginUserInfo);

                if (listener != null) {
                    listener.onComplete(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.onComplete(error);
                }
            }
        };
    }

    /**
     * Each provider method starts from the base guid and device map and adds only that provider's
     * credentials.
     */
    public static void googlePlusLogin(final OnCompleteListener listener, final GooglePlusLogin.AccessInfo accessInfo) {
        Map<String, String> params = getBaseLoginQueryMap();
        params.put("access_token", accessInfo.accessToken);
        params.put("email", accessInfo.accountName);

        CoordiSnapAPI service = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        service.accountGooglePlusLogin(params, getSocialLoginCallback(listener));
    }

    public static void twitterLogin(final OnCompleteListener listener, final TwitterSession twitterSession) {

        Map<String, String> params = getBaseLoginQueryMap();

        params.put("user_name", twitterSession.getUserName());
        params.put("twitter_user_id", String.valueOf(twitterSession.getUserId()));
        // Twitter needs both the token and its secret, unlike the other providers, which send one
        // access token.
        params.put("auth-token", twitterSession.getAuthToken().token);
        params.put("auth-secret", twitterSession.getAuthToken().secret);

        CoordiSnapAPI service = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        service.accountTwitterLogin(params, getSocialLoginCallback(listener));
    }

    public static void facebookLogin(final OnCompleteListener listener, final AccessToken accessToken) {
        Map<String, String> params = getBaseLoginQueryMap();
        params.put("access_token", accessToken.getToken());

        CoordiSnapAPI service = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        service.accountFacebookLogin(params, getSocialLoginCallback(listener));
    }

    public static void lineLogin(final OnCompleteListener listener, final LineAccessToken lineAccessToken) {
        Map<String, String> params = getBaseLoginQueryMap();
        params.put("access_token", lineAccessToken.getAccessToken());

        CoordiSnapAPI service = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        service.accountLineLogin(params, getSocialLoginCallback(listener));
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own keys without affecting
     * one another.
     */
    private static Map<String, String> getBaseLoginQueryMap() {
        Map<String, String> params = new HashMap<>();
        params.put("guid", UUIDManager.getInstance().uuid());
        params.put("device", "android");
        return params;
    }

    public interface OnCompleteListener {
        /**
         * err is null on success.
         */
        void onComplete(RetrofitError err);
    }

    public interface OnProfileUpdateCompleteListener {
        /**
         * Receives either an error with a null user, or a null error with the updated user info.
         */
        void onComplete(Throwable error, UserInfo userInfo);
    }
}
