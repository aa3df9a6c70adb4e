/*
 * Holds the session state of one flashcard as a Parcelable: the card id plus turned, answerSeen,
 * known and seen flags. turnOver toggles the turned flag. reset clears all four flags but keeps
 * the id.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Parcel;
import android.os.Parcelable;

public class FlashcardItem implements Parcelable {

    /**
     * Public, so callers may also set it directly rather than only through turnOver.
     */
    public boolean turned = false;
    private boolean answerSeen, known, seen = false;
    private int cardId;

    public FlashcardItem(int cardId) {
        this.cardId = cardId;
        this.answerSeen = false;
    }

    public void turnOver() {
        turned = !turned;
    }

    public int getCardId() { return cardId; }

    public boolean isAnswerSeen() {
        return answerSeen;
    }

    public boolean isKnown() { return known; }

    public boolean isTurned() {
        return turned;
    }

    public boolean isSeen() { return seen; }

    /**
     * Clears all four flags in one chained assignment; cardId is untouched.
     */
    public void reset() {
        turned = answerSeen = known = this.seen = false;
    }

    public void markUnknown() {
        known = false;
    }

    public void setAnswerSeen(boolean answerSeen) {
        this.answerSeen = answerSeen;
    }

    public void markKnown() {
        known = true;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.answerSeen ? 1 : 0));
        dest.writeInt(this.cardId);
        dest.writeByte((byte) (this.known ? 1 : 0));
        dest.writeByte((byte) (this.turned ? 1 : 0));
        dest.writeByte((byte) (this.seen ? 1 : 0));
    }

    /**
     * Any non-zero byte reads as true.
     */
    protected FlashcardItem(Parcel in) {
        this.answerSeen = in.readByte() != 0;
        this.cardId = in.readInt();
        this.known = in.readByte() != 0;
        this.turned = in.readByte() != 0;
        this.seen = in.readByte() != 0;
    }

    public static final Creator<FlashcardItem> CREATOR = new Creator<FlashcardItem>() {
        @Override
        public FlashcardItem createFromParcel(Parcel source) {
            return new FlashcardItem(source);
        }

        @Override
        public FlashcardItem[] newArray(int size) {
            return new FlashcardItem[size];
        }
    };
}
