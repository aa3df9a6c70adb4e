/*
 * Holds the Parcelable answer state of one quiz question: its id plus answered and correct flags.
 * reset clears both flags and keeps the id.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionItem implements Parcelable {

    private boolean answered, correct;
    private int questionId;

    public QuestionItem(int questionId) {
        this.questionId = questionId;
        this.answered = false;
        this.correct = false;
    }

    public int getQuestionId() { return questionId; }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isCorrect() { return correct; }

    /**
     * Resets only the two flags; questionId stays the same.
     */
    public void reset() {
        answered = correct = false;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order written: questionId, answered, correct. The parcel constructor reads them back in
        // the same order, so the two must change together.
        dest.writeInt(this.questionId);
        dest.writeByte((byte) (this.answered ? 1 : 0));
        dest.writeByte((byte) (this.correct ? 1 : 0));
    }

    protected QuestionItem(Parcel in) {
        this.questionId = in.readInt();
        this.answered = in.readByte() != 0;
        this.correct = in.readByte() != 0;
    }

    public static final Creator<QuestionItem> CREATOR = new Creator<QuestionItem>() {
        @Override
        public QuestionItem createFromParcel(Parcel source) {
            return new QuestionItem(source);
        }

        @Override
        public QuestionItem[] newArray(int size) {
            return new QuestionItem[size];
        }
    };
}
