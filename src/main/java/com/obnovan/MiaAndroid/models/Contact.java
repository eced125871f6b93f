/*
 * Phone contact that can be sorted and passed through a Parcel. compareTo places acronyms starting
 * with '#' after all others and otherwise compares acronyms as strings. The Parcel constructor
 * must read fields in the exact order writeToParcel writes them: id, name, acronym, pinyin, phone
 * number, then the selected flag as an int.
 */
package com.obnovan.MiaAndroid.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable, Comparable<Contact> {
    public Long id;
    public String name;
    public String acronym;
    public String pinyin;
    public String phoneNumber;
    public Boolean isSelected;

    public Contact(Long id, String name, String acronym, String pinyin, String phoneNumber, Boolean isSelected) {
        this.id = id;
        this.name = name;
        this.acronym = acronym;
        this.pinyin = pinyin;
        this.phoneNumber = phoneNumber;
        this.isSelected = isSelected;
    }

    /**
     * Examples: "#" against "A" gives 1, "A" against "#" gives -1, and "A" against "B" falls
     * through to "A".compareTo("B"). An empty acronym skips both checks, so it compares as "",
     * which sorts before everything. A null acronym throws.
     */
    @Override
    public int compareTo(Contact another) {
        if (!acronym.isEmpty() && acronym.charAt(0) == '#') {
            if (!another.acronym.isEmpty() && another.acronym.charAt(0) != '#') {
                return 1;
            }
        } else if (!acronym.isEmpty() && acronym.charAt(0) != '#') {
            if (!another.acronym.isEmpty() && another.acronym.charAt(0) == '#') {
                return -1;
            }
        }
        return acronym.compareTo(another.acronym);
    }

    // For Parcelable
    public static final Creator CREATOR = new Creator() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Must mirror writeToParcel field for field; reordering either side makes strings land in the
     * wrong fields.
     */
    public Contact(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.acronym = in.readString();
        this.pinyin = in.readString();
        this.phoneNumber = in.readString();
        this.isSelected = (in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.acronym);
        dest.writeString(this.pinyin);
        dest.writeString(this.phoneNumber);
        // The flag travels as 1 or 0 and is read back as (value == 1). Here and in writeLong(id),
        // the boxed value is unboxed, so a null id or isSelected throws.
        dest.writeInt(this.isSelected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
