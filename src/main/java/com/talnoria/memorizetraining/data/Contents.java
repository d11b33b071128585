/*
 * Holds one record of content data for a user: identifiers, names, the teacher's image, lecture
 * and progress counts, date strings and several int or string flags. All values are set through
 * the eighteen-argument constructor. Afterwards only teacherImg, lectureCount, mp3YN and language
 * can change through setters; the other fields keep their constructed values.
 */
package com.talnoria.memorizetraining.data;

public class Contents {
    private int id;
    private String userID;
    private String purchaseID;
    private String contentsID;
    private String contentsName;
    private String teacherName;
    private String teacherImg;
    private int lectureCount;
    /**
     * isNew, isSample and isEnable are kept as ints rather than booleans and returned unchanged,
     * so callers compare the raw numbers.
     */
    private int isNew;
    private int isSample;
    private int isEnable;
    /**
     * The three dates are kept as strings exactly as given; nothing here parses them or checks
     * their format.
     */
    private String enableDate;
    private String purchaseDate;
    private String lastDate;
    private int progressCount;
    private String bizCode;
    private String mp3YN;
    private String language;

    /**
     * Arguments map to fields purely by position, so callers must pass the int flags as isNew,
     * isSample, isEnable and the dates as enableDate, purchaseDate, lastDate; nothing checks for
     * null strings.
     */
    public Contents(int id, String userID, String purchaseID, String contentsID, String contentsName, String teacherName, String teacherImg, int lectureCount, int isNew, int isSample, int isEnable, String enableDate, String purchaseDate, String lastDate, int progressCount, String bizCode,String mp3YN,String language) {
        this.id = id;
        this.userID = userID;
        this.purchaseID = purchaseID;
        this.contentsID = contentsID;
        this.contentsName = contentsName;
        this.teacherName = teacherName;
        this.teacherImg = teacherImg;
        this.lectureCount = lectureCount;
        this.isNew = isNew;
        this.isSample = isSample;
        this.isEnable = isEnable;
        this.enableDate = enableDate;
        this.purchaseDate = purchaseDate;
        this.lastDate = lastDate;
        this.progressCount = progressCount;
        this.bizCode = bizCode;
        this.mp3YN = mp3YN;
        this.language = language;
    }

    /**
     * Named getID, unlike the getId getters in Lecture and the Parcelable classes.
     */
    public int getID() {
        return id;
    }

    public String getUserID() {
        return userID;
    }

    public String getPurchaseID() {
        return purchaseID;
    }

    public String getContentsID() {
        return contentsID;
    }

    public String getContentsName() {
        return contentsName;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTeacherImg() {
        return teacherImg;
    }

    public void setTeacherImg(String teacherImg) {
        this.teacherImg = teacherImg;
    }

    public int getLectureCount() {
        return lectureCount;
    }

    public void setLectureCount(int lectureCount) {
        this.lectureCount = lectureCount;
    }

    public int getIsNew() {
        return isNew;
    }

    public int getIsSample() {
        return isSample;
    }

    public String getEnableDate() {
        return enableDate;
    }

    public int getIsEnable() {
        return isEnable;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public int getProgressCount() {
        return progressCount;
    }

    public String getBizCode() {
        return bizCode;
    }
    public String getMp3YN()
    {
        return this.mp3YN;
    }

    public void setMp3YN(String mp3YN)
    {
        this.mp3YN = mp3YN;
    }
    public String getLanguage() {
        return this.language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
}
