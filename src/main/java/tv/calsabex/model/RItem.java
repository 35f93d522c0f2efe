/*
 * Parcelable item with kind, value, flag and five text fields, compared by value and flag only.
 */
package tv.calsabex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RItem implements Parcelable {

    private String kind = "";
    private String value = "";
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private String text4 = "";
    private String flag = "";

    private String text5 = "";

    protected RItem(Parcel in){

    }

    /**
     * Only the exact string "1" counts as flagged; "true" or " 1" do not.
     */
    public boolean isFlagged(){
        if (flag.equals("1")){
            return true;
        }
        return false;
    }

    public String getValue(){
        return value;
    }

    /**
     * Equal when both flags match and both values are equal or both null; kind and the text fields
     * are ignored.
     */
    @Override
    public boolean equals(Object o){
        if (this == o){
            return true;
        }
        if (!(o instanceof RItem)){
            return false;
        }
        RItem r = (RItem)o;

        if (isFlagged() != r.isFlagged()){ return false; }

        boolean equal = true;

        if (getValue() != null){
            equal = getValue().equals(r.getValue());
        } else {
            if (r.getValue() != null){
                equal = false;
            }
        }
        return equal;
    }

    /**
     * Agrees with equals by using only flag and value: flag "1" with value "a" gives 31 + 97 =
     * 128.
     */
    @Override
    public int hashCode() {
        return (isFlagged() ? 31 : 0) + (getValue() == null ? 0 : getValue().hashCode());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only value is written to the parcel.
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RItem> CREATOR = new Parcelable.Creator<RItem>() {
        @Override
        public RItem createFromParcel(Parcel in) {
            return new RItem(in);
        }

        @Override
        public RItem[] newArray(int size) {
            return new RItem[size];
        }
    };
}
