/*
 * Base for JSON models, giving each an onFieldsCreated hook and two fields shared by every
 * response.
 */
package jp.lanmezo.coordisnap.model.data;

public abstract class JsonObject {

    /**
     * 項目の値を変更した場合はこのメソッドをoverrideする
     */
    public void onFieldsCreated() {
    }

    // Common JSON response member
    public long lastInfomationId;

    public long hasActivities;
}
