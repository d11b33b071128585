/*
 * Manages the app's local SQLite storage through one shared instance holding two handles. commonDB
 * is a single common.sqlite under the app files directory; it holds the per-user contents
 * catalogue, per-lecture completion marks and notification schedules. contentsDB is one
 * contents.sqlite per content set, holding its lectures, words, per-word progress and words marked
 * unknown. The constructor creates or extends the common schema and installs the bundled samples,
 * createContentsDB builds a content file from downloaded lectures and words, and setContentsDB
 * picks the file that later lecture, word, progress and test queries read. setContentsDB must run
 * before the methods that read mContents, and the user ID read at construction stays fixed until
 * disposeInstance drops the instance.
 */
package com.talnoria.memorizetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.data.Contents;
import com.talnoria.memorizetraining.data.Lecture;
import com.talnoria.memorizetraining.data.Notification;
import com.talnoria.memorizetraining.data.WordParcelable;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Calling the public constructor directly opens another common.sqlite handle and reruns the sample
 * setup, whereas getInstance reuses one object for the whole process.
 */
public class DBPool {

    /**
     * Opened once in the constructor and closed only by disposeInstance.
     */
    private SQLiteDatabase commonDB;
    /**
     * Handle to the content file opened last. setContentsDB, createContentsDB and each sample pass
     * of the constructor close it and reopen it, so every lecture, word, progress and unknown
     * query acts on whichever file was opened most recently.
     */
    private SQLiteDatabase contentsDB;
    private static DBPool _dbPool = null;
    private String appPath;
    /**
     * Read from shared preferences only in the constructor. It scopes every contents and
     * contents_progress query and names the user's folder, so a changed user ID takes effect only
     * after disposeInstance and a fresh getInstance.
     */
    private String mUserID;
    /**
     * Taken from the Contents passed to setContentsDB, also for samples, and used with mContents
     * to key common-table writes for the current set.
     */
    private String mPurchaseID;
    /**
     * Null until setContentsDB runs; methods that call mContents.getContentsID() throw
     * NullPointerException before then.
     */
    private Contents mContents;

    /**
     * Folder name used in place of a purchase ID for every bundled sample, both when the
     * constructor copies them and when setContentsDB opens one.
     */
    private static final String SAMPLE_PURCHASE_ID = "sample";
    /**
     * Pads the sample number to two digits, e.g. 3 becomes sample_03; the result serves as
     * contents_id, as teacher_picture and as the asset base name.
     */
    private static final String SAMPLE_CONTENTS_ID_FORMAT = "sample_%02d";
    private static final String CONTENTS_DB_FILE_NAME = "contents.sqlite";
    /**
     * Filled with appPath, user ID and purchase ID; callers append the contents ID, so user u1,
     * purchase p9 and contents c3 give <appPath>/u1/p9/c3, and "/contents.sqlite" is added after
     * that.
     */
    public static final String CONTENTS_DB_PATH_FORMAT = "%s/%s/%s/";
    private static final String COMMON_DB_FILE_NAME = "common.sqlite";
    /**
     * Samples are numbered 1 through this value by the constructor loop.
     */
    private static final int SAMPLE_COUNT = 4;

    /**
     * Creates the instance on the first call using that context; later calls ignore the context
     * argument and return the same object.
     */
    public static DBPool getInstance(Context context) {
        if (_dbPool == null) _dbPool = new DBPool(context);
        return _dbPool;
    }
    /**
     * Closes both handles and clears the field, so the next getInstance reopens the files and
     * rereads the user ID; with no instance it only leaves the field null.
     */
    public static void disposeInstance() {
        if (_dbPool != null) {
            _dbPool.commonDB.close();
            if (_dbPool.contentsDB != null) _dbPool.contentsDB.close();
        }
        _dbPool = null;
    }

    public String getAppPath() {
        return appPath;
    }
    /**
     * Disables every purchased (is_sample 0) row of the current user, which hides them from
     * getAllContents until updateContentsEnabled sets enable back to 1 per purchase. Sample rows
     * are not touched, so they stay listed.
     */
    public void resetEnable() {
        commonDB.execSQL("update contents set enable = 0 where user_id = ? and is_sample = 0",
                new String[]{mUserID});

    }
    /**
     * Acts on every contents row of the purchase for this user, since one purchase ID can have
     * several contents IDs; getAllContents lists a row only when the stored value is 1.
     */
    public void updateContentsEnabled(String purchaseID, int enabled) {
        commonDB.execSQL("update contents set enable = ? where user_id = ? and purchase_id = ?",
                new String[]{String.valueOf(enabled), mUserID, purchaseID});
    }
    /**
     * Joins the user's non-sample purchase IDs with commas, e.g. rows p1 and p2 give "p1,p2", and
     * no rows give an empty string. A purchase with several contents rows appears once per row.
     */
    public String getContentsOwnIds() {
        StringBuilder sb = new StringBuilder();
        Cursor cursor = commonDB.query(
                "contents",
                new String[]{"purchase_id"},
                "user_id = ? and is_sample = 0",
                new String[]{mUserID},
                null, null, null, null
        );
        while (cursor.moveToNext()) {
            sb.append(cursor.getString(cursor.getColumnIndex("purchase_id")));
            // isLast keeps a comma from being appended after the final row.
            if (!cursor.isLast()) sb.append(",");
        }
        cursor.close();
        return sb.toString();
    }
    /**
     * Switches the active content file and records the set that common-table writes refer to.
     * CREATE_IF_NECESSARY creates a missing file empty, and checkContentsDB then gives it lecture
     * and word tables only; progress and unknown exist only if createContentsDB or the constructor
     * made them earlier.
     */
    public void setContentsDB(Contents contents) {
        mContents = contents;
        mPurchaseID = contents.getPurchaseID();
        // Closing first leaves at most one content handle open at a time.
        if (contentsDB != null) contentsDB.close();
        if (mContents.getIsSample() == 1) {
            // Samples are opened from the shared sample folder by contents ID, matching where the
            // constructor copied them, not from the folder of the row's purchase ID.
            String contentsDBFilePath = String.format(CONTENTS_DB_PATH_FORMAT, appPath, mUserID, SAMPLE_PURCHASE_ID)
                    + mContents.getContentsID();
            contentsDB = SQLiteDatabase.openDatabase(contentsDBFilePath + "/" + CONTENTS_DB_FILE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
        } else {
            String contentsDBFilePath = String.format(CONTENTS_DB_PATH_FORMAT, appPath, mUserID, mPurchaseID)
                    + mContents.getContentsID();
            contentsDB = SQLiteDatabase.openDatabase(contentsDBFilePath + "/" + CONTENTS_DB_FILE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
        }
        // Makes sure lecture and word have every column the read methods fetch by name, even for a
        // file whose tables lack some of them.
        checkContentsDB();

    }
    /**
     * Creates lecture and word when absent, then adds any of four optional columns missing from
     * existing tables. The defaults give existing rows an mp3 flag of 'Y', an explain flag of 'N',
     * a text size of 1 and an empty explain text.
     */
    public void checkContentsDB() {
        contentsDB.execSQL(
                "create table if not exists lecture(" +
                        "_id integer primary key autoincrement, " +
                        "title text not null,"+
                        "lecture_mp3_yn text,lecture_explain_yn text)"
        );
        boolean isExistLectureColumn = false;
        Cursor mp3YnCursor = contentsDB.rawQuery(
                "PRAGMA table_info('lecture')", null);
        while (mp3YnCursor.moveToNext()) {
            if (mp3YnCursor.getString(1).equals("lecture_mp3_yn")) {
                isExistLectureColumn = true;
                break;
            }
        }
        mp3YnCursor.close();
        if (!isExistLectureColumn)
            contentsDB.execSQL(
                    "alter table lecture add column lecture_mp3_yn text default 'Y'"
            );
        // The flag is reused for the second check on the same table; without this reset, finding
        // the first column would skip adding the second one.
        isExistLectureColumn = false;
        Cursor explainYnCursor = contentsDB.rawQuery(
                "PRAGMA table_info('lecture')", null);
        while (explainYnCursor.moveToNext()) {
            if (explainYnCursor.getString(1).equals("lecture_explain_yn")) {
                isExistLectureColumn = true;
                break;
            }
        }
        explainYnCursor.close();
        if (!isExistLectureColumn)
            contentsDB.execSQL(
                    "alter table lecture add column lecture_explain_yn text default 'N'"
            );
        // word._id is autoincrement and unique across all lectures of one file; progress and
        // unknown refer to it through word_id.
        contentsDB.execSQL(
                "create table if not exists word(" +
                        "_id integer primary key autoincrement, " +
                        "lecture_id integer not null, " +
                        "word text not null, " +
                        "meaning text not null, " +
                        "word_ex text not null, " +
                        "meaning_ex text not null, " +
                        "word_sound text not null, " +
                        "meaning_sound text not null, " +
                        "word_ex_sound text not null, " +
                        "meaning_ex_sound text not null,"+
                        "voca_text_size integer not null,"+
                        "explain_context text)"
        );
        boolean isExistColumn = false;
        Cursor cursor = contentsDB.rawQuery(
                "PRAGMA table_info('word')", null);
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equals("voca_text_size")) {
                isExistColumn = true;
                break;
            }
        }
        cursor.close();
        if (!isExistColumn)
            contentsDB.execSQL(
                    "alter table word add column voca_text_size integer default '1'"
            );

        boolean isExistExplain = false;
        Cursor explainCursor = contentsDB.rawQuery(
                "PRAGMA table_info('word')", null);
        while (explainCursor.moveToNext()) {
            if (explainCursor.getString(1).equals("explain_context")) {
                isExistExplain = true;
                break;
            }
        }
        explainCursor.close();
        if (!isExistExplain)
            contentsDB.execSQL(
                    "alter table word add column explain_context text default ''"
            );

    }
    /**
     * Writes a downloaded set into <appPath>/<user>/<purchase>/<contents>/contents.sqlite, adds
     * the progress and unknown tables, then inserts each lecture under its own ID followed by that
     * lecture's words. Nothing happens when the user ID equals the preference default. Lectures go
     * in by plain insert with an explicit _id, so an ID already in the file raises a constraint
     * exception; word IDs are assigned by SQLite.
     */
    public void createContentsDB(String purchaseID, String contentsID, Map<Lecture, ArrayList<WordParcelable>> lectureWordsMap) {
        if (!mUserID.equals(Define.PREF_USER_ID_DEFAULT)) {
            String contentsDBFilePath = String.format(CONTENTS_DB_PATH_FORMAT, appPath, mUserID, purchaseID)
                    + contentsID;

            File file = new File(contentsDBFilePath);
            // mkdirs creates the user, purchase and contents folders when they are missing, which
            // SQLite needs before it can create the file inside them.
            if (!file.exists()) file.mkdirs();
            // The previous contentsDB is closed and replaced. On return contentsDB points at the
            // new file while mContents still describes the content set earlier.
            if (contentsDB != null) contentsDB.close();
            contentsDB = SQLiteDatabase.openDatabase(contentsDBFilePath + "/" + CONTENTS_DB_FILE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
            checkContentsDB();
            // The (lecture_id, word_id, type) key makes a word count once per type, which
            // checkProgress relies on together with CONFLICT_IGNORE.
            contentsDB.execSQL(
                    "create table if not exists progress(" +
                            "_id integer primary key autoincrement, " +
                            "lecture_id integer not null, " +
                            "word_id integer not null, " +
                            "type integer not null, " +
                            "UNIQUE(lecture_id, word_id, type)" +
                            ")"
            );
            // The (lecture_id, word_id) key lets addToUnKnown be repeated without adding rows.
            contentsDB.execSQL(
                    "create table if not exists unknown(" +
                            "_id integer primary key autoincrement, " +
                            "lecture_id integer not null, " +
                            "word_id integer not null, " +
                            "UNIQUE(lecture_id, word_id)" +
                            ")"
            );

            // Iteration order follows the map's own ordering. Lecture rows keep their given IDs
            // regardless, but word _ids follow insertion order, and getFirstWordID, getLastWordID
            // and getLastProgressByLectureID treat that order as the word order.
            for (Lecture lecture : lectureWordsMap.keySet()) {
                contentsDB.execSQL(
                        "insert into lecture(_id, title, lecture_mp3_yn , lecture_explain_yn) values(?, ?, ?, ?)",
                        new String[]{String.valueOf(lecture.getId()), lecture.getTitle(), lecture.getMp3YN(), lecture.getExplainYN()}
                );
                ArrayList<WordParcelable> wordList = lectureWordsMap.get(lecture);
                for (WordParcelable wordParcelable : wordList) {
                    // lecture_id is taken from the word object, not from the map key it is listed
                    // under.
                    contentsDB.execSQL(
                            "insert into word(lecture_id, word, meaning, word_ex, meaning_ex, word_sound, meaning_sound, word_ex_sound, meaning_ex_sound,voca_text_size, explain_context) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)",
                            new String[]{
                                    String.valueOf(wordParcelable.getLectureID()),
                                    wordParcelable.getWord(),
                                    wordParcelable.getMeaning(),
                                    wordParcelable.getWordEx(),
                                    wordParcelable.getMeaningEx(),
                                    wordParcelable.getWordSound(),
                                    wordParcelable.getMeaningSound(),
                                    wordParcelable.getWordExSound(),
                                    wordParcelable.getMeaningExSound(),
                                    String.valueOf(wordParcelable.getVocaTextSize()),
                                    wordParcelable.getExplainContext()
                            }
                    );
                }
            }
        }
    }

    /**
     * Deletes the files directly inside the content folder, then the folder itself. Returns true
     * only when the folder existed and its own delete succeeded, so a folder still holding a
     * subfolder gives false; the default user ID also gives false without touching disk.
     */
    private boolean deleteContentsDB(String purchaseID, String contentsID) {
        boolean result = false;
        if (!mUserID.equals(Define.PREF_USER_ID_DEFAULT)) {
            String contentsDBFilePath = String.format(CONTENTS_DB_PATH_FORMAT, appPath, mUserID, purchaseID)
                    + contentsID;
            File path = new File(contentsDBFilePath);
            if (path.exists()) {
                for (File file : path.listFiles())file.delete();
                result = path.delete();
            }
        }
        return result;
    }

    /**
     * Opens or creates common.sqlite and ensures its tables, indexes and added columns. Then, for
     * each bundled sample, it copies the asset if needed, registers it in contents and prepares
     * its content file. Each step skips existing data (create if not exists, column checks, copy
     * only when missing, ignore on conflict), so building a new instance after disposeInstance
     * leaves stored rows and files as they were.
     */
    public DBPool(Context context) {
        appPath = context.getFilesDir().getAbsolutePath();
        mUserID = SharedPreferenceHelper.getUserID(context);
        String commonDBFilePath = appPath + "/" + COMMON_DB_FILE_NAME;
        commonDB = SQLiteDatabase.openDatabase(commonDBFilePath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
        // One row per user, purchase and contents ID; the UNIQUE triple is what lets sample
        // registration ignore repeats. Downloaded sets take enable 1 and is_sample 0 from the
        // defaults unless insertContents supplies values, and last_date holds the epoch
        // milliseconds written by updateLastDate.
        commonDB.execSQL(
                "create table if not exists contents(" +
                        "_id integer primary key autoincrement, " +
                        "user_id text not null," +
                        "purchase_id text not null," +
                        "contents_id text not null," +
                        "contents_name text," +
                        "teacher_name text," +
                        "teacher_picture text," +
                        "lecture_count integer default 0," +
                        "is_new integer default 0," +
                        "is_sample integer default 0," +
                        "enable integer default 1," +
                        "enable_date date," +
                        "purchase_date date," +
                        "last_date date," +
                        "biz_code text default ENGDANGI," +
                        "course_mp3_yn text default Y," +
                        "course_language text default 1," +
                        "UNIQUE(user_id, purchase_id, contents_id)" +
                        ")"
        );
        // idx_contents1 matches lookups by user, purchase and contents ID, and idx_contents2
        // covers the two date columns that getAllContents sorts by.
        commonDB.execSQL(
                "create index if not exists idx_contents1 " +
                        "on contents(user_id, purchase_id, contents_id)"
        );
        commonDB.execSQL(
                "create index if not exists idx_contents2 " +
                        "on contents(last_date, purchase_date)"
        );

        // for db update (User db biz_code added)
        boolean isExist = false;
        Cursor cursor = commonDB.rawQuery(
                "PRAGMA table_info('contents')", null);
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equals("biz_code")) {
                isExist = true;
                break;
            }
        }
        cursor.close();
        if (!isExist)
            commonDB.execSQL(
                    "alter table contents add column biz_code text default 'ENGDANGI'"
            );

        // for db update (User db course_mp3_yn added)
        isExist = false;
        // The same cursor variable is reused for each column check, and each earlier cursor is
        // closed before the reassignment.
        cursor = commonDB.rawQuery(
                "PRAGMA table_info('contents')", null);
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equals("course_mp3_yn")) {
                isExist = true;
                break;
            }
        }
        cursor.close();
        if (!isExist)
            commonDB.execSQL(
                    "alter table contents add column course_mp3_yn text default 'Y'"
            );


        // for db update (User db course_language added)
        isExist = false;
        cursor = commonDB.rawQuery(
                "PRAGMA table_info('contents')", null);
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equals("course_language")) {
                isExist = true;
                break;
            }
        }
        cursor.close();
        if (!isExist)
            commonDB.execSQL(
                    "alter table contents add column course_language text default '1'"
            );

        // Records which progress types are finished per user, purchase, content and lecture.
        // getAllContents counts these rows per type as progress_count, and the UNIQUE key makes
        // checkContentsProgress repeatable; lecture_id is text here while the content files store
        // it as an integer.
        commonDB.execSQL(
                "create table if not exists contents_progress(" +
                        "_id integer primary key autoincrement, " +
                        "user_id text not null, " +
                        "purchase_id text not null," +
                        "contents_id text not null, " +
                        "lecture_id text not null, " +
                        "type integer not null," +
                        "UNIQUE(user_id, purchase_id, contents_id, lecture_id, type)" +
                        ")"
        );
        commonDB.execSQL(
                "create index if not exists idx_contents_progress1 " +
                        "on contents_progress(user_id, purchase_id, contents_id)"
        );
        // Has no user_id column, so schedules are not separated by user; dow, hour and minute are
        // stored as the Notification gives them, and is_on as 0 or 1.
        commonDB.execSQL(
                "create table if not exists notifications(" +
                        "_id integer primary key autoincrement, " +
                        "is_on integer not null, " +
                        "dow integer not null, " +
                        "hour integer not null, " +
                        "minute integer not null" +
                        ")"
        );

            // Runs on every construction; repeating it is harmless because the copy, the
            // registration and the table creation all skip data that already exists.
            for (int i = 1; i <= SAMPLE_COUNT; i++) {
                String contentsID = String.format(SAMPLE_CONTENTS_ID_FORMAT, i);
                // The asset name is built from contentsID, so i = 1 gives "sample_01.sqlite". The
                // file is copied to "<appPath>/<userID>/sample/sample_01/contents.sqlite".
                String contentsDBFileName = contentsID + ".sqlite";
                String contentsDBFilePath = String.format(CONTENTS_DB_PATH_FORMAT, appPath, mUserID, SAMPLE_PURCHASE_ID)
                        + contentsID;
                File file = new File(contentsDBFilePath);
                if (!file.exists()) file.mkdirs();
                // copy the bundled sample database from assets on first use
                File contentsDBFile = new File(contentsDBFilePath + "/" + CONTENTS_DB_FILE_NAME);
                // An existing file is never overwritten, so a sample's progress and unknown marks
                // survive later constructions.
                if (!contentsDBFile.exists()) {
                    try (InputStream is = context.getAssets().open(contentsDBFileName);
                         FileOutputStream fos = new FileOutputStream(contentsDBFile)) {
                        int read;
                        // Copies in 4096-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[4096];
                        while ((read = is.read(buffer)) != -1) fos.write(buffer, 0, read);
                    } catch (Exception e) {
                        // A failed copy is only logged and the loop continues. If no file was
                        // written, the open below creates an empty one, which checkContentsDB
                        // gives empty lecture and word tables.
                        Log.e("error",e.getLocalizedMessage());
                    }

                }

                // Registration row for the sample; teacher_picture carries the contents ID, and
                // every sample is recorded with two lectures.
                ContentValues values = new ContentValues();
                values.put("user_id", mUserID);
                values.put("purchase_id", SAMPLE_PURCHASE_ID);
                values.put("contents_id", contentsID);
                values.put("teacher_picture", contentsID);
                // Display name and teacher are fixed per sample number, and the final branch
                // covers 4 and any higher number.
                if (i == 1) {
                    values.put("contents_name", "[맛보기] 초단기 LC 기초 완성의 진수");
                    values.put("teacher_name", "박지훈");
                } else if (i == 2) {
                    values.put("contents_name", "[맛보기] 토익단기학교 시작반");
                    values.put("teacher_name", "이서연");
                } else if (i == 3) {
                    values.put("contents_name", "[맛보기] Part 7 완전 정복 [실전독해 10일 완성]");
                    values.put("teacher_name", "최민호");
                } else {
                    values.put("contents_name", "[맛보기] 한달만에 끝내는 토익 시작반 [전반부]");
                    values.put("teacher_name", "한다인");
                }
                values.put("lecture_count", 2);
                values.put("is_sample", 1);
                // enable_date is the string "0" for samples, and enable is not put, so the column
                // default of 1 applies.
                values.put("enable_date", "0");
                values.put("biz_code", Define.BIZ_CODE_DEFAULT);
                values.put("course_mp3_yn", Define.DEFAULT_MP3_YN);
                values.put("course_language", Define.DEFAULT_COURSE_LANGUAGE);

                // CONFLICT_IGNORE leaves an existing sample row unchanged, including its enable
                // flag and last_date, so repeated construction neither duplicates nor resets
                // samples.
                commonDB.insertWithOnConflict(
                        "contents",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
                );

                // Each iteration closes and reassigns contentsDB, so after the constructor it points
                // at the last sample until setContentsDB or createContentsDB is called.
                if (contentsDB != null) contentsDB.close();
                contentsDB = SQLiteDatabase.openDatabase(contentsDBFilePath + "/" + CONTENTS_DB_FILE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
                // Brings the copied asset's tables up to the column set the readers expect before
                // the progress and unknown tables are added.
                checkContentsDB();
                contentsDB.execSQL(
                        "create table if not exists progress(" +
                                "_id integer primary key autoincrement, " +
                                "lecture_id integer not null, " +
                                "word_id integer not null, " +
                                "type integer not null, " +
                                "UNIQUE(lecture_id, word_id, type)" +
                                ")"
                );
                contentsDB.execSQL(
                        "create table if not exists unknown(" +
                                "_id integer primary key autoincrement, " +
                                "lecture_id integer not null, " +
                                "word_id integer not null, " +
                                "UNIQUE(lecture_id, word_id)" +
                                ")"
                );
        }
    }

    /**
     * Plain insert of all sixteen columns from the Contents object, taking the user ID from the
     * object rather than from mUserID. A row with the same user, purchase and contents IDs
     * violates the UNIQUE key and makes execSQL throw, so installing the same set again needs the
     * old row removed first, for example by deleteContents.
     */
    public void insertContents(Contents contents) {
        commonDB.execSQL(
                "insert into contents(" +
                        "user_id, " +
                        "purchase_id, " +
                        "contents_id, " +
                        "contents_name, " +
                        "teacher_name, " +
                        "teacher_picture, " +
                        "lecture_count, " +
                        "is_new, " +
                        "is_sample, " +
                        "enable, " +
                        "enable_date, " +
                        "purchase_date, " +
                        "last_date, " +
                        "biz_code, " +
                        "course_mp3_yn," +
                        "course_language " +
                        ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?)",
                new String[]{
                        contents.getUserID(),
                        contents.getPurchaseID(),
                        contents.getContentsID(),
                        contents.getContentsName(),
                        contents.getTeacherName(),
                        contents.getTeacherImg(),
                        String.valueOf(contents.getLectureCount()),
                        String.valueOf(contents.getIsNew()),
                        String.valueOf(contents.getIsSample()),
                        String.valueOf(contents.getIsEnable()),
                        contents.getEnableDate(),
                        contents.getPurchaseDate(),
                        contents.getLastDate(),
                        contents.getBizCode(),
                        contents.getMp3YN(),
                        contents.getLanguage()

                }
        );

    }
    /**
     * Removes the catalogue row and every lecture completion mark of that set for the current
     * user, then the content folder. The return value reflects only the folder removal, so true
     * means the folder existed and was deleted.
     */
    public boolean deleteContents(String purchaseID, String contentsID) {
        commonDB.execSQL(
                "delete from contents where user_id = ? and purchase_id = ? and contents_id = ?",
                new String[]{mUserID, purchaseID, contentsID}
        );
        commonDB.execSQL(
                "delete from contents_progress where user_id = ? and purchase_id = ? and contents_id = ?",
                new String[]{mUserID, purchaseID, contentsID}
        );
        return deleteContentsDB(purchaseID, contentsID);

    }

    /**
     * Looks only for a catalogue row for the current user, whatever its enable flag and whether or
     * not the content file exists on disk.
     */
    public boolean isContentsDownloaded(String purchaseID, String contentsID) {
        boolean result = false;
        Cursor cursor = commonDB.rawQuery(
                "select * from contents where user_id = ? and purchase_id = ? and contents_id = ?",
                new String[]{mUserID, purchaseID, contentsID}
        );
        if (cursor.moveToFirst()) result = true;
        cursor.close();
        return result;
    }
    /**
     * Lists the user's enabled sets, each with progress_count, the number of contents_progress
     * rows of the given type for that set; a set with none gets 0 from count(*). Ascending
     * is_sample puts purchased sets before samples. Within each group, the set with the latest
     * last_date from updateLastDate comes first, then the newest purchase.
     */
    public ArrayList<Contents> getAllContents(int type) {
        ArrayList<Contents> contentsList = new ArrayList<>();
        // The correlated subquery binds mUserID both inside and in the outer filter, so the
        // arguments run user, type, user in placeholder order.
        Cursor cursor = commonDB.rawQuery(
                "select contents.*, " +
                        "(select count(*) from contents_progress where user_id = ? and " +
                        "user_id = contents.user_id and " +
                        "purchase_id = contents.purchase_id and " +
                        "contents_id = contents.contents_id and " +
                        "type = ?) " +
                        "as progress_count " +
                        "from contents where contents.user_id = ? and contents.enable = 1 " +
                        "order by contents.is_sample asc, contents.last_date desc, contents.purchase_date desc",
                new String[]{mUserID, String.valueOf(type), mUserID}
        );
        while (cursor.moveToNext()) {
            Contents contents = new Contents(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("user_id")),
                    cursor.getString(cursor.getColumnIndex("purchase_id")),
                    cursor.getString(cursor.getColumnIndex("contents_id")),
                    cursor.getString(cursor.getColumnIndex("contents_name")),
                    cursor.getString(cursor.getColumnIndex("teacher_name")),
                    cursor.getString(cursor.getColumnIndex("teacher_picture")),
                    cursor.getInt(cursor.getColumnIndex("lecture_count")),
                    cursor.getInt(cursor.getColumnIndex("is_new")),
                    cursor.getInt(cursor.getColumnIndex("is_sample")),
                    cursor.getInt(cursor.getColumnIndex("enable")),
                    cursor.getString(cursor.getColumnIndex("enable_date")),
                    cursor.getString(cursor.getColumnIndex("purchase_date")),
                    cursor.getString(cursor.getColumnIndex("last_date")),
                    cursor.getInt(cursor.getColumnIndex("progress_count")),
                    cursor.getString(cursor.getColumnIndex("biz_code")),
                    cursor.getString(cursor.getColumnIndex("course_mp3_yn")),
                    cursor.getString(cursor.getColumnIndex("course_language"))
            );
            contentsList.add(contents);
        }
        cursor.close();
        return contentsList;
    }
    /**
     * Returns the set last passed to setContentsDB, or null before the first call.
     */
    public Contents getContents() {
        return mContents;
    }
    /**
     * Stamps the current set with System.currentTimeMillis() as text, which getAllContents sorts
     * by to bring the set to the top of its group. Requires setContentsDB to have run first.
     */
    public void updateLastDate() {
        commonDB.execSQL(
                "update contents set last_date = ? where user_id = ? and purchase_id = ? and " +
                        "contents_id = ?",
                new String[]{
                        String.valueOf(System.currentTimeMillis()),
                        mUserID,
                        mPurchaseID,
                        mContents.getContentsID()
                }
        );
    }

    /**
     * Counts words across all lectures of the active content file; an empty table gives 0.
     */
    public int getTotalWordCounts() {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select count(*) as cnt from word",
                null
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("cnt"));
        cursor.close();
        return result;
    }
    /**
     * Counts words marked done for the type in the active file. Because of the progress key, each
     * (lecture, word, type) combination is counted once.
     */
    public int getProgressCounts(int type) {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select count(*) as cnt from progress where type = ?",
                new String[]{String.valueOf(type)}
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("cnt"));
        cursor.close();
        return result;
    }

    /**
     * Same count limited to one lecture, so repeated checkProgress calls for one word still add
     * only 1.
     */
    public int getProgressCountsByLectureID(int lectureID, int type) {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select count(*) as cnt from progress where lecture_id = ? and type = ?",
                new String[]{String.valueOf(lectureID), String.valueOf(type)}
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("cnt"));
        cursor.close();
        return result;
    }
    /**
     * Returns the highest word ID marked as practised in the lecture, or 0 when none is. Since
     * word IDs rise in insertion order, this is the furthest practised word, not the one marked
     * most recently.
     */
    public int getLastProgressByLectureID(int lectureID) {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select word_id from progress where lecture_id = ? and type = ? order by word_id desc limit 1",
                new String[]{String.valueOf(lectureID), String.valueOf(Define.TYPE_PRACTICE)}
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("word_id"));
        cursor.close();
        return result;
    }
    /**
     * Reads every lecture of the active file; there is no ORDER BY, so no order is guaranteed.
     */
    public ArrayList<Lecture> getAllLecture() {
        ArrayList<Lecture> lectureList = new ArrayList<>();
        Cursor cursor = contentsDB.query(
                false,
                "lecture",
                null,
                null, null, null, null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            Lecture lecture = new Lecture(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("lecture_mp3_yn")),
                    cursor.getString(cursor.getColumnIndex("lecture_explain_yn"))
            );
            lectureList.add(lecture);
        }
        cursor.close();
        return lectureList;
    }


    /**
     * Same mapping as getAllLecture, but the order is shuffled by SQLite's random() on each call.
     */
    public ArrayList<Lecture> getAllLectureRandom() {
        ArrayList<Lecture> lectureList = new ArrayList<>();
        Cursor cursor = contentsDB.query(
                false,
                "lecture",
                null,
                null, null, null, null,
                "Random()",
                null
        );
        while (cursor.moveToNext()) {
            Lecture lecture = new Lecture(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("lecture_mp3_yn")),
                    cursor.getString(cursor.getColumnIndex("lecture_explain_yn"))
            );
            lectureList.add(lecture);
        }
        cursor.close();
        return lectureList;
    }

    /**
     * Returns the words of one lecture, shuffled when isRandom and otherwise with no ORDER BY; an
     * unknown lecture ID gives an empty list.
     */
    public ArrayList<WordParcelable> getAllWord(int lectureID, boolean isRandom) {
        String orderBy = null;
        if (isRandom) orderBy = "Random()";
        ArrayList<WordParcelable> wordParcelableList = new ArrayList<>();
        Cursor cursor = contentsDB.query(
                false,
                "word",
                null,
                "lecture_id = ?", new String[]{String.valueOf(lectureID)}, null, null,
                orderBy,
                null
        );
        while (cursor.moveToNext()) {
            WordParcelable wordParcelable = new WordParcelable(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("lecture_id")),
                    cursor.getString(cursor.getColumnIndex("word")),
                    cursor.getString(cursor.getColumnIndex("meaning")),
                    cursor.getString(cursor.getColumnIndex("word_ex")),
                    cursor.getString(cursor.getColumnIndex("meaning_ex")),
                    cursor.getString(cursor.getColumnIndex("word_sound")),
                    cursor.getString(cursor.getColumnIndex("meaning_sound")),
                    cursor.getString(cursor.getColumnIndex("word_ex_sound")),
                    cursor.getString(cursor.getColumnIndex("meaning_ex_sound")),
                    cursor.getInt(cursor.getColumnIndex("voca_text_size")),
                    cursor.getString(cursor.getColumnIndex("explain_context"))
            );
            wordParcelableList.add(wordParcelable);
        }
        cursor.close();
        return wordParcelableList;
    }
    /**
     * Counts the words stored under the lecture; 0 when it has none.
     */
    public int getWordCounts(int lectureID) {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select count(*) as cnt from word where lecture_id = ?",
                new String[]{String.valueOf(lectureID)}
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("cnt"));
        cursor.close();
        return result;
    }
    /**
     * Returns the lowest word _id in the lecture, or 0 when it has no words. Together with
     * getLastWordID it bounds the lecture's ID range, e.g. words 11 to 20 give 11 and 20.
     */
    public int getFirstWordID(int lectureID) {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select _id from word where lecture_id = ? order by _id asc limit 1",
                new String[]{String.valueOf(lectureID)}
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return result;
    }
    /**
     * Returns the highest word _id in the lecture, or 0 when it has no words.
     */
    public int getLastWordID(int lectureID) {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select _id from word where lecture_id = ? order by _id desc limit 1",
                new String[]{String.valueOf(lectureID)}
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return result;
    }
    /**
     * Joins word with unknown on the word ID and filters by the word's own lecture_id, not the
     * lecture stored with the mark. No ORDER BY is given, so no order is guaranteed.
     */
    public ArrayList<WordParcelable> getUnKnownWordList(int lectureID) {
        ArrayList<WordParcelable> wordParcelableList = new ArrayList<>();
        Cursor cursor = contentsDB.rawQuery(
                "select * from " +
                        "(select w.* from word as w inner join unknown as u " +
                        "on w._id = u.word_id and w.lecture_id = ?)",
                new String[]{String.valueOf(lectureID)}
        );
        while (cursor.moveToNext()) {
            WordParcelable wordParcelable = new WordParcelable(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("lecture_id")),
                    cursor.getString(cursor.getColumnIndex("word")),
                    cursor.getString(cursor.getColumnIndex("meaning")),
                    cursor.getString(cursor.getColumnIndex("word_ex")),
                    cursor.getString(cursor.getColumnIndex("meaning_ex")),
                    cursor.getString(cursor.getColumnIndex("word_sound")),
                    cursor.getString(cursor.getColumnIndex("meaning_sound")),
                    cursor.getString(cursor.getColumnIndex("word_ex_sound")),
                    cursor.getString(cursor.getColumnIndex("meaning_ex_sound")),
                    cursor.getInt(cursor.getColumnIndex("voca_text_size")),
                    cursor.getString(cursor.getColumnIndex("explain_context"))
            );
            wordParcelableList.add(wordParcelable);
        }
        cursor.close();
        return wordParcelableList;

    }
    /**
     * Counts marks by the lecture ID stored in unknown, without checking that the words still
     * exist.
     */
    public int getUnKnownCount(int lectureID) {
        int result = 0;
        Cursor cursor = contentsDB.rawQuery(
                "select count(*) as cnt from unknown where lecture_id = ?",
                new String[]{String.valueOf(lectureID)}
        );
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("cnt"));
        cursor.close();
        return result;
    }
    /**
     * True when a mark with exactly this lecture and word pair exists.
     */
    public boolean isUnKnown(int lectureID, int wordID) {
        boolean result = false;
        Cursor cursor = contentsDB.query(
                false,
                "unknown",
                null,
                "lecture_id = ? and word_id = ?",
                new String[]{String.valueOf(lectureID), String.valueOf(wordID)},
                null, null, null, null
        );
        if (cursor.moveToFirst()) result = true;
        cursor.close();
        return result;
    }
    /**
     * With CONFLICT_IGNORE and the (lecture_id, word_id) key, marking a word again leaves a single
     * row.
     */
    public void addToUnKnown(int lectureID, int wordID) {
        ContentValues values = new ContentValues();
        values.put("lecture_id", lectureID);
        values.put("word_id", wordID);
        contentsDB.insertWithOnConflict(
                "unknown",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );
    }
    /**
     * Removing a mark that does not exist deletes zero rows without an error.
     */
    public void deleteFromUnKnown(int lectureID, int wordID) {
        contentsDB.delete(
                "unknown",
                "lecture_id = ? and word_id = ?",
                new String[]{String.valueOf(lectureID), String.valueOf(wordID)}
        );
    }
    public void deleteUnKnownByLectureID(int lectureID) {
        contentsDB.delete(
                "unknown",
                "lecture_id = ?",
                new String[]{String.valueOf(lectureID)}
        );
    }
    /**
     * Marks a word done for a type. Repeats are ignored by the UNIQUE key, so the progress counts
     * reflect distinct words.
     */
    public void checkProgress(int lectureID, int wordID, int type) {
        ContentValues values = new ContentValues();
        values.put("lecture_id", lectureID);
        values.put("word_id", wordID);
        values.put("type", type);
        contentsDB.insertWithOnConflict(
                "progress",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );
    }
    /**
     * Clears only the practice marks of the lecture; test marks stay.
     */
    public void deletePracticeProgressByLectureID(int lectureID) {
        contentsDB.delete(
                "progress",
                "lecture_id = ? and type = ?",
                new String[]{String.valueOf(lectureID), String.valueOf(Define.TYPE_PRACTICE)}
        );
    }
    /**
     * Clears only the test marks of the lecture; practice marks stay.
     */
    public void deleteTestProgressByLectureID(int lectureID) {
        contentsDB.delete(
                "progress",
                "lecture_id = ? and type = ?",
                new String[]{String.valueOf(lectureID), String.valueOf(Define.TYPE_TEST)}
        );
    }
    /**
     * Marks the whole lecture done for a type in the common catalogue under the current set, which
     * feeds progress_count in getAllContents. Repeats are ignored, and setContentsDB must have run
     * first.
     */
    public void checkContentsProgress(int lectureID, int type) {
        ContentValues values = new ContentValues();
        values.put("user_id", mUserID);
        values.put("purchase_id", mPurchaseID);
        values.put("contents_id", mContents.getContentsID());
        values.put("lecture_id", lectureID);
        values.put("type", type);
        commonDB.insertWithOnConflict(
                "contents_progress",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );
    }
    /**
     * Takes no type argument and removes only the lecture's practice mark; test completion stays
     * recorded.
     */
    public void deleteContentsProgressByLectureID(int lectureID) {
        commonDB.delete(
                "contents_progress",
                "user_id = ? and purchase_id = ? and contents_id = ? and lecture_id = ? and type = ?",
                new String[]{
                        mUserID,
                        mPurchaseID,
                        mContents.getContentsID(),
                        String.valueOf(lectureID),
                        String.valueOf(Define.TYPE_PRACTICE),
                }
        );
    }
    /**
     * Resets a lecture for a fresh practice run across both files: its practice completion mark in
     * common.sqlite, its per-word practice marks and its unknown marks. Test progress is kept.
     */
    public void initPracticeByLectureID(int lectureID) {
        deleteContentsProgressByLectureID(lectureID);
        deletePracticeProgressByLectureID(lectureID);
        deleteUnKnownByLectureID(lectureID);
    }
    /**
     * Picks up to Define.TEST_MAX_COUNT random words of the lecture; a lecture with fewer words
     * yields all of them, shuffled.
     */
    public ArrayList<WordParcelable> getTestProblem(int lectureID) {
        ArrayList<WordParcelable> wordParcelableList = new ArrayList<>();
        Cursor cursor = contentsDB.rawQuery(
                "select * from word where lecture_id = ? order by random() limit ?",
                new String[]{String.valueOf(lectureID), String.valueOf(Define.TEST_MAX_COUNT)}
        );
        while (cursor.moveToNext()) {
            WordParcelable wordParcelable = new WordParcelable(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("lecture_id")),
                    cursor.getString(cursor.getColumnIndex("word")),
                    cursor.getString(cursor.getColumnIndex("meaning")),
                    cursor.getString(cursor.getColumnIndex("word_ex")),
                    cursor.getString(cursor.getColumnIndex("meaning_ex")),
                    cursor.getString(cursor.getColumnIndex("word_sound")),
                    cursor.getString(cursor.getColumnIndex("meaning_sound")),
                    cursor.getString(cursor.getColumnIndex("word_ex_sound")),
                    cursor.getString(cursor.getColumnIndex("meaning_ex_sound")),
                    cursor.getInt(cursor.getColumnIndex("voca_text_size")),
                    cursor.getString(cursor.getColumnIndex("explain_context"))
            );
            wordParcelableList.add(wordParcelable);
        }
        cursor.close();
        return wordParcelableList;
    }
    /**
     * Returns up to count random meanings from words of the lecture other than wordID. Fewer come
     * back when the lecture has fewer other words, and none when count is 0.
     */
    public ArrayList<String> getTest1Answer(int lectureID, int wordID, int count) {
        ArrayList<String> answerList = new ArrayList<>();
        Cursor cursor = contentsDB.rawQuery(
                "select meaning from word where lecture_id = ? and _id != ? order by random() limit ?",
                new String[]{
                        String.valueOf(lectureID),
                        String.valueOf(wordID),
                        String.valueOf(count)}
        );
        while (cursor.moveToNext()) {
            String answer = cursor.getString(cursor.getColumnIndex("meaning"));
            answerList.add(answer);
        }
        cursor.close();
        return answerList;
    }
    /**
     * Returns a word and a meaning taken from two different words of the lecture, both other than
     * wordID, so the two never belong together; the list is empty when the check below fails.
     */
    public ArrayList<String> getTest2Problem(int lectureID, int wordID) {
        ArrayList<String> problem = new ArrayList<>();
        // With fewer than two other words no pair from different rows exists, and the list stays
        // empty.
        if (DatabaseUtils.queryNumEntries(contentsDB, "word", "lecture_id = ? and _id != ?",
                new String[]{String.valueOf(lectureID), String.valueOf(wordID)}) < 2) return problem;
        // retry until the word and the meaning come from different rows
        while (true) {
            // The cross join of two independent one-row random picks yields one row. When both
            // picks land on the same word, id1 equals id2 and the loop draws again; with n other
            // words a draw repeats with chance 1/n, e.g. 1/2 for two words.
            Cursor cursor = contentsDB.rawQuery(
                    "select * from (select _id as id1, word from word where lecture_id = ? and _id != ? order by random() limit 1), (select _id as id2, meaning from word where lecture_id = ? and _id != ? order by random() limit 1);",
                    new String[]{String.valueOf(lectureID), String.valueOf(wordID), String.valueOf(lectureID), String.valueOf(wordID)}
            );
            if (cursor.moveToFirst()) {
                int id1 = cursor.getInt(cursor.getColumnIndex("id1"));
                int id2 = cursor.getInt(cursor.getColumnIndex("id2"));
                if (id1 != id2) {
                    problem.add(cursor.getString(cursor.getColumnIndex("word")));
                    problem.add(cursor.getString(cursor.getColumnIndex("meaning")));
                    // Closed here because break skips the close after the if block.
                    cursor.close();
                    break;
                }
            }
            cursor.close();
        }
        return problem;

    }
    /**
     * Builds up to three mismatched word and meaning pairs: three random other words, then three
     * random meanings from words outside those three and wordID, paired by position so no pair
     * comes from one row. Results carry IDs 0 and only word and meaning filled. idList is read at
     * three positions, so the lecture needs at least three words besides wordID; full output needs
     * seven words in total, e.g. six give two pairs.
     */
    public ArrayList<WordParcelable> getTest4Problem(int lectureID, int wordID) {
        ArrayList<WordParcelable> problemList = new ArrayList<>();
        ArrayList<Integer> idList = new ArrayList<>();
        ArrayList<String> wordList = new ArrayList<>();
        Cursor cursor = contentsDB.rawQuery(
                "select _id, word from word where lecture_id = ? and _id != ? order by random() limit 3;",
                new String[]{String.valueOf(lectureID), String.valueOf(wordID)}
        );
        while (cursor.moveToNext()) {
            idList.add(cursor.getInt(cursor.getColumnIndex("_id")));
            wordList.add(cursor.getString(cursor.getColumnIndex("word")));
        }
        cursor.close();

        // The four excluded IDs are int values written into the SQL text, and only lectureID is
        // bound as an argument.
        String excludedIdsFormat = "('%d', '%d', '%d', '%d')";
        cursor = contentsDB.rawQuery(
                "select meaning from word where lecture_id = ? and _id not in  "
                        + (String.format(excludedIdsFormat, wordID, idList.get(0), idList.get(1), idList.get(2)))
                        + " order by random() limit 3;",
                new String[]{String.valueOf(lectureID)}
        );
        // i walks wordList in step with the meaning rows; the second query returns at most three
        // rows, matching wordList's size.
        int i = 0;
        while (cursor.moveToNext()) {
            WordParcelable problem = new WordParcelable(
                    0, 0, wordList.get(i),
                    cursor.getString(cursor.getColumnIndex("meaning")),
                    null, null, null, null, null, null,Define.DEFAULT_VOCA_TEXT_SIZE,Define.DEFAULT_WORD_EXPLAIN_CONTEXT
            );
            problemList.add(problem);
            i++;
        }
        cursor.close();
        return problemList;
    }
    /**
     * Returns every schedule sorted by _id, which is creation order under autoincrement; is_on
     * reads as true only when stored as 1.
     */
    public ArrayList<Notification> getAllNotifications() {
        ArrayList<Notification> notificationList = new ArrayList<>();
        Cursor cursor = commonDB.query(
                false,
                "notifications",
                null,
                null, null, null, null,
                "_id",
                null
        );
        while (cursor.moveToNext()) {
            Notification notification = new Notification(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("is_on")) == 1,
                    cursor.getInt(cursor.getColumnIndex("dow")),
                    cursor.getInt(cursor.getColumnIndex("hour")),
                    cursor.getInt(cursor.getColumnIndex("minute"))
            );
            notificationList.add(notification);
        }
        cursor.close();
        return notificationList;
    }
    /**
     * Returns null when no row has that ID.
     */
    public Notification getNotification(int notificationId) {
        Notification notification = null;
        Cursor cursor = commonDB.query(
                false,
                "notifications",
                null,
                "_id = ?",
                new String[]{String.valueOf(notificationId)},
                null, null, null,
                "1"
        );
        if (cursor.moveToFirst()) {
            notification = new Notification(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("is_on")) == 1,
                    cursor.getInt(cursor.getColumnIndex("dow")),
                    cursor.getInt(cursor.getColumnIndex("hour")),
                    cursor.getInt(cursor.getColumnIndex("minute"))
            );
        }
        cursor.close();
        return notification;
    }
    /**
     * No _id is stored, so SQLite assigns a new one on each call.
     */
    public void addNotification(Notification notification) {
        ContentValues values = new ContentValues();
        values.put("is_on", notification.isOn() ? 1 : 0);
        values.put("dow", notification.getDaysOfWeek());
        values.put("hour", notification.getHour());
        values.put("minute", notification.getMinute());
        commonDB.insert("notifications", null, values);
    }
    /**
     * Overwrites every field of the row, setting _id to its own value so it stays the same; an ID
     * with no row updates nothing.
     */
    public void updateNotification(int notificationId, boolean isOn, int daysOfWeek, int hour, int minute) {
        ContentValues values = new ContentValues();
        values.put("_id", notificationId);
        values.put("is_on", isOn ? 1 : 0);
        values.put("dow", daysOfWeek);
        values.put("hour", hour);
        values.put("minute", minute);
        commonDB.update("notifications", values, "_id = ?", new String[]{String.valueOf(notificationId)});
    }
    /**
     * Removes every schedule in the table, since the rows carry no user column.
     */
    public void deleteAllNotifications() {
        commonDB.delete("notifications", null, null);
    }
    public void deleteNotification(int notificationId) {
        commonDB.delete("notifications", "_id = ?", new String[]{String.valueOf(notificationId)});
    }
}
