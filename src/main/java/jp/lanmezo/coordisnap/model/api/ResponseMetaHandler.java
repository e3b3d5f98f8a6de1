package jp.lanmezo.coordisnap.model.api;

/**
 * APIResponseのライフサイクル
 *
 * APIClientのコンストラクタ引数に渡す
 *
 */
public interface ResponseMetaHandler {
    /** リクエスト前にhook */
    void preRequest();
    /** エラーメッセージ付きの失敗 */
    void onFailure(String message);
    /** エラーメッセージなしの失敗 */
    void onFailure();
    /** サーバーから返答があった */
    void onResponse();
    /** APIClientのonSuccessを実行していいのかを取得 */
    boolean shouldHandleOnSuccess();
}
