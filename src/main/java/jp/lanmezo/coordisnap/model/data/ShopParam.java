package jp.lanmezo.coordisnap.model.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One query parameter of a shop list ({key, value} in the API's shop "param" lists), e.g.
 * item_main_category_id = "3". Parcelable so that lists of them travel in intents and fragment
 * arguments.
 */
public class ShopParam implements Parcelable {

    public String key;
    public String value;

    public ShopParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    protected ShopParam(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShopParam> CREATOR = new Creator<ShopParam>() {
        @Override
        public ShopParam createFromParcel(Parcel in) {
            return new ShopParam(in);
        }

        @Override
        public ShopParam[] newArray(int size) {
            return new ShopParam[size];
        }
    };
}
