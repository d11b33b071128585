/*
 * Lecture entry holding a numeric id, a title and two string flags, which getMp3YN and
 * getExplainYN return exactly as passed to the constructor, with no parsing or validation.
 */
package com.talnoria.memorizetraining.data;

public class Lecture {
    private int id;
    private String title;
    private String lecture_mp3_yn;
    private String lecture_explain_yn;

    public Lecture(int id, String title, String lecture_mp3_yn,String lecture_explain_yn) {
        this.id = id;
        this.title = title;
        this.lecture_mp3_yn = lecture_mp3_yn;
        this.lecture_explain_yn = lecture_explain_yn;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMp3YN()
    {
        return this.lecture_mp3_yn;
    }
    public String getExplainYN()
    {
        return this.lecture_explain_yn;
    }
}
