/*
 * Shows the lectures of the current content package in a grid and handles the practice, test and
 * listen values of the "type" extra. Practice and test taps launch PracticeActivity or
 * TestIntroActivity. Practice taps go through PracticeDialog when progress or unknown words exist.
 * In listen mode, grid taps and the All and Random buttons edit playMap through changePlayList.
 * readyToPlay then turns currentPlayIndex and currentWordIndex into a word, and startPlay records
 * progress and calls playSound. The player's finish callback either repeats the word or schedules
 * playNext after mDelay seconds. onPause stops playback, and onResume, through setData, restarts
 * it when a playlist exists; LectureAdapter redraws each row from the database and these shared
 * fields.
 */
package com.talnoria.memorizetraining.training;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.Contents;
import com.talnoria.memorizetraining.data.Lecture;
import com.talnoria.memorizetraining.data.WordParcelable;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.helper.TimeScheduler;
import com.talnoria.memorizetraining.helper.sound.MultipleSoundPlayer;
import com.talnoria.memorizetraining.network.Network;
import com.talnoria.memorizetraining.settings.SettingsListenActivity;
import com.talnoria.memorizetraining.training.practice.PracticeActivity;
import com.talnoria.memorizetraining.training.test.TestIntroActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitHelper;

/**
 * Acts as the listener for its own buttons, for grid item taps and for grid scroll states, so all
 * user input arrives through onClick, onItemClick and onScrollStateChanged.
 */
public class TrainingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
    /**
     * Filled with calcWordIndex and totalCount, for example "14 of 18".
     */
    private static final String PLAYER_PROGRESS_FORMAT = "%d of %d";
    /**
     * Sentinels passed to changePlayList in place of a grid position. PLAY_NULL also marks
     * currentPlayIndex as having no current lecture.
     */
    private static final int PLAY_ALL = Integer.MAX_VALUE;
    private static final int PLAY_NULL = -1;
    /**
     * Reloads the word lists of the lectures already selected and keeps their order, so a change
     * of isRandom reaches the words without changing the lecture sequence.
     */
    private static final int PLAY_RANDOM = -2;
    /**
     * When true, sounds are raw resources played by rawPlayer; otherwise they are files under
     * contentsFilePath played by player.
     */
    private boolean isSample;

    private ImageButton btnAll;
    private ImageButton btnRandom;

    private ImageButton btnPlay;

    private ImageButton btnPrev;
    private ImageButton btnNext;

    private DBPool dbPool;
    private LectureAdapter adapter;
    private GridView gridView;

    /**
     * Mode read from the "type" extra, defaulting to practice; onItemClick, setData and the
     * adapter each branch on it.
     */
    private int type;
    /**
     * Grid position the adapter highlights, or -1 for none: the playing lecture in listen mode,
     * the tapped lecture in test mode.
     */
    private int currentPosition;
    /**
     * Key of playMap, which is a grid position, whose words are loaded in wordParcelableList, or
     * PLAY_NULL.
     */
    private int currentPlayIndex;
    /**
     * Index into wordParcelableList. playNext and playPrev can briefly push it to the list size or
     * to -1, and readyToPlay then moves to the neighbouring lecture.
     */
    private int currentWordIndex;
    /**
     * Completed passes of the current word; playNext and playPrev reset it to 0.
     */
    private int currentRepeatCount;
    private Contents contents;
    private ArrayList<Lecture> lectureList;
    /**
     * Directory holding the word and meaning sound files: app path, user ID, purchase ID and
     * contents ID joined by slashes.
     */
    private String contentsFilePath;

    private TextView txtTitle;
    private TextView txtProgressCount;

    private RelativeLayout layoutPlayer;
    private Animation animationPlaying;
    private ImageView imgSetting;
    private TextView txtPlayerProgress;
    private TextView txtPlayerWord;

    private boolean isPlaying;
    /**
     * True from the start of a fling until the grid reports idle.
     */
    private boolean isScrolling;
    /**
     * Set by startPlay when it skips playSound during a fling; onScrollStateChanged plays the held
     * word once scrolling stops.
     */
    private boolean isSoundHeld;
    /**
     * Bit mask from settings. Bit 0 adds the word sound and bit 1 the meaning sound, so 3 plays
     * both in that order and 2 plays only the meaning.
     */
    private int mPlayItemCode;
    /**
     * Passes of each word before moving on, compared with currentRepeatCount in the finish
     * callbacks.
     */
    private int mRepeatCount;
    /**
     * Seconds to wait after the last repeat; the callbacks multiply it by 1000 for the scheduler.
     */
    private int mDelay;

    /**
     * Selected lectures keyed by grid position. Being a LinkedHashMap, its key order is the play
     * order that readyToPlay and calcWordIndex walk.
     */
    private Map<Integer, ArrayList<WordParcelable>> playMap;
    /**
     * Grid positions in the order PLAY_ALL inserts them, shuffled when isRandom is set.
     */
    private ArrayList<Integer> lectureOrderList;
    /**
     * Same keys as playMap in selection order; PLAY_RANDOM reloads the word lists from it.
     */
    private ArrayList<Integer> selectedLectureList;
    private ArrayList<WordParcelable> wordParcelableList;
    /**
     * Sum of getWordCounts over the selected lectures; setData and getView use locals of the same
     * name and leave this field alone.
     */
    private int totalCount;
    private MultipleSoundPlayer<String> player;
    private MultipleSoundPlayer<Integer> rawPlayer;
    /**
     * Runs playNext after the delay; stopSound cancels it.
     */
    private final TimeScheduler delayScheduler = new TimeScheduler();
    /**
     * True while the whole list comes from the All button; a single lecture toggle clears it, so
     * Random then reloads only the selection.
     */
    private boolean isBtnAllPressed;
    private ImageView imgTeacher;
    private boolean isRandom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);

        dbPool = DBPool.getInstance(this);

        type = getIntent().getIntExtra("type", Define.TYPE_PRACTICE);
        contents = dbPool.getContents();
        isSample = contents.getIsSample() == 1;
        contentsFilePath = dbPool.getAppPath() + "/" + SharedPreferenceHelper.getUserID(this) + "/" + dbPool.getContents().getPurchaseID() + "/" + dbPool.getContents().getContentsID();
        // player and rawPlayer share the same repeat-and-advance logic. playSound uses only the
        // one matching isSample, so only that one's callback fires.
        player = new MultipleSoundPlayer<>(this, new MultipleSoundPlayer.MultipleSoundPlayerListener<String>()
        {
            @Override
            public void soundWillBePlayed(String file) {

            }

            @Override
            public void soundPlayFinished(String file) {

            }

            @Override
            public void allSoundPlaysFinished(boolean finishedSuccessfully) {
                // Each finished pass counts as one repeat. After mRepeatCount passes the next word
                // follows mDelay seconds later (a delay of 2 is 2000 ms), unless stopSound cancels
                // it. Otherwise the same word is played again.
                if (isPlaying && finishedSuccessfully){
                    currentRepeatCount++;
                    if (currentRepeatCount >= mRepeatCount){
                        delayScheduler.startScheduler(mDelay * 1000, new TimeScheduler.TimerScheduleListener() {
                            @Override
                            public void handleMessage(TimeScheduler scheduler) {
                                playNext();
                            }
                        });
                    }else {
                        playSound();
                    }
                }
            }

            @Override
            public void soundPlayFailed(String file) {

            }
        });

        // Same finish logic as player, for sample contents whose sounds are raw resource IDs.
        rawPlayer = new MultipleSoundPlayer<>(this, new MultipleSoundPlayer.MultipleSoundPlayerListener<Integer>()
        {
            @Override
            public void soundWillBePlayed(Integer file) {

            }

            @Override
            public void soundPlayFinished(Integer file) {

            }

            @Override
            public void allSoundPlaysFinished(boolean finishedSuccessfully) {
                if (isPlaying && finishedSuccessfully){
                    currentRepeatCount++;
                    if (currentRepeatCount >= mRepeatCount){
                        delayScheduler.startScheduler(mDelay * 1000, new TimeScheduler.TimerScheduleListener() {
                            @Override
                            public void handleMessage(TimeScheduler scheduler) {
                                playNext();
                            }
                        });
                    }else {
                        playSound();
                    }
                }
            }

            @Override
            public void soundPlayFailed(Integer file) {

            }
        });

        // The index in lectureList is the grid position, which is also the key used in playMap.
        lectureList = dbPool.getAllLecture();
        adapter = new LectureAdapter();
        gridView = (GridView)findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);
        currentRepeatCount = 0;

        isBtnAllPressed = false;

        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtProgressCount = (TextView)findViewById(R.id.txtProgressCount);

        TextView txtEnableDate = (TextView)findViewById(R.id.txtEnableDate);
        String enableDate = contents.getEnableDate();
        // The gap between enableDate and the server response time is read as milliseconds and
        // truncated to whole days, so 3 days and 20 hours shows 3. A result of 0 or less, or above
        // 365, shows the no-limit label instead.
        long dDay = TimeUnit.MILLISECONDS.toDays(Long.valueOf(enableDate) - Network.getInstance().getResponseTime());
        if (0 < dDay && dDay <= 365)
            txtEnableDate.setText(String.format(Define.FORMAT_ENABLE_DATE, dDay));
        else
            txtEnableDate.setText(String.format(Define.FORMAT_ENABLE_DATE, Define.ENABLE_DATE_NO_LIMIT));

        ((TextView)findViewById(R.id.txtContentsName)).setText(contents.getContentsName());
        ((TextView)findViewById(R.id.txtTeacherName)).setText(contents.getTeacherName());

        btnAll = (ImageButton)findViewById(R.id.btnAll);
        btnAll.setOnClickListener(this);
        btnRandom = (ImageButton)findViewById(R.id.btnRandom);
        btnRandom.setOnClickListener(this);
        btnPlay = (ImageButton)findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);
        btnPrev = (ImageButton)findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(this);
        btnNext = (ImageButton)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        imgSetting = (ImageView)findViewById(R.id.imgSetting);
        imgSetting.setOnClickListener(this);

        imgTeacher = (ImageView)findViewById(R.id.imgTeacher);

        int contentsImageId = getResources().getIdentifier(contents.getContentsID(), "mipmap", getPackageName());
        // Sample contents use a mipmap resource named by the contents ID; other contents load
        // getTeacherImg through Glide.
        Object teacherImage = (contents.getIsSample() == 0) ? contents.getTeacherImg() : contentsImageId;
        Glide.with(this)
                .load(teacherImage)
                .asBitmap()
                .placeholder(R.drawable.people_icon)
                .error(R.drawable.people_icon)
                .into(new BitmapImageViewTarget(imgTeacher) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        // The corner radius equals the shorter side of the bitmap, for example 150
                        // for a 200×150 image.
                        circularBitmapDrawable.setCornerRadius(Math.min(resource.getWidth(), resource.getHeight()));
                        imgTeacher.setImageDrawable(circularBitmapDrawable);
                    }
                });

        txtPlayerProgress = (TextView)findViewById(R.id.txtPlayerProgress);
        txtPlayerWord = (TextView)findViewById(R.id.txtPlayerWord);

        // Shrinks the word text to fit the player area, since word lengths vary.
        AutofitHelper.create(txtPlayerWord);

        // The asset font is applied only when the contents' biz code equals the default code.
        if(dbPool.getContents().getBizCode().equals(Define.BIZ_CODE_DEFAULT)) {
            txtPlayerWord.setTypeface(Typeface.createFromAsset(getAssets(), Define.FONT_NAME));
        }

        layoutPlayer = (RelativeLayout)findViewById(R.id.layoutPlayer);

        findViewById(R.id.imgBack).setOnClickListener(this);

        // The adapter starts this rotation on the playing row's circle and clears it when playback
        // stops.
        animationPlaying = AnimationUtils.loadAnimation(this, R.anim.rotate_playing);

        isRandom = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setData also restarts listen playback when playMap already has lectures, which undoes
        // the stop done in onPause.
        setData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sound and the pending delay so nothing plays in the background; playMap keeps
        // the playlist for onResume.
        if (isPlaying){
            stopPlay();
            isPlaying = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending delay and stops the active player when the activity is destroyed.
        stopSound();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopSound();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key is forwarded to onBackPressed, and false is returned for every key, so the
        // event is reported as not consumed.
        super.onKeyDown(keyCode, event);

        switch(keyCode)
        {
            // 백 버튼 눌렀을 때
            case KeyEvent.KEYCODE_BACK:

                onBackPressed();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes row progress after a child screen returns. Request code 1 with RESULT_OK
        // relaunches PracticeActivity with the extras it returned, such as an unknown-word list,
        // so practice sessions can chain.
        adapter.notifyDataSetChanged();
        if (requestCode == 1 && resultCode == RESULT_OK){
            Intent intent = new Intent(TrainingActivity.this, PracticeActivity.class);
            intent.putExtra("lecture_id", data.getIntExtra("lecture_id", 0));
            intent.putExtra("lecture_name", data.getStringExtra("lecture_name"));
            intent.putExtra("contents_name", data.getStringExtra("contents_name"));
            intent.putExtra("course_mp3_yn", data.getStringExtra("course_mp3_yn"));
            intent.putParcelableArrayListExtra("unknown_word_list", data.getParcelableArrayListExtra("unknown_word_list"));
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.imgSetting:
                startActivity(new Intent(this, SettingsListenActivity.class));
                break;
            case R.id.btnAll:
            {
                // Playlist edits are ignored while playing.
                if (!isPlaying){
                    if (btnAll.isSelected()){
                        btnAll.setSelected(false);
                        isBtnAllPressed = false;
                        // PLAY_NULL empties the map, so changePlayList resets everything through
                        // initPlayData.
                        changePlayList(PLAY_NULL);
                    }else {
                        btnAll.setSelected(true);
                        isBtnAllPressed = true;
                        changePlayList(PLAY_ALL);
                    }
                }
            }
                break;
            case R.id.btnRandom:
            {
                // isRandom flips even during playback, but the lists are rebuilt only while
                // stopped, so a change made during playback waits for the next rebuild.
                isRandom = !btnRandom.isSelected();
                btnRandom.setSelected(isRandom);
                if (!isPlaying) {
                    if (isBtnAllPressed){
                        // Clearing first makes PLAY_ALL rebuild every lecture in a new order with
                        // isRandom applied.
                        changePlayList(PLAY_NULL);
                        changePlayList(PLAY_ALL);
                    }
                    else{
                        // Only the words of the selected lectures are reloaded; their lecture
                        // order stays.
                        changePlayList(PLAY_RANDOM);
                    }
                }
            }
                break;
            case R.id.btnPlay:
                changePlay();
                break;
            case R.id.btnPrev:
                // changePlayButtonState selects btnPrev and btnNext only while playing and away
                // from the first and last word, so the selected state acts as the enabled state.
                if (btnPrev.isSelected())
                    playPrev();
                break;
            case R.id.btnNext:
                if (btnNext.isSelected())
                    playNext();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Records the last-use date on every tap, whatever the mode.
        dbPool.updateLastDate();
        final int lectureID = lectureList.get(position).getId();

        switch (type)
        {
            case Define.TYPE_PRACTICE:
            {
                // A lastWordID of 0 together with no unknown words means there is no practice
                // history, so PracticeActivity starts directly. Otherwise PracticeDialog offers
                // start over, continue or unknown words.
                final int lastWordID = dbPool.getLastProgressByLectureID(lectureID);
                final int unKnownCount = dbPool.getUnKnownCount(lectureID);

                // The band marks the row while the dialog is open; the dismiss listener clears it.
                view.findViewById(R.id.imgBand).setSelected(true);
                final Intent intent = new Intent(this, PracticeActivity.class);
                intent.putExtra("lecture_id", lectureID);
                intent.putExtra("lecture_name", lectureList.get(position).getTitle());
                intent.putExtra("contents_name", contents.getContentsName());
                intent.putExtra("course_mp3_yn", contents.getMp3YN());
                if (lastWordID == 0 && unKnownCount == 0){
                    view.findViewById(R.id.imgBand).setSelected(false);
                    startActivityForResult(intent, 1);
                }else {
                    PracticeDialog practiceDialog = new PracticeDialog(this, intent, lastWordID, unKnownCount);
                    practiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            view.findViewById(R.id.imgBand).setSelected(false);
                        }
                    });
                    practiceDialog.show();
                }
            }
                break;
            case Define.TYPE_TEST:
            {
                // Makes the adapter draw every star of this row as selected.
                currentPosition = position;
                adapter.notifyDataSetChanged();
                Intent intent = makeTest(lectureID, lectureList.get(position).getTitle());
                startActivity(intent);
            }
                break;
            case Define.TYPE_LISTEN:
            {
                // In listen mode a tap toggles the lecture in the playlist, but only while
                // stopped.
                if (!isPlaying)
                    changePlayList(position);
            }
                break;
        }
    }

    private void setData() {
        // Header counts for the current mode, recomputed on every resume so results from child
        // screens show.
        int progressCount = dbPool.getProgressCounts(type);
        int totalCount = dbPool.getTotalWordCounts();

        mPlayItemCode = SharedPreferenceHelper.getListenPlayItem(this);
        mRepeatCount = SharedPreferenceHelper.getListenRepeat(this);
        mDelay = SharedPreferenceHelper.getListenDelay(this);
        // Hiding the player here makes the later showPlayer call reset the buttons before
        // startPlay sets them.
        findViewById(R.id.layoutPlayer).setVisibility(View.GONE);
        switch (type) {
            case Define.TYPE_PRACTICE:
            {
                txtTitle.setText(getResources().getString(R.string.training_practice));
                imgSetting.setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
            }
                break;
            case Define.TYPE_TEST:
            {
                txtTitle.setText(getResources().getString(R.string.training_test));
                imgSetting.setVisibility(View.INVISIBLE);
                currentPosition = -1;
                adapter.notifyDataSetChanged();
            }
                break;
            case Define.TYPE_LISTEN:
            {
                imgSetting.setVisibility(View.VISIBLE);
                // playMap is null on first entry and empty after deselection, so both cases build
                // the listen layout from scratch.
                if (playMap == null || playMap.size() == 0){
                    initPlayData();
                    initListenLayout();
                }
                else{
                    showPlayer();
                    startPlay();
                }
            }
                break;
        }

        txtProgressCount.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, progressCount, totalCount));
    }

    /**
     * Resets listen state to no selection and hides the player. Runs on first entry and whenever
     * changePlayList leaves playMap empty.
     */
    private void initPlayData(){
        isPlaying = false;
        currentPosition = -1;
        currentPlayIndex = PLAY_NULL;
        currentWordIndex = -1;
        totalCount = 0;

        wordParcelableList = new ArrayList<>();
        playMap = new LinkedHashMap<>();

        selectedLectureList = new ArrayList<>();
        lectureOrderList = new ArrayList<>();

        adapter.notifyDataSetChanged();
        hidePlayer();
    }

    /**
     * Swaps the progress area for the All/Random checks and shows both buttons unselected.
     */
    private void initListenLayout() {
        txtTitle.setText(getResources().getString(R.string.training_listen));

        findViewById(R.id.layoutProgress).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutCheck).setVisibility(View.VISIBLE);

        findViewById(R.id.btnAll).setOnClickListener(this);
        findViewById(R.id.btnRandom).setOnClickListener(this);
        btnAll.setSelected(false);
        btnRandom.setSelected(false);
    }

    /**
     * Applies one playlist edit: the PLAY_ALL, PLAY_NULL or PLAY_RANDOM sentinel, or a grid
     * position to toggle. It then syncs btnAll and either resets or loads the current word.
     */
    private void changePlayList(int position){
        Log.e("[ST_DEBUG]", "changePlayList/position->:" + position);
        if (position == PLAY_ALL){
            playMap.clear();
            selectedLectureList.clear();
            lectureOrderList.clear();

            for (int k = 0; k < lectureList.size(); k++)
                lectureOrderList.add(k, k);

            // With three lectures the order starts as [0, 1, 2]; shuffled to [2, 0, 1], lecture 2
            // plays first because the keys are inserted in that order below.
            if(isRandom) Collections.shuffle(lectureOrderList);

            totalCount = 0;
            for (int i = 0; i < lectureList.size(); i++) {
                int j = lectureOrderList.get(i);
                playMap.put(j, dbPool.getAllWord(lectureList.get(j).getId(), isRandom));
                // Index i always equals the list's size here, so this appends.
                selectedLectureList.add(i, j);
                totalCount += dbPool.getWordCounts(lectureList.get(j).getId());
            }

            // readyToPlay starts again from the first key.
            currentPlayIndex = PLAY_NULL;
        }else if (position == PLAY_NULL){
            // initPlayData, triggered by the now empty map, resets currentPlayIndex and
            // totalCount.
            playMap.clear();
            selectedLectureList.clear();
        }else if(position == PLAY_RANDOM){

            // Putting an existing key into a LinkedHashMap keeps its position, so the lecture
            // order survives and only the word lists change. With no selection the map stays empty
            // and the state resets.
            currentPlayIndex = PLAY_NULL;
            totalCount = 0;
            for (int i = 0; i < selectedLectureList.size(); i++) {
                int j = selectedLectureList.get(i);
                playMap.put(j, dbPool.getAllWord(lectureList.get(j).getId(), isRandom));
                totalCount += dbPool.getWordCounts(lectureList.get(j).getId());
            }

        }else{
            if (playMap.containsKey(position)){
                Log.e("[ST_DEBUG]", "changePlayList/remove->:" + position);
                playMap.remove(position);

                // indexOf returns an index, so this removes by list position rather than by value.
                selectedLectureList.remove(selectedLectureList.indexOf(position));
                totalCount -= dbPool.getWordCounts(lectureList.get(position).getId());
                // Dropping the playing lecture makes readyToPlay restart at the first remaining
                // key.
                if (position == currentPlayIndex)
                    currentPlayIndex = PLAY_NULL;
            }else{
                Log.e("[ST_DEBUG]", "changePlayList/put->:" + position);
                Log.e("[ST_DEBUG]", "changePlayList/playMap.size()->:" + playMap.size());
                playMap.put(position, dbPool.getAllWord(lectureList.get(position).getId(), isRandom));

                // A newly tapped lecture goes to the end of the play order.
                selectedLectureList.add(position);
                totalCount += dbPool.getWordCounts(lectureList.get(position).getId());
            }
        }

        if (playMap.size() == 0) {
            btnAll.setSelected(false);
            initPlayData();
        }
        else if(playMap.size() == lectureList.size()){
            btnAll.setSelected(true);
            readyToPlay();
        } else {
            btnAll.setSelected(false);
            isBtnAllPressed = false;
            readyToPlay();
        }
    }
    //*********************** Scroll Listener ***************************//

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When a fling ends during playback, the grid jumps back to the playing lecture, and the
        // current word is played if startPlay held it back.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (isPlaying) {
                if (isScrolling) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the selection runs after the idle event is handled,
                            // bringing the playing lecture back into view.
                            gridView.setSelection(currentPosition);
                        }
                    });
                }
                if (isSoundHeld) {
                    isSoundHeld = false;
                    playSound();
                }
            }
            isScrolling = false;
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            isScrolling = true;
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    //*********************** Player Controller ***************************//
    private void readyToPlay(){
        // Resolves currentPlayIndex and currentWordIndex to a word, crossing lecture boundaries,
        // then shows it. PLAY_NULL starts at the first word of the first key.
        if (currentPlayIndex == PLAY_NULL){
            currentPlayIndex = playMap.keySet().iterator().next();
            wordParcelableList = playMap.get(currentPlayIndex);
            currentWordIndex = 0;
            currentPosition = currentPlayIndex;
        }

        // Example: keys [2, 0], where lecture 0 has 5 words. Index 5 on key 0 is past the last
        // key, so the method returns without updating the text, and playNext then finds
        // calcWordIndex above totalCount.
        if (currentWordIndex == wordParcelableList.size()){
            ArrayList<Integer> tempList = new ArrayList<>(playMap.keySet());
            if (tempList.indexOf(currentPlayIndex) + 1 == tempList.size()){
                return;
            }else{
                currentPlayIndex = tempList.get(tempList.indexOf(currentPlayIndex) + 1);
                wordParcelableList = playMap.get(currentPlayIndex);
                currentWordIndex = 0;
                currentPosition = currentPlayIndex;
                gridView.smoothScrollToPositionFromTop(currentPlayIndex, 0);
            }
        }else if (currentWordIndex == -1){
            ArrayList<Integer> tempList = new ArrayList<>(playMap.keySet());
            if (tempList.indexOf(currentPlayIndex) == 0){
                return;
            }else{
                currentPlayIndex = tempList.get(tempList.indexOf(currentPlayIndex) - 1);
                wordParcelableList = playMap.get(currentPlayIndex);
                currentWordIndex = wordParcelableList.size() - 1;
                currentPosition = currentPlayIndex;
                gridView.smoothScrollToPositionFromTop(currentPosition, 0);
            }
        }
        adapter.notifyDataSetChanged();
        // Updates the on-screen position, such as "14 of 18", along with the word text below.
        txtPlayerProgress.setText(String.format(PLAYER_PROGRESS_FORMAT, calcWordIndex(), totalCount));
        txtPlayerWord.setText(wordParcelableList.get(currentWordIndex).getWord());

        showPlayer();
    }

    /**
     * 1-based position across all selected lectures: the list sizes of the keys before
     * currentPlayIndex plus currentWordIndex + 1. With key 2 holding 10 words and key 0 holding 8,
     * word index 3 of key 0 gives 10 + 4 = 14. Comparisons with totalCount rely on these sizes
     * matching getWordCounts.
     */
    private int calcWordIndex(){
        int count = currentWordIndex + 1;
        for (int key: playMap.keySet()){
            if (currentPlayIndex == key){
                break;
            }
            count += playMap.get(key).size();
        }
        return count;
    }

    private void showPlayer(){
        // Buttons are reset only when the player was hidden, so redisplaying an open player keeps
        // their state.
        if (layoutPlayer.getVisibility() != View.VISIBLE) {
            layoutPlayer.setVisibility(View.VISIBLE);
            btnPlay.setSelected(false);
            btnPrev.setSelected(false);
            btnNext.setSelected(false);
        }
    }
    private void hidePlayer(){
        layoutPlayer.setVisibility(View.GONE);
    }

    /**
     * Advances one word. Called by btnNext, or by the delay timer after the last repeat.
     */
    private void playNext(){
        currentRepeatCount = 0;
        currentWordIndex++;
        // Cuts off the current sound and cancels any pending delay before moving on.
        if (isPlaying)
            stopSound();
        readyToPlay();
        // Past the final word, rewinds to the first word of the first key and stops, so the next
        // press of play starts the list over.
        if (calcWordIndex() > totalCount){
            currentPlayIndex = playMap.keySet().iterator().next();
            wordParcelableList = playMap.get(currentPlayIndex);
            currentWordIndex = 0;
            currentPosition = currentPlayIndex;
            txtPlayerProgress.setText(String.format(PLAYER_PROGRESS_FORMAT, calcWordIndex(), totalCount));
            txtPlayerWord.setText(wordParcelableList.get(currentWordIndex).getWord());
            stopPlay();
        }else
            startPlay();
    }
    private void playPrev(){
        currentRepeatCount = 0;
        currentWordIndex--;
        if (isPlaying)
            stopSound();
        readyToPlay();
        // -1 remains only when readyToPlay found no earlier lecture.
        if (currentWordIndex == -1)
            stopPlay();
        else
            startPlay();
    }
    private void changePlay(){
        if (!isPlaying)
            startPlay();
        else
            stopPlay();

    }

    private void startPlay(){
        // Runs for each word: on the play button, on resume and after every step.
        isPlaying = true;

        changePlayButtonState();
        
        // Keeps the highlighted row on the playing lecture and scrolls to it.
        currentPosition = currentPlayIndex;
        gridView.smoothScrollToPositionFromTop(currentPosition, 0);

        // The trailing TYPE_LISTEN records this word as listened. Reaching the lecture's last word
        // also records the lecture.
        dbPool.checkProgress(lectureList.get(currentPlayIndex).getId(), wordParcelableList.get(currentWordIndex).getId(), Define.TYPE_LISTEN);
        if (currentWordIndex == wordParcelableList.size() - 1)
            dbPool.checkContentsProgress(lectureList.get(currentPlayIndex).getId(), Define.TYPE_LISTEN);

        adapter.notifyDataSetChanged();

        // During a fling the sound waits until onScrollStateChanged sees the grid idle.
        isSoundHeld = isScrolling;
        if (!isScrolling)
            playSound();
    }

    private void stopPlay(){
        isPlaying = false;
        // -1 removes the playing highlight from every row.
        currentPosition = -1;
        adapter.notifyDataSetChanged();
        changePlayButtonState();
        stopSound();
    }

    private void changePlayButtonState() {
        if (isPlaying){
            btnPlay.setSelected(true);
            // Prev is off at overall word 1 and Next at word totalCount; with 18 words, word 18
            // turns Next off.
            if (calcWordIndex() != 1)
                btnPrev.setSelected(true);
            else
                btnPrev.setSelected(false);

            if (calcWordIndex() == totalCount)
                btnNext.setSelected(false);
            else
                btnNext.setSelected(true);
        }else{
            btnPlay.setSelected(false);
            btnPrev.setSelected(false);
            btnNext.setSelected(false);
        }
    }

    private void playSound(){
        WordParcelable word = wordParcelableList.get(currentWordIndex);
        if (isSample) {
            ArrayList<Integer> playList = new ArrayList<>();
            // Raw resources are named after the sound file without its last four characters, so
            // "apple.mp3" looks up raw resource "apple".
            if ((mPlayItemCode & (1 << 0)) == (1 << 0))
                playList.add(getResources().getIdentifier(word.getWordSound().substring(0, word.getWordSound().length() - 4), "raw", getPackageName()));
            if ((mPlayItemCode & (1 << 1)) == (1 << 1))
                playList.add(getResources().getIdentifier(word.getMeaningSound().substring(0, word.getMeaningSound().length() - 4), "raw", getPackageName()));
            // The finish callback of rawPlayer repeats or advances when this list ends.
            rawPlayer.playSounds(playList, 0, 0, false);
        } else {
            ArrayList<String> playList = new ArrayList<>();
            if ((mPlayItemCode & (1 << 0)) == (1 << 0))
                playList.add(contentsFilePath + "/" + wordParcelableList.get(currentWordIndex).getWordSound());
            if ((mPlayItemCode & (1 << 1)) == (1 << 1))
                playList.add(contentsFilePath + "/" + wordParcelableList.get(currentWordIndex).getMeaningSound());
            player.playSounds(playList, 0, 0, false);
        }
    }

    private void stopSound() {
        // Cancelling the delay here keeps a finished word from advancing after stopPlay or a
        // manual step.
        delayScheduler.stopScheduler();
        // Only the player matching isSample can be playing, so only that one is checked and
        // stopped.
        if (isSample) {
            if (rawPlayer.isPlaying())
                rawPlayer.stopAllSounds();
        } else {
            if (player.isPlaying())
                player.stopAllSounds();
        }
    }
//*********************** Helper ***************************//



    private Intent makeTest(int lectureID, String lectureName) {
        Intent intent = new Intent(this, TestIntroActivity.class);
        // nextInt(n) + 1 picks from 1 through TEST_TYPE_COUNT; with a count of 3 the type is 1, 2
        // or 3.
        intent.putExtra("test_type", new Random().nextInt(Define.TEST_TYPE_COUNT) + 1);
        intent.putExtra("lecture_id", lectureID);
        intent.putExtra("lecture_name", lectureName);
        intent.putExtra("contents_name", contents.getContentsName());
        intent.putExtra("course_mp3_yn", contents.getMp3YN());
        // The test's word list comes from the database for this lecture.
        intent.putParcelableArrayListExtra("word_list", dbPool.getTestProblem(lectureID));
        return intent;
    }
//*********************** Adapter ***************************//
    private class LectureAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public LectureAdapter() {
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return lectureList.size();
        }

        @Override
        public Object getItem(int position) {
            return lectureList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every bind queries the database for this lecture's progress and word count, so
            // notifyDataSetChanged refreshes the figures.
            Lecture lecture = lectureList.get(position);
            int progressCount = dbPool.getProgressCountsByLectureID(lecture.getId(), type);
            int totalCount = dbPool.getWordCounts(lecture.getId());

            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.view_lecture, parent, false);
            }
            ((TextView)view.findViewById(R.id.txtTitle)).setText(lecture.getTitle());

            TextView txtProgress = (TextView)view.findViewById(R.id.txtProgress);
            TextView txtUnKnownCount = (TextView)view.findViewById(R.id.txtUnKnownCount);
            ImageView imgUnKnown = (ImageView)view.findViewById(R.id.imgUnKnown);
            LinearLayout progressTest = (LinearLayout) view.findViewById(R.id.progressTest);
            RelativeLayout progressListen = (RelativeLayout)view.findViewById(R.id.progressListen);
            ImageView imgCheck = (ImageView)view.findViewById(R.id.imgCheck);
            imgCheck.setVisibility(View.INVISIBLE);

            switch (type) {
                case Define.TYPE_PRACTICE:
                {
                    txtProgress.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, progressCount, totalCount));
                    txtUnKnownCount.setText(dbPool.getUnKnownCount(lecture.getId()) + "");
                    txtUnKnownCount.setVisibility(View.VISIBLE);
                    imgUnKnown.setVisibility(View.VISIBLE);
                    progressTest.setVisibility(View.INVISIBLE);
                    progressListen.setVisibility(View.INVISIBLE);
                }
                    break;
                case Define.TYPE_TEST:
                {
                    // Test rows measure against TEST_MAX_COUNT instead of the lecture's word
                    // count.
                    totalCount = Define.TEST_MAX_COUNT;
                    float score = (float)progressCount / totalCount;

                    txtProgress.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, progressCount, totalCount));
                    txtUnKnownCount.setVisibility(View.INVISIBLE);
                    imgUnKnown.setVisibility(View.INVISIBLE);
                    progressTest.setVisibility(View.VISIBLE);
                    progressListen.setVisibility(View.INVISIBLE);
                    // Star views are found by id names imgStar1, imgStar2 and so on.
                    for (int i = 1; i <= Define.TEST_MAX_STAR; i++) {
                        ImageView imgStar = (ImageView)view.findViewById(getResources().getIdentifier("imgStar" + i, "id", getPackageName()));
                        if (currentPosition == position) {
                            imgStar.setSelected(true);
                        } else {
                            // Star i lights when i <= score × TEST_MAX_STAR. For example, a
                            // progress of 7 out of a maximum of 10 with 5 stars gives 3.5,
                            // lighting stars 1 to 3.
                            if (i <= score * Define.TEST_MAX_STAR)
                                imgStar.setSelected(true);
                            else
                                imgStar.setSelected(false);
                        }
                    }
                }
                    break;
                case Define.TYPE_LISTEN:
                {
                    txtProgress.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, progressCount, totalCount));
                    txtUnKnownCount.setVisibility(View.INVISIBLE);
                    imgUnKnown.setVisibility(View.INVISIBLE);
                    progressTest.setVisibility(View.INVISIBLE);
                    imgCheck.setVisibility(View.VISIBLE);
                    // The check shows whether the lecture is in the playlist.
                    imgCheck.setSelected(playMap.containsKey(position));
                    // Only the row of the playing lecture shows the listen progress, band and
                    // rotation, and only while playing.
                    if (currentPosition == position){
                        if (isPlaying){
                            progressListen.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.imgBand).setSelected(true);
                            view.findViewById(R.id.imgCircle).startAnimation(animationPlaying);
                        }else{
                            progressListen.setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.imgBand).setSelected(false);
                            view.findViewById(R.id.imgCircle).clearAnimation();
                        }
                    }else{
                        progressListen.setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.imgBand).setSelected(false);
                    }
                }
                    break;
            }
            return view;
        }
    }

    private class PracticeDialog extends Dialog implements View.OnClickListener{
        private ImageButton imgFirst;
        private ImageButton imgContinue;
        private ImageButton imgUnKnown;

        private Intent intent;
        private int lectureID;
        private int lastWordID;
        /**
         * Offers three ways into PracticeActivity. A button left unselected gets no listener, so
         * tapping it does nothing.
         */
        public PracticeDialog (Context context, Intent intent, int lastWordID, int unKnownCount) {
            super(context);
            this.intent = intent;
            // The lecture ID is read back from the intent built in onItemClick, with 1 used if the
            // extra is absent.
            this.lectureID = intent.getIntExtra("lecture_id", 1);
            this.lastWordID = lastWordID;

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.practice_dialog);

            imgFirst = (ImageButton)findViewById(R.id.imgFirst);
            imgContinue = (ImageButton)findViewById(R.id.imgContinue);
            imgUnKnown = (ImageButton)findViewById(R.id.imgUnKnown);

            imgFirst.setSelected(true);
            imgFirst.setOnClickListener(this);

            // Continue is offered only when saved progress exists and is not on the lecture's last
            // word.
            if (lastWordID != 0 && lastWordID != dbPool.getLastWordID(lectureID)){
                imgContinue.setSelected(true);
                imgContinue.setOnClickListener(this);
            }

            if (unKnownCount != 0) {
                imgUnKnown.setSelected(true);
                imgUnKnown.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.imgFirst:
                    // Start over clears this lecture's practice progress before launching.
                    dbPool.initPracticeByLectureID(lectureID);
                    break;
                case R.id.imgContinue:
                    // The index is the offset from the lecture's first word ID; a first ID of 101
                    // and a last ID of 105 give 4, which holds only if IDs are consecutive within
                    // the lecture.
                    intent.putExtra("index", (lastWordID - dbPool.getFirstWordID(lectureID)));
                    break;
                case R.id.imgUnKnown:
                    intent.putParcelableArrayListExtra("unknown_word_list", dbPool.getUnKnownWordList(lectureID));
                    break;
            }
            // Dismissing runs the listener set in onItemClick, which clears the row's band.
            startActivityForResult(intent, 1);
            dismiss();
        }
    }
}
