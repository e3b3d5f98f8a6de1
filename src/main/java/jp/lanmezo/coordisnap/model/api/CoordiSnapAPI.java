/*
 * Declares the Retrofit 1 endpoint interface through which the app calls its backend for users,
 * accounts, coordinate posts, wardrobe items, the shop, notifications, collections and
 * bulletin-board threads and comments. Retrofit builds an implementation at runtime from the
 * annotations, turning each method's path, query, form fields and multipart parts into one HTTP
 * request. The response is converted by the RestAdapter's converter into the generic type of the
 * final ApiCallback. Every method except keywordSuggest returns void and is asynchronous, so its
 * result arrives only through that callback. Many list endpoints share one paging shape: an
 * optional offset query with a *WithOffset result type.
 */
package jp.lanmezo.coordisnap.model.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import jp.lanmezo.coordisnap.home.feed.HomeFeedFragment;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.ActivityResult;
import jp.lanmezo.coordisnap.model.data.BbsCommentResultWrapper;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.Campaign;
import jp.lanmezo.coordisnap.model.data.CategoryItemInformationWrapper;
import jp.lanmezo.coordisnap.model.data.CheckAvailableTagWrapper;
import jp.lanmezo.coordisnap.model.data.CollectionResultWithOffset;
import jp.lanmezo.coordisnap.model.data.CommentWithMessage;
import jp.lanmezo.coordisnap.model.data.CommunityCommentResultWithOffset;
import jp.lanmezo.coordisnap.model.data.CommunityResultWithOffset;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.CountWrapper;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.model.data.GoodUsersCountResultWithOffset;
import jp.lanmezo.coordisnap.model.data.ImageMessageUploadReturnValue;
import jp.lanmezo.coordisnap.model.data.Info;
import jp.lanmezo.coordisnap.model.data.ItemsListResultWithOffset;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.NoticeSettings;
import jp.lanmezo.coordisnap.model.data.ShopItemWrapper;
import jp.lanmezo.coordisnap.model.data.SuggestKeywords;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.model.data.UserCountResultWithOffset;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;

import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface CoordiSnapAPI {

    @GET("/user/search")
    void userSearch(@Query("word") @Nullable String word,
                    @Query("prefecture") @Nullable Integer prefecture,
                    @Query("sex") @Nullable Integer sex,
                    @Query("offset") @Nullable Integer offset,
                    @NonNull ApiCallback<UserAndCoordinatesWithOffset> callback);

    /**
     * Unlike userSearch, sex is required here, so the query always carries a sex value.
     */
    @GET("/user/recommend-users")
    void userRecommendUsers(@Query("sex") @NonNull Integer sex,
                            @NonNull ApiCallback<UserAndCoordinatesWithOffset> callback);

    /**
     * Parameter order does not shape the URL, because Retrofit binds by annotation: userId fills
     * {userId} and offset becomes a query. For userId 42 and offset 20 the request is
     * /user/follower/42?offset=20, and with offset null it is /user/follower/42.
     */
    @GET("/user/follower/{userId}")
    void userFollower(@Query("offset") @Nullable Integer offset,
                      @Path("userId") @NonNull Long userId,
                      @NonNull ApiCallback<UserAndCoordinatesWithOffset> callback);

    @GET("/user/follow/{userId}")
    void userFollow(@Query("offset") @Nullable Integer offset,
                    @Path("userId") @NonNull Long userId,
                    @NonNull ApiCallback<UserAndCoordinatesWithOffset> callback);

    @GET("/user/detail/{userId}")
    void userDetail(@Path("userId") @NonNull Long userId,
                    @NonNull ApiCallback<UserInfo> callback);

    @GET("/user/{path}")
    void userPickUpList(@Path("path") @NonNull String path,
                        @Query("offset") @Nullable Integer offset,
                        @NonNull ApiCallback<UserAndCoordinatesWithOffset> callback);

    /**
     * The caller supplies the whole Authorization header value, and it is attached to this GET as
     * given. Like the social and registration calls below, the result is parsed as LoginUserInfo.
     */
    @GET("/account/login")
    void accountLogin(@Header("Authorization") String authorization,
                      @NonNull ApiCallback<LoginUserInfo> callback);

    /**
     * The push token goes in a url-encoded form body, and the response is read as a JustMessage.
     * accountWithdraw below sends the same single field to a different path.
     */
    @FormUrlEncoded
    @POST("/account/logout")
    void accountLogout(@Field("push_token") @NonNull String pushToken, @NonNull ApiCallback<JustMessage> callback);

    @FormUrlEncoded
    @POST("/account/withdraw")
    void accountWithdraw(@Field("push_token") @NonNull String pushToken,
                         @NonNull ApiCallback<JustMessage> callback);

    @GET("/account/secret-profile")
    void accountSecretProfile(@NonNull ApiCallback<UserExtraInfo> callback);

    /**
     * The image is streamed from the TypedFile when the request is written, and the file's mime
     * type becomes the part's content type.
     */
    @Multipart
    @POST("/account/upload-profile-image")
    void accountUploadProfileImage(@Part("image") @Nullable TypedFile image,
                                   @NonNull ApiCallback<UserInfo> callback);

    /**
     * Each map entry becomes its own multipart part named by its key. The optional image part is
     * added alongside them, and a null image leaves only the map parts.
     */
    @Multipart
    @POST("/account/edit-profile")
    void accontEditProfile(@PartMap @NonNull Map<String, String> params,
                           @Part("image") @Nullable TypedFile image,
                           @NonNull ApiCallback<UserInfo> callback);

    /**
     * The four social-login calls that follow share one shape. Provider-specific values go in the
     * part map, nothing else is sent, and each yields LoginUserInfo.
     */
    @Multipart
    @POST("/account/facebook-login")
    void accountFacebookLogin(@PartMap @NonNull Map<String, String> params,
                              @NonNull ApiCallback<LoginUserInfo> callback);

    @Multipart
    @POST("/account/google-plus-login")
    void accountGooglePlusLogin(@PartMap @NonNull Map<String, String> params,
                                @NonNull ApiCallback<LoginUserInfo> callback);

    @Multipart
    @POST("/account/line-login")
    void accountLineLogin(@PartMap @NonNull Map<String, String> params,
                          @NonNull ApiCallback<LoginUserInfo> callback);

    @Multipart
    @POST("/account/twitter-login")
    void accountTwitterLogin(@PartMap @NonNull Map<String, String> params,
                             @NonNull ApiCallback<LoginUserInfo> callback);

    /**
     * Registration sends five required values in one url-encoded form body, unlike the login calls
     * above, which use multipart part maps.
     */
    @FormUrlEncoded
    @POST("/account/regist")
    void accountRegist(@Field("id") @NonNull String id,
                       @Field("password") @NonNull String password,
                       @Field("user_name") @NonNull String userName,
                       @Field("guid") @NonNull String guid,
                       @Field("device") @NonNull String device,
                       @NonNull ApiCallback<LoginUserInfo> callback);

    @Multipart
    @POST("/account/regist-rom-user")
    void accountRegisterRomUser(@PartMap @NonNull Map<String, String> params,
                                @NonNull ApiCallback<LoginUserInfo> callback);

    /**
     * Takes the same id, password, guid and device fields as accountRegist, without user_name, and
     * likewise returns LoginUserInfo.
     */
    @FormUrlEncoded
    @POST("/account/update-normal-user-from-rom")
    void accountUpdateNormalUserFromRom(@Field("id") @NonNull String id,
                                        @Field("password") @NonNull String password,
                                        @Field("guid") @NonNull String guid,
                                        @Field("device") @NonNull String device,
                                        @NonNull ApiCallback<LoginUserInfo> callback);

    @GET("/account/data")
    void accountData(@NonNull ApiCallback<UserInfo> callback);

    @FormUrlEncoded
    @POST("/account/set-email-address")
    void accountSetEmailAddress(@Field("email") @NonNull String email,
                                @NonNull ApiCallback<JustMessage> callback);

    @GET("/activity")
    void activity(@Query("api_version") @NonNull Integer apiVersion,
                  @NonNull ApiCallback<ActivityResult> callback);

    /**
     * The block and follow calls are plain GETs keyed only by the user id in the path, with no
     * body, and each returns a JustMessage.
     */
    @GET("/block/add/{userId}")
    void blockAdd(@Path("userId") @NonNull Long userId, @NonNull ApiCallback<JustMessage> callback);

    @GET("/block/remove/{userId}")
    void blockRemove(@Path("userId") @NonNull Long userId, @NonNull ApiCallback<JustMessage> callback);

    @GET("/follow/add/{userId}")
    void followAdd(@Path("userId") @NonNull Long userId, @NonNull ApiCallback<JustMessage> callback);

    @GET("/follow/remove/{userId}")
    void followRemove(@Path("userId") @NonNull Long userId, @NonNull ApiCallback<JustMessage> callback);

    @GET("/list/follower/{path}")
    void listFollower(@Path("path") @Nullable String path,
                      @Query("offset") @Nullable Integer offset,
                      @NonNull ApiCallback<CoordinateResultWithOffset> callback);

    /**
     * count and offset are independent optional queries. A null for either drops it from the URL,
     * so userId 7 with count 12 and offset null gives /list/user/7?count=12.
     */
    @GET("/list/user/{userId}")
    void listUser(@Path("userId") @NonNull Long userId,
                  @Query("count") @Nullable Integer count,
                  @Query("offset") @Nullable Integer offset,
                  @NonNull ApiCallback<CoordinateResultWithOffset> callback);

    @GET("/list/{path}")
    void list(@Path("path") @NonNull String path,
              @Query("offset") @Nullable Integer offset,
              @NonNull ApiCallback<CoordinateResultWithOffset> callback);

    /**
     * Both tokens travel together as new_token and before_token in one form body.
     */
    @FormUrlEncoded
    @POST("/notification/android-device")
    void notificationAndroidDevice(@Field("new_token") @NonNull String newPushToken, @Field("before_token") @NonNull String beforePushToken,
                                   @NonNull ApiCallback<JustMessage> callback);

    /**
     * Each map entry becomes one form field. Retrofit 1 requires a form-encoded method to declare
     * at least one field parameter, and this map satisfies that at setup. An empty map sends an
     * empty form body.
     */
    @FormUrlEncoded
    @POST("/notification/android-settings")
    void notificationAndroidSettings(@FieldMap @NonNull Map<String, String> params, @NonNull ApiCallback<NoticeSettings> callback);

    /**
     * The coordinate id goes in the form body here, while editing below names the coordinate in
     * the path.
     */
    @FormUrlEncoded
    @POST("/my-page/delete-pic")
    void mypageDeletepic(@Field("id") @NonNull Long id, @NonNull ApiCallback<JustMessage> callback);

    /**
     * The image part may be null, in which case only the data part is sent for the coordinate
     * named in the path. data is a String part, so Retrofit 1 wraps it as a plain-text part rather
     * than passing it through the converter.
     */
    @Multipart
    @POST("/my-page/edit-pic/{coordinateId}")
    void mypageEditpic(@Path("coordinateId") @NonNull Long coordinateId,
                       @Part("image") @Nullable TypedFile image, @Part("data") @NonNull String data, @NonNull ApiCallback<UploadReturnValue> callback);

    /**
     * Both parts are required: data is sent as plain text and image is streamed from the file.
     */
    @Multipart
    @POST("/my-page/upload-pic")
    void mypageUploadpic(@Part("data") @NonNull String data, @Part("image") @NonNull TypedFile image, @NonNull ApiCallback<UploadReturnValue> callback);

    /**
     * The file travels on its own as the image part, and the result type is specific to message
     * uploads rather than UploadReturnValue.
     */
    @Multipart
    @POST("/message/file-upload")
    void messageUploadpic(@Part("image") @NonNull TypedFile image, @NonNull ApiCallback<ImageMessageUploadReturnValue> callback);

    @FormUrlEncoded
    @POST("/message/send")
    void sendMessagePush(@Field("message_to_user_id") @NonNull String messageToUserId, @NonNull ApiCallback<JustMessage> callback);

    /**
     * item_main_category_id and offset are both optional and are omitted from the query when null.
     */
    @GET("/items/mine")
    void itemsMine(@Query("item_main_category_id") @Nullable Integer itemMainCategoryId,
                   @Query("offset") @Nullable Integer offset,
                   @NonNull ApiCallback<CoordinateItemWrapper> callback);

    /**
     * The owner is chosen by the id query, not a path segment, so a null id leaves the parameter
     * out entirely.
     */
    @GET("/user/items")
    void userItems(@Query("id") @Nullable Long id,
                   @Query("offset") @Nullable Integer offset,
                   @NonNull ApiCallback<CoordinateItemWrapper> callback);

    /**
     * Posting and editing items send the same part map and optional image. itemsPut below
     * additionally names the item in the path.
     */
    @Multipart
    @POST("/items/post")
    void itemsPost(@PartMap @NonNull Map<String, String> params,
                   @Part("image") @Nullable TypedFile image,
                   @NonNull ApiCallback<CoordinateItemDetailWrapper> callback);

    @Multipart
    @POST("/items/put/{itemId}")
    void itemsPut(@Path("itemId") @NonNull Long itemId,
                  @PartMap @NonNull Map<String, String> params,
                  @Part("image") @Nullable TypedFile image,
                  @NonNull ApiCallback<CoordinateItemDetailWrapper> callback);

    @FormUrlEncoded
    @POST("/items/delete")
    void itemsDelete(@Field("id") @NonNull Long itemId,
                     @NonNull ApiCallback<JustMessage> callback);

    /**
     * The id here is an Integer, while itemsPut and itemsDelete take Long ids, so a caller holding
     * one form must convert before calling.
     */
    @GET("/items/get/{itemId}")
    void itemsGet(@Path("itemId") @NonNull Integer itemId,
                  @NonNull ApiCallback<CoordinateItemDetailWrapper> callback);

    /**
     * sale_items_only is an Integer query and is left out when null.
     */
    @GET("/items/for-sale")
    void itemsForSale(@Query("sale_items_only") @Nullable Integer saleItemsOnly,
                      @Query("offset") @Nullable Integer offset,
                      @NonNull ApiCallback<ItemsListResultWithOffset> callback);

    @GET("/items/coordinates/{itemId}")
    void itemsCoordinates(@Path("itemId") @NonNull Integer itemId,
                          @Query("offset") @Nullable Integer offset,
                          @NonNull ApiCallback<CoordinateResultWithOffset> callback);

    @GET("/campaigns")
    void campaigns(@NonNull ApiCallback<Campaign> callback);

    /**
     * The path already carries the fixed query v=3, and Retrofit appends channel and any offset
     * after it: channel 1 with offset 40 gives /custom-feed?v=3&channel=1&offset=40. The response
     * type is nested in HomeFeedFragment, so this interface depends on that class.
     */
    @GET("/custom-feed?v=3")
    void customFeed(@Query("channel") @NonNull Integer channel,
                    @Query("offset") @Nullable Integer offset,
                    @NonNull ApiCallback<HomeFeedFragment.FeedWrapper> callback);

    /**
     * Both thank-you sends are GETs with only a path id: a single thanks id in the first, a
     * coordinate id in the second.
     */
    @GET("/thank-you/send/{thanksId}")
    void thankYouSend(@Path("thanksId") @NonNull Integer thanksId,
                      @NonNull ApiCallback<JustMessage> callback);

    @GET("/thank-you/send-all/{coordinateId}")
    void thankYouSendAll(@Path("coordinateId") @NonNull Long coordinateId,
                         @NonNull ApiCallback<JustMessage> callback);

    @GET("/thank-you/list/{userId}")
    void thankYouList(@Query("offset") @Nullable Integer offset,
                      @Path("userId") @NonNull Long userId,
                      @NonNull ApiCallback<UserCountResultWithOffset> callback);

    /**
     * The fixed version=2 comes first, then the named queries in declaration order, then each
     * non-null map entry. Map keys that repeat offset, order, age_range_search or channel are not
     * merged, so that parameter would appear twice in the URL.
     */
    @GET("/list/conditions?version=2")
    void listConditions(@Query("offset") @Nullable Integer offset,
                        @Query("order") @Nullable String order,
                        @Query("age_range_search") @Nullable Integer ageRangeSearch,
                        @Query("channel") @Nullable Integer channel,
                        @QueryMap @Nullable Map<String,String> params,
                        @NonNull ApiCallback<CoordinateResultWithOffset> callback);

    /**
     * The conditions map alone forms the query, and the result is read as a CountWrapper.
     * shopSearchCount below has the same shape.
     */
    @GET("/list/count-by-conditions")
    void listCountByConditions(@QueryMap @NonNull Map<String,String> params,
                               @Nullable ApiCallback<CountWrapper> callback);

    /**
     * offset is required here, unlike most list calls, so the query always carries it.
     */
    @GET("/shop/home")
    void shopHome(@Query("offset") @NonNull Integer offset,
                  @NonNull ApiCallback<ShopItemWrapper> callback);

    @GET("/shop/search-count")
    void shopSearchCount(@QueryMap @NonNull Map<String, String> params,
                         @Nullable ApiCallback<CountWrapper> callback);

    /**
     * The path selects the listing, the map adds filters and offset is always appended. With
     * params null only offset=... is sent.
     */
    @GET("/shop/{path}")
    void shopSeeMore(@Path("path") @NonNull String path,
                     @QueryMap @Nullable Map<String, String> params,
                     @Query("offset") @NonNull Integer offset,
                     @NonNull ApiCallback<ItemsListResultWithOffset> callback);

    /**
     * The search filters come from the map, and the offset query is added after them on every
     * call.
     */
    @GET("/shop/search")
    void shopSearch(@QueryMap @NonNull Map<String, String> params,
                    @Query("offset") @NonNull Integer offset,
                    @NonNull ApiCallback<ShopItemWrapper> callback);

    @GET("/shop/add-history")
    void shopOnlineHistory(@Query("id") @NonNull String goodsId, @Nullable ApiCallback<JustMessage> callback);

    /**
     * The want and remove-want pair each post the item id as the single id form field.
     */
    @FormUrlEncoded
    @POST("/shop/want")
    void itemWant(@Field("id") @NonNull Integer id,
                  @NonNull ApiCallback<JustMessage> callback);

    @FormUrlEncoded
    @POST("/shop/remove-want")
    void itemUnwant(@Field("id") @NonNull Integer id,
                    @NonNull ApiCallback<JustMessage> callback);

    @GET("/properties")
    void properties(@NonNull ApiCallback<PropertiesInfo> callback);

    /**
     * good_max is optional and dropped when null, so /pic/coordinate/{id} can be requested without
     * it.
     */
    @GET("/pic/coordinate/{coordinateId}")
    void picCoordinate(@Path("coordinateId") @NonNull Long coordinateId,
                       @Query("good_max") @Nullable Integer goodMax,
                       @NonNull ApiCallback<DetailCoordinateResultWrapper> callback);

    /**
     * Adding and removing a good are separate GET paths keyed only by the coordinate id.
     */
    @GET("/pic/good/{coordinateId}")
    void picGood(@Path("coordinateId") @NonNull Long coordinateId,
                 @NonNull ApiCallback<JustMessage> callback);

    @GET("/pic/remove-good/{coordinateId}")
    void picRemoveGood(@Path("coordinateId") @NonNull Long coordinateId,
                       @NonNull ApiCallback<JustMessage> callback);

    /**
     * With replyToCommentId null the form body carries only comment. A non-null id adds
     * reply_to_comment_id, so this one endpoint serves both plain comments and replies.
     */
    @FormUrlEncoded
    @POST("/pic/comment/{coordinateId}")
    void picComment(@Path("coordinateId") @NonNull Long coordinateId,
                    @Field("reply_to_comment_id") @Nullable Long replyToCommentId,
                    @Field("comment") @NonNull String comment,
                    @NonNull ApiCallback<CommentWithMessage> callback);

    /**
     * The coordinate id travels in the path and the comment id in the form body, and both must be
     * present.
     */
    @FormUrlEncoded
    @POST("/pic/delete-comment/{coordinateId}")
    void picDeleteComment(@Path("coordinateId") @NonNull Long coordinateId,
                          @Field("comment_id") @NonNull Long commentId,
                          @NonNull ApiCallback<JustMessage> callback);

    /**
     * Pages the users attached to a coordinate, with offset as the only optional query.
     */
    @GET("/pic/good-users-list/{coordinateId}")
    void picGoodUsersList(@Query("offset") @Nullable Integer offset,
                          @Path("coordinateId") @NonNull Long coordinateId,
                          @NonNull ApiCallback<GoodUsersCountResultWithOffset> callback);

    /**
     * action fills the path and code the query: action "open" with code "abc" gives
     * /remote-notification-tracking/open?code=abc.
     */
    @GET("/remote-notification-tracking/{action}")
    void remoteNotificationTracking(@Path("action") @NonNull String action,
                                    @Query("code") @NonNull String code,
                                    @NonNull ApiCallback<JustMessage> callback);

    /**
     * The only synchronous method. It performs the request on the calling thread and returns the
     * parsed SuggestKeywords directly, so it must be called off the Android main thread. Errors
     * arrive as a thrown RetrofitError instead of through a callback.
     */
    @GET("/keyword/suggest")
    SuggestKeywords keywordSuggest(@Query("word") @NonNull String word);

    @GET("/information/android")
    void infomationAndroid(@NonNull ApiCallback<Info> callback);

    @GET("/collections/my-favorite-list")
    void collectionsMyFavoriteList(@Query("offset") @Nullable Integer offset,
                                   @NonNull ApiCallback<CollectionResultWithOffset> callback);

    /**
     * order and offset are both optional queries and are omitted when null.
     */
    @GET("/collections")
    void collections(@Query("order") @Nullable String order,
                     @Query("offset") @Nullable Integer offset,
                     @NonNull ApiCallback<CollectionResultWithOffset> callback);

    /**
     * Shares the paging shape of bbsThreads below, with offset, order and a path option, but has
     * no category query.
     */
    @GET("/collaborations/{bbsOption}")
    void collaborations(@Query("offset") @Nullable Integer offset,
                        @Query("order") @Nullable String order,
                        @Path("bbsOption") @Nullable String bbsOption,
                        @NonNull ApiCallback<CommunityResultWithOffset> callback);

    /**
     * category_id is an Integer part, which Retrofit 1 passes through the RestAdapter's converter
     * rather than sending as plain text like the String parts body, title and tag. The image part
     * is left out when null.
     */
    @Multipart
    @POST("/collaborations/post")
    void collaborationsPost(@Part("category_id") @NonNull Integer categoryId,
                            @Part("body") @NonNull String body,
                            @Part("title") @NonNull String title,
                            @Part("tag") @NonNull String tag,
                            @Part("image") @Nullable TypedFile image,
                            @NonNull ApiCallback<BbsThreadResultWrapper> callback);

    /**
     * Editing is form-encoded and sends no image: only id, category_id, body and title go in the
     * body.
     */
    @FormUrlEncoded
    @POST("/collaborations/put")
    void collaborationsPut(@Field("id") @NonNull Long id,
                           @Field("category_id") @NonNull Integer categoryId,
                           @Field("body") @NonNull String body,
                           @Field("title") @NonNull String title,
                           @NonNull ApiCallback<BbsThreadResultWrapper> callback);

    /**
     * Deleting a collaboration is a GET with the id in the query, whereas bbsThreadsDelete posts
     * the id in a form body. The two requests are built differently.
     */
    @GET("/collaborations/delete")
    void collaborationsDelete(@Query("id") @NonNull Long id,
                              @NonNull ApiCallback<JustMessage> callback);

    @GET("/collaborations/get")
    void collaborationsGet(@Query("id") @NonNull Long tid,
                           @NonNull ApiCallback<BbsThreadResultWrapper> callback);

    /**
     * Asks whether the given tag is available and returns a CheckAvailableTagWrapper.
     * collaborationsPost sends a tag part of the same kind.
     */
    @GET("/collaborations/check-available-tag")
    void collaborationsCheckAvailableTag(@Query("tag") @NonNull String tag,
                                         @NonNull ApiCallback<CheckAvailableTagWrapper> callback);

    /**
     * category_id is required, while offset and order are dropped from the query when null.
     */
    @GET("/bbs-threads/{bbsOption}")
    void bbsThreads(@Query("offset") @Nullable Integer offset,
                    @Query("category_id") @NonNull Integer categoryId,
                    @Query("order") @Nullable String order,
                    @Path("bbsOption") @Nullable String bbsOption,
                    @NonNull ApiCallback<CommunityResultWithOffset> callback);

    /**
     * Like category_id, the urgent Integer part goes through the converter rather than being sent
     * as plain text. The optional image is left out when null.
     */
    @Multipart
    @POST("/bbs-threads/post")
    void bbsThreadsPost(@Part("category_id") @NonNull Integer categoryId,
                        @Part("body") @NonNull String body,
                        @Part("urgent") @NonNull Integer urgent,
                        @Part("image") @Nullable TypedFile image,
                        @NonNull ApiCallback<BbsThreadResultWrapper> callback);

    @FormUrlEncoded
    @POST("/bbs-threads/put")
    void bbsThreadsPut(@Field("id") @NonNull Long id,
                       @Field("body") @NonNull String body,
                       @NonNull ApiCallback<BbsThreadResultWrapper> callback);

    /**
     * The thread id here is an Integer, while bbsThreadsPut and bbsThreadsDelete take Long ids.
     */
    @GET("/bbs-threads/get/{bbsThreadId}")
    void bbsThreadsGet(@Path("bbsThreadId") @NonNull Integer bbsThreadId,
                       @NonNull ApiCallback<BbsThreadResultWrapper> callback);

    @FormUrlEncoded
    @POST("/bbs-threads/delete")
    void bbsThreadsDelete(@Field("id") @NonNull Long tid,
                          @NonNull ApiCallback<JustMessage> callback);

    /**
     * thread_id must be given, and offset pages through that thread's comments.
     */
    @GET("/bbs-comments")
    void bbsComments(@Query("thread_id") @NonNull Long id,
                     @Query("offset") @Nullable Integer offset,
                     @NonNull ApiCallback<CommunityCommentResultWithOffset> callback);

    /**
     * thread_id is a Long part and so, like the other non-String parts, is encoded by the
     * converter.
     */
    @Multipart
    @POST("/bbs-comments/post")
    void bbsCommentsPost(@Part("thread_id") @NonNull Long tid,
                         @Part("body") @NonNull String body,
                         @Part("image") @Nullable TypedFile image,
                         @NonNull ApiCallback<BbsCommentResultWrapper> callback);

    /**
     * Unlike the other delete calls, the response is parsed as CommunityCommentResultWithOffset
     * rather than JustMessage.
     */
    @GET("/bbs-comments/delete/{bbsCommentId}")
    void bbsCommentsDelete(@Path("bbsCommentId") @NonNull Long cid,
                           @NonNull ApiCallback<CommunityCommentResultWithOffset> callback);

    /**
     * Posts the comment id as the single id form field and returns a JustMessage.
     */
    @FormUrlEncoded
    @POST("/bbs-comments/agree")
    void bbsCommentsAgree(@Field("id") @NonNull Long cid,
                          @NonNull ApiCallback<JustMessage> callback);

    /**
     * Fetches per-category item information for the user named in the path, parsed as
     * CategoryItemInformationWrapper.
     */
    @GET("/user/item-main-categories-count/{userId}")
    void userItemmainCategoriesCount(@Path("userId") @NonNull Long userId,
                                     @NonNull ApiCallback<CategoryItemInformationWrapper> callback);
}
