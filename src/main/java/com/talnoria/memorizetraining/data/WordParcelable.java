/*
 * Vocabulary entry that can be sent between Android components as a Parcelable. It holds word and
 * meaning text, example sentences, four sound strings, an explanation text, the owning lecture id
 * and a text size. writeToParcel writes three ints and then nine strings, and the Parcel
 * constructor reads them back in that order. CREATOR calls that constructor; with getters only,
 * the entry keeps its constructed values.
 */
package com.talnoria.memorizetraining.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WordParcelable implements Parcelable {
    private int id;
    private int lectureID;
    private int vocaTextSize;
    private String word;
    private String meaning;
    private String wordEx;
    private String meaningEx;
    private String wordSound;
    private String meaningSound;
    private String wordExSound;
    private String meaningExSound;
    private String explainContext;

    /**
     * Read order must mirror writeToParcel: id, lectureID, vocaTextSize, then the nine strings
     * from word through explainContext.
     */
    public WordParcelable(Parcel in) {
        this.id = in.readInt();
        this.lectureID = in.readInt();
        this.vocaTextSize = in.readInt();
        this.word = in.readString();
        this.meaning = in.readString();
        this.wordEx = in.readString();
        this.meaningEx = in.readString();
        this.wordSound = in.readString();
        this.meaningSound = in.readString();
        this.wordExSound = in.readString();
        this.meaningExSound = in.readString();
        this.explainContext = in.readString();
    }

    /**
     * Parameter order differs from parcel order: vocaTextSize is the eleventh argument here, after
     * the four sound strings, but the third value in the parcel, so callers must follow this
     * signature rather than the field order.
     */
    public WordParcelable(int id, int lectureID, String word, String meaning, String wordEx, String meaningEx, String wordSound, String meaningSound, String wordExSound, String meaningExSound, int vocaTextSize,String explainContext) {
        this.id = id;
        this.lectureID = lectureID;
        this.vocaTextSize = vocaTextSize;
        this.word = word;
        this.meaning = meaning;
        this.wordEx = wordEx;
        this.meaningEx = meaningEx;
        this.wordSound = wordSound;
        this.meaningSound = meaningSound;
        this.wordExSound = wordExSound;
        this.meaningExSound = meaningExSound;
        this.explainContext = explainContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(lectureID);
        dest.writeInt(vocaTextSize);
        dest.writeString(word);
        dest.writeString(meaning);
        dest.writeString(wordEx);
        dest.writeString(meaningEx);
        dest.writeString(wordSound);
        dest.writeString(meaningSound);
        dest.writeString(wordExSound);
        dest.writeString(meaningExSound);
        dest.writeString(explainContext);
    }

    /**
     * Lets Intent extras and Bundles rebuild single entries and arrays; newArray only allocates,
     * leaving every slot null.
     */
    public static final Parcelable.Creator<WordParcelable> CREATOR  = new Parcelable.Creator<WordParcelable>() {
        @Override
        public WordParcelable createFromParcel(Parcel source) {
            return new WordParcelable(source);
        }

        @Override
        public WordParcelable[] newArray(int size) {
            return new WordParcelable[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getLectureID() {
        return this.lectureID;
    }
    public String getMeaning() {
        return meaning;
    }

    public String getMeaningEx() {
        return meaningEx;
    }

    public String getMeaningExSound() {
        return meaningExSound;
    }

    public String getMeaningSound() {
        return meaningSound;
    }

    public String getWord() {
        return word;
    }

    public String getWordEx() {
        return wordEx;
    }

    public String getWordExSound() {
        return wordExSound;
    }

    public String getWordSound() {
        return wordSound;
    }

    public int getVocaTextSize() {
        return vocaTextSize;
    }

    public String getExplainContext() {return  this.explainContext;}
}
