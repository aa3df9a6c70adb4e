package com.bravolor.mainmodel.helper.training;

import android.os.Parcel;
import android.os.Parcelable;

public class FlashcardItem implements Parcelable {

    public boolean marked = false;
    private boolean learned, answerRevealed, flipped = false;
    private int cardId;

    public FlashcardItem(int cardId) {
        this.cardId = cardId;
        this.learned = false;
    }

    public void toggleMarked() {
        marked = !marked;
    }

    public int getCardId() { return cardId; }

    public boolean isLearned() {
        return learned;
    }

    public boolean isAnswerRevealed() { return answerRevealed; }

    public boolean isMarked() {
        return marked;
    }

    public boolean isFlipped() { return flipped; }

    public void reset() {
        marked = learned = answerRevealed = this.flipped = false;
    }

    public void hideAnswer() {
        answerRevealed = false;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public void revealAnswer() {
        answerRevealed = true;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.learned ? 1 : 0));
        dest.writeInt(this.cardId);
        dest.writeByte((byte) (this.answerRevealed ? 1 : 0));
        dest.writeByte((byte) (this.marked ? 1 : 0));
        dest.writeByte((byte) (this.flipped ? 1 : 0));
    }

    protected FlashcardItem(Parcel in) {
        this.learned = in.readByte() != 0;
        this.cardId = in.readInt();
        this.answerRevealed = in.readByte() != 0;
        this.marked = in.readByte() != 0;
        this.flipped = in.readByte() != 0;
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
