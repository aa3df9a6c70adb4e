/*
 * Describes a training set as a Parcelable: its type, code, ordering, first side, item limit,
 * speak-title flag, title and an extras Bundle. The four nested subclasses preset type 1 with
 * codes -1 to -4 and add their own fields. Each subclass's writeToParcel appends these after the
 * base fields, and its parcel constructor reads them back in the same order. Each subclass has its
 * own CREATOR, so the concrete type survives parceling when that creator is used.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Set implements Parcelable {

    /**
     * This constructor and the copy and parcel constructors are the places where extras gets set.
     */
    public Set() {
        this.extras = new Bundle();
    }

    /**
     * Copies every base field. extras is the same Bundle object, so changes made through getExtras
     * on one set show up on the other.
     */
    public Set(Set set) {
        this.type = set.type;
        this.code = set.code;
        this.randomOrder = set.randomOrder;
        this.limit = set.limit;
        this.speakTitle = set.speakTitle;
        this.title = set.title;
        this.extras = set.extras;
        this.firstSide = set.firstSide;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isSpeakTitle() {
        return speakTitle;
    }

    public void setSpeakTitle(boolean speakTitle) {
        this.speakTitle = speakTitle;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setRandomOrder(int randomOrder) {
        this.randomOrder = randomOrder;
    }

    public void setFirstSide(int firstSide) {
        this.firstSide = firstSide;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // set type
    public int type;

    // set code; special sets use negative codes
    public int code;

    // 1: items in random order
    public int randomOrder;

    // side shown first: 1 the word, 2 its description
    public int firstSide;

    // most items taken, 0 for all
    public int limit;

    // reads each card's word aloud
    public boolean speakTitle;

    // set title
    private String title;

    // set custom properties
    private Bundle extras;

    /**
     * Preset code -1.
     */
    public static class FavoriteSet extends Set {
        public FavoriteSet() {
            super();
            this.type = 1;
            this.code = -1;
        }
    }

    /**
     * Preset code -2; bookmarkIds stays null until the first addBookmark call.
     */
    public static class BookmarkSet extends Set {
        public List<Integer> bookmarkIds;
        public BookmarkSet() {
            super();
            this.type = 1;
            this.code = -2;
        }
        public void addBookmark(int bookmarkId) {
            if(bookmarkIds == null) bookmarkIds = new ArrayList<>();
            bookmarkIds.add(bookmarkId);
        }
        /**
         * Copies only the base fields, including type and code from the given set. bookmarkIds
         * starts as null.
         */
        public BookmarkSet(Set set) {
            super(set);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeList(this.bookmarkIds);
        }

        protected BookmarkSet(Parcel in) {
            super(in);
            // Read after the base fields, matching the write order.
            this.bookmarkIds = in.readArrayList(Integer.class.getClassLoader());
        }

        public static final Creator<BookmarkSet> CREATOR = new Creator<BookmarkSet>() {
            @Override
            public BookmarkSet createFromParcel(Parcel source) {
                return new BookmarkSet(source);
            }

            @Override
            public BookmarkSet[] newArray(int size) {
                return new BookmarkSet[size];
            }
        };
    }

    /**
     * Preset code -3; its two ints are appended after the base fields when parceled.
     */
    public static class HistorySet extends Set {
        public int firstIndex, minTimestamp;
        public HistorySet() {
            super();
            this.type = 1;
            this.code = -3;
        }
        /**
         * Copies only the base fields; firstIndex and minTimestamp start at 0.
         */
        public HistorySet(Set set) {
            super(set);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.firstIndex);
            dest.writeInt(this.minTimestamp);
        }

        /**
         * Reads firstIndex, then minTimestamp, as written.
         */
        protected HistorySet(Parcel in) {
            super(in);
            this.firstIndex = in.readInt();
            this.minTimestamp = in.readInt();
        }

        public static final Creator<HistorySet> CREATOR = new Creator<HistorySet>() {
            @Override
            public HistorySet createFromParcel(Parcel source) {
                return new HistorySet(source);
            }

            @Override
            public HistorySet[] newArray(int size) {
                return new HistorySet[size];
            }
        };
    }

    /**
     * Preset code -4; when parceled, language is written before categoryIds.
     */
    public static class RandomSet extends Set {
        public List<Integer> categoryIds;
        public int language;
        public RandomSet() { super();
            this.type = 1;
            this.code = -4;
        }
        /**
         * Copies only the base fields; categoryIds starts as null and language as 0.
         */
        public RandomSet(Set set) {
            super(set);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.language);
            dest.writeList(this.categoryIds);
        }

        /**
         * Reads language, then the list, matching writeToParcel.
         */
        protected RandomSet(Parcel in) {
            super(in);
            this.language = in.readInt();
            this.categoryIds = in.readArrayList(Integer.class.getClassLoader());
        }

        public static final Creator<RandomSet> CREATOR = new Creator<RandomSet>() {
            @Override
            public RandomSet createFromParcel(Parcel source) {
                return new RandomSet(source);
            }

            @Override
            public RandomSet[] newArray(int size) {
                return new RandomSet[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.code);
        dest.writeInt(this.randomOrder);
        dest.writeInt(this.firstSide);
        dest.writeInt(this.limit);
        dest.writeByte((byte) (this.speakTitle ? 1 : 0));
        dest.writeString(this.title);
        dest.writeBundle(this.extras);
    }

    /**
     * Must stay in step with writeToParcel; subclass constructors continue reading from where this
     * one stops.
     */
    protected Set(Parcel in) {
        this.type = in.readInt();
        this.code = in.readInt();
        this.randomOrder = in.readInt();
        this.firstSide = in.readInt();
        this.limit = in.readInt();
        this.speakTitle = in.readByte() != 0;
        this.title = in.readString();
        this.extras = in.readBundle();
    }

    public static final Creator<Set> CREATOR = new Creator<Set>() {
        @Override
        public Set createFromParcel(Parcel source) {
            return new Set(source);
        }

        @Override
        public Set[] newArray(int size) {
            return new Set[size];
        }
    };
}
