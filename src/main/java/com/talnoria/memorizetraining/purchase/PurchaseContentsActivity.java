/*
 * Lists the courses included in one purchased sale and lets the user download any course that is
 * not yet stored on the device. onCreate reads the purchase from the Intent and fills the header.
 * Each onResume calls setData, which fetches the sale's course list, rebuilds contentsList and
 * refreshes the adapter; the adapter marks rows already in the local database. Tapping a row that
 * is not downloaded asks for confirmation, then starts a ContentsDownloader. Its handler drives a
 * chain: fetch lecture data, optionally download and unzip a file, write the database, then report
 * finish or failure. The shared isDownloading flag blocks back navigation for the length of that
 * chain.
 */
package com.talnoria.memorizetraining.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.common.network.FileDownloadListener;
import com.talnoria.common.network.INetworkResponseListener;
import com.talnoria.common.network.NetworkHandler;
import com.talnoria.common.network.UnzipListener;
import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.Contents;
import com.talnoria.memorizetraining.data.Lecture;
import com.talnoria.memorizetraining.data.PurchaseParcelable;
import com.talnoria.memorizetraining.data.WordParcelable;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.network.Network;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseContentsActivity extends Activity implements View.OnClickListener, ListView.OnItemClickListener
{
    /**
     * Joins the formatted start and end days into one range label shown in the header, with " ~ "
     * between the two days.
     */
    public static final String ENABLE_DATE_FORMAT = "%s ~ %s";
    /**
     * Day-only pattern, so the time-of-day part of the purchase timestamps is dropped from the
     * label.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Holds the activity itself so anonymous listeners, where this means the listener, can still
     * build dialogs and make network calls.
     */
    private Context context;

    /**
     * Database accessor used to check whether a course is stored, to delete partial data, and to
     * insert new course data.
     */
    private DBPool dbPool;

    /**
     * Purchase passed in by the launching Intent; its id, dates, enable value and biz code are
     * copied into every Contents row that setData builds.
     */
    private PurchaseParcelable purchaseParcelable;
    /**
     * Backing rows for the adapter. setData replaces the whole list on each successful response,
     * and the adapter reads this field on every call, so it always sees the newest list.
     */
    private ArrayList<Contents> contentsList;

    private String userID;

    /**
     * Sale id sent with requestSaleInfo to fetch this purchase's courses.
     */
    private int saleInfoID;

    private Network network;

    /**
     * True from the moment a download is confirmed until the finish or failure dialog appears.
     * Together with network.isLoading it gates both back paths.
     */
    private boolean isDownloading;

    /**
     * Inner adapter that reads contentsList and dbPool from the outer activity rather than keeping
     * its own copy.
     */
    private PurchaseContentsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_contents);

        context = this;

        //Intent로 넘어온 결재정보 설정
        purchaseParcelable = getIntent().getParcelableExtra("purchase");
        // The Intent must carry the "purchase" extra, because its values are read at once here and
        // below.
        saleInfoID = purchaseParcelable.getSaleInfoID();

        // Each purchase date is a millisecond value wrapped in Date and formatted with its own
        // Korean-locale formatter, then both days are put into ENABLE_DATE_FORMAT.
        String enableDateString =  String.format(ENABLE_DATE_FORMAT,
                new SimpleDateFormat(DATE_FORMAT, Locale.KOREA).format(new Date(purchaseParcelable.getStartDate())),
                new SimpleDateFormat(DATE_FORMAT, Locale.KOREA).format(new Date(purchaseParcelable.getEndDate())));

        // The user id is later used both in each Contents row and in the on-disk path that a
        // download writes to.
        userID = SharedPreferenceHelper.getUserID(this);
        dbPool = DBPool.getInstance(this);
        network = Network.getInstance();

        isDownloading = false;
        // Starts empty, so the list shows no rows until the first setData response arrives.
        contentsList = new ArrayList<>();
        adapter = new PurchaseContentsAdapter();

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        ((TextView) findViewById(R.id.txtType)).setText(purchaseParcelable.getBizName());
        ((TextView) findViewById(R.id.txtContentsName)).setText(purchaseParcelable.getSaleName());
        ((TextView) findViewById(R.id.txtEnableDate)).setText(enableDateString);

        //뒤로가기
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The list is refetched on every resume, so returning to this screen redraws rows and
        // downloaded markers from fresh data.
        setData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        super.onKeyDown(keyCode, event);

        // The back key only leaves the screen when no download chain and no network request is
        // running; otherwise the press is swallowed here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!isDownloading && !network.isLoading()) {
                    onBackPressed();
                }
                break;

            default:
                break;
        }

        // Returns false for every key, whatever the super call did.
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.imgBack:
                // Uses the same guard as the back key, so the back image also cannot leave the
                // screen during a download or a network load.
                if (!isDownloading && !network.isLoading()) {
                    onBackPressed();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position indexes straight into contentsList, the same list the adapter draws
        // from.
        final Contents contents = contentsList.get(position);
        // Taps on rows already in the database do nothing. Reachability is checked before the
        // confirmation is offered, so an offline device only sees the error dialog.
        if (!dbPool.isContentsDownloaded(contents.getPurchaseID(), contents.getContentsID())) {
            if (!network.reachable(context)) {
                showNetworkErrorDialog();
            } else {
                //컨텐츠 다운로드 팝업
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog cannot be cancelled, so the user must choose one of the two buttons.
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.purchase_download_start_message));
                builder.setNegativeButton(getResources().getString(R.string.dialog_negative_simple_button_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.dialog_positive_button_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Set before the downloader starts, so back stays blocked for the whole
                        // chain. showFinishDialog and showFailureDialog clear it again.
                        isDownloading = true;

                        // A new downloader is made for each confirmed tap. It owns its own
                        // handler, progress dialog and parsed lecture map.
                        ContentsDownloader contentsDownloader = new ContentsDownloader(context, contents);
                        contentsDownloader.getContents();
                    }
                });

                builder.create().show();
            }
        }
    }

    private void setData()
    {
        // When offline, only the error dialog appears and the list keeps whatever rows it already
        // had.
        if (!network.reachable(context)) {
            showNetworkErrorDialog();
        } else {
            network.requestSaleInfo(saleInfoID, new INetworkResponseListener()
            {
                @Override
                public void success(int responseID, String result)
                {
                    // A fresh list is made inside the callback, so rows from an earlier load are
                    // dropped before the new ones are added.
                    contentsList = new ArrayList<>();

                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // The reported totalCount is replaced by the real array length whenever
                        // the two differ. For example, 5 reported with 3 entries loops 3 times,
                        // and 2 reported with 3 entries also loops 3 times.
                        int totalCount = resultObj.getInt("totalCount");
                        JSONArray array = resultObj.getJSONArray("list");

                        if (totalCount != array.length()) totalCount = array.length();
                        for (int i = 0; i < totalCount; i++) {
                            JSONObject obj = (JSONObject) array.get(i);

                            // Builds a row from the purchase data plus course_id and the names.
                            // Lecture count and teacher image stay empty here and are filled during
                            // download.
                            Contents contents = new Contents(
                                    i,                                                                      //카운트
                                    userID,                                                                 //유저ID
                                    purchaseParcelable.getId()  + "",                                       //구매ID
                                    obj.getInt("course_id") + "",                                           //컨텐츠ID
                                    obj.getString("course_name"),                                                     //컨텐츠명
                                    obj.getString("teacher_name"),                                                    //선생명
                                    null,                                                                   //선생 이미지 경로
                                    0,                                                                      //강의카운트
                                    0,                                                                      //isNew
                                    0,                                                                      //isSample
                                    purchaseParcelable.getEnable(),                                         //기간
                                    purchaseParcelable.getEndDate() + "",                                   //만료일(컨텐츠 유효기간)
                                    purchaseParcelable.getStartDate() + "",                                 //생성일
                                    null,                                                                   //lastDate
                                    0,                                                                      //progressCount
                                    purchaseParcelable.getBizCode(),                                        //Biz
                                    Define.DEFAULT_MP3_YN,                                                  //mp3YN
                                    Define.DEFAULT_COURSE_LANGUAGE
                            );
                            // The loop index i becomes the row's count value, the first
                            // constructor argument.
                            contentsList.add(contents);
                        }

                    } catch (JSONException e) {
                        // On a parse error, rows added before the failing entry stay in the list,
                        // and the loading indicator is still hidden and the adapter still
                        // refreshed.
                        e.printStackTrace();
                    }

                    // Hides the loading indicator that was shown right after the request was
                    // issued at the end of setData.
                    network.hideLoading();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failure(int responseID, String errorString)
                {
                    Log.e("getPurchaseList", "error: " + errorString);
                    network.hideLoading();
                    showNetworkErrorDialog();
                }
            });
            // Shown after requestSaleInfo has been called; both callbacks hide it again, in
            // success and in failure.
            network.showLoading(context, getResources().getString(R.string.purchase_loading_message));
        }
    }

    /**
     * Used both when the device is unreachable and when a sale-info request fails. It shows one
     * confirm button and no further action.
     */
    private void showNetworkErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.auth_alert_title));
        builder.setMessage(getResources().getString(R.string.auth_alert_msg));
        builder.setPositiveButton(getResources().getString(R.string.dialog_done_button_text), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows one row per Contents with its course and teacher names. Rows already present in the
     * database are dimmed and show the downloaded label.
     */
    private class PurchaseContentsAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public PurchaseContentsAdapter()
        {
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount()
        {
            return contentsList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return contentsList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Contents contents = contentsList.get(position);
            View view = convertView;
            // Recycled views may still carry the dimmed state of an earlier row. For that reason
            // the alpha and the label visibility are reset on every bind before the database
            // check.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.purchase_contents_item, parent, false);
            }

            ((TextView) view.findViewById(R.id.txtContentsName)).setText(contents.getContentsName());
            view.findViewById(R.id.txtContentsName).setAlpha(Define.ALPHA_100);
            ((TextView) view.findViewById(R.id.txtTeacherName)).setText(contents.getTeacherName());
            view.findViewById(R.id.txtTeacherName).setAlpha(Define.ALPHA_100);

            view.findViewById(R.id.txtDownloaded).setVisibility(View.INVISIBLE);
            // Queries the database for every row each time it is bound, so a row redraws as
            // downloaded once notifyDataSetChanged runs after a finish.
            if (dbPool.isContentsDownloaded(contents.getPurchaseID(), contents.getContentsID())) {
                view.findViewById(R.id.txtDownloaded).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtContentsName).setAlpha(Define.ALPHA_50);
                view.findViewById(R.id.txtTeacherName).setAlpha(Define.ALPHA_50);
            }

            return view;
        }
    }

    /**
     * Runs one course download as a series of steps. Each step ends by sending a message to the
     * handler, which closes the current progress dialog and starts the next step or shows a
     * dialog. The steps therefore always run in the order fetch, optional download and unzip,
     * database write.
     */
    private class ContentsDownloader
    {
        /**
         * Message codes handled by handler. Each one names the step to start next or the dialog to
         * show.
         */
        private static final int MESSAGE_FAILURE = 0;
        private static final int MESSAGE_DOWNLOAD = 1;
        private static final int MESSAGE_UNZIP = 2;
        private static final int MESSAGE_DATABASE = 3;
        private static final int MESSAGE_FINISH = 4;

        private Context mContext;
        private Contents mContents;

        private String mPurchaseID, mContentsID;
        private String courseDownloadURL;

        private String appPath, contentsFilePath;

        /**
         * Maps each lecture, filled by getContents, to its parsed words. startDBInsert then passes
         * the whole map to createContentsDB.
         */
        private HashMap<Lecture, ArrayList<WordParcelable>> lectureWordsMap;

        /**
         * A new progress dialog is made in each step. The handler dismisses whichever one is
         * current before the next step replaces it.
         */
        private ProgressDialog progressDialog;

        public ContentsDownloader(Context context, Contents contents)
        {
            mContext = context;
            mContents = contents;

            mPurchaseID = contents.getPurchaseID();
            mContentsID = contents.getContentsID();

            appPath = dbPool.getAppPath();
            // Target folder for the unzipped files, one per user and purchase. For example, user
            // u1 and purchase 12 give appPath/u1/12/.
            contentsFilePath = String.format("%s/%s/%s/", appPath, userID, mPurchaseID);
            lectureWordsMap = new HashMap<>();
        }

        private void deleteContents()
        {
            // Removes any stored data for this purchase and course pair. It runs before a download
            // so each attempt starts clean, and again after a failure to drop partial data.
            dbPool.deleteContents(mPurchaseID, mContentsID);
        }

        public void getContents()
        {
            Log.e("[ST_DEBUG]", "PurchaseContentsActivity / getContents ----->:");
            // Clears old data first, before any network call is made.
            deleteContents();

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("강의 콘텐츠 리스트를 불러오는 중입니다.");
            progressDialog.show();

            network.requestContents(mContentsID, userID, new INetworkResponseListener()
            {
                @Override
                public void success(int responseID, String result)
                {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // lecture_count is clamped to the real array length, the same way as in
                        // setData.
                        int totalCount = resultObj.getInt("lecture_count");
                        courseDownloadURL = resultObj.getString("course_file");
                        JSONArray lectureArray = resultObj.getJSONArray("lecture_list");

                        if (totalCount != lectureArray.length()) totalCount = lectureArray.length();
                        // Fills the fields that setData left empty: lecture count, teacher image,
                        // mp3 flag and language. insertContents later stores this updated object.
                        mContents.setLectureCount(totalCount);
                        mContents.setTeacherImg(resultObj.getString("teacher_img"));
                        mContents.setMp3YN(resultObj.getString("course_mp3_yn"));
                        mContents.setLanguage(resultObj.getString("course_language"));

                        for (int i = 0; i < totalCount; i++) {
                            JSONObject obj = lectureArray.getJSONObject(i);
                            // lecture_id arrives as a string and is parsed to an int. The same id
                            // is stamped on each word and on the Lecture key.
                            int lectureID = Integer.parseInt(obj.getString("lecture_id"));
                            int wordCount = obj.getInt("word_count");
                            JSONArray wordArray = obj.getJSONArray("word_list");

                            // The word count is also clamped to the real word_list length, so
                            // every listed word is read.
                            if (wordCount != wordArray.length()) wordCount = wordArray.length();
                            ArrayList<WordParcelable> wordList = new ArrayList<>();
                            for (int j = 0; j < wordCount; j++) {
                                JSONObject wordObj = wordArray.getJSONObject(j);
                                wordList.add(new WordParcelable(
                                        -1,                                     //DBID
                                        lectureID,                              //lecture ID
                                        wordObj.getString("word"),              //단어
                                        wordObj.getString("mean"),              //단어 뜻
                                        wordObj.getString("eng_exam"),          //eng Sample
                                        wordObj.getString("eng_exam_mean"),     //eng Sample 해석
                                        wordObj.getString("word_file"),         //단어 mp3명
                                        wordObj.getString("mean_file"),         //단어 해석(영문) mp3명
                                        wordObj.getString("exam_file"),         //예문 mp3명
                                        wordObj.getString("exam_mean_file"),    //예문 해석(영문) mp3명
                                        wordObj.getInt("voca_text_size"),       //text 바꿀 크기 조정값
                                        wordObj.getString("explain_context")
                                ));
                            }
                            lectureWordsMap.put(new Lecture(
                                    lectureID,
                                    obj.getString("lecture_name"),
                                    obj.getString("lecture_mp3_yn"),
                                    obj.getString("lecture_explain_yn")
                            ), wordList);
                        }

                        // The chain moves on only after the whole response has parsed. The handler
                        // then decides whether a file download is needed.
                        handler.sendEmptyMessage(MESSAGE_DOWNLOAD);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse error ends the chain through the same failure path as a network
                        // error.
                        handler.sendEmptyMessage(MESSAGE_FAILURE);
                    }
                }

                @Override
                public void failure(int responseID, String errorString)
                {
                    Log.e("getContents", "error: " + errorString);
                    handler.sendEmptyMessage(MESSAGE_FAILURE);
                }
            });
        }

        /**
         * Downloads the course file into appPath under the name purchaseID_contentsID.zip. For
         * example, purchase 12 and course 34 give 12_34.zip.
         */
        private void startDownload()
        {
            Log.e("[ST_DEBUG]", "PurchaseContentsActivity / startDownload -------->:");
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("강의 콘텐츠 다운로드 중입니다.");
            progressDialog.show();

            new NetworkHandler().downloadFile(
                    mContext,
                    courseDownloadURL,
                    appPath,
                    mPurchaseID + "_" + mContentsID + ".zip",
                    new FileDownloadListener()
                    {
                        @Override
                        public void success()
                        {
                            handler.sendEmptyMessage(MESSAGE_UNZIP);
                        }

                        @Override
                        public void failure()
                        {
                            Log.e("error", "startDownload, failure");
                            handler.sendEmptyMessage(MESSAGE_FAILURE);
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize)
                        {
                            // The bar's maximum is set to totalSize on every callback, so the bar
                            // shows bytesWritten out of totalSize.
                            progressDialog.setMax(totalSize);
                            progressDialog.setProgress(bytesWritten);
                        }
                    });
        }

        /**
         * Unpacks the zip that startDownload saved into contentsFilePath. The zip path is built
         * from the same pieces, so both names must stay in step.
         */
        private void startUnZip()
        {
            Log.e("[ST_DEBUG]", "PurchaseContentsActivity / startUnZip -------->:");
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("강의 콘텐츠 압축해제 중입니다.");
            progressDialog.show();

            new NetworkHandler().unZipFile(
                    appPath + "/" + mPurchaseID + "_" + mContentsID + ".zip",
                    contentsFilePath,
                    new UnzipListener()
                    {
                        @Override
                        public void success()
                        {
                            handler.sendEmptyMessage(MESSAGE_DATABASE);
                        }

                        @Override
                        public void failure()
                        {
                            Log.e("error", "startUnZip, failure");
                            handler.sendEmptyMessage(MESSAGE_FAILURE);
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize)
                        {
                            progressDialog.setMax(totalSize);
                            progressDialog.setProgress(bytesWritten);
                        }
                    });
        }

        private void startDBInsert()
        {
            Log.e("[ST_DEBUG]", "PurchaseContentsActivity / startDBInsert -------->:");
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("강의 콘텐츠 데이터 생성 중입니다.");
            progressDialog.show();

            // Database work runs on a new thread. It reports back only through handler messages,
            // so the dialogs are shown on the handler's thread and not on the worker.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    //DB생성
                    try {
                        // The course database is built from lectureWordsMap before the Contents
                        // row is inserted. An exception in either step goes to failure, which
                        // deletes the pair's data.
                        dbPool.createContentsDB(mPurchaseID, mContentsID, lectureWordsMap);
                        dbPool.insertContents(mContents);
                        handler.sendEmptyMessage(MESSAGE_FINISH);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("error", "startDBInsert, failure");
                        handler.sendEmptyMessage(MESSAGE_FAILURE);
                    }
                }
            }).start();
        }

        private void showFinishDialog()
        {
            // Clears the flag so back works again, and refreshes the list so the tapped row
            // redraws as downloaded.
            isDownloading = false;
            adapter.notifyDataSetChanged();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.purchase_download_finish_message));
            builder.setPositiveButton(getResources().getString(R.string.auth_alert_confirm), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        private void showFailureDialog()
        {
            isDownloading = false;
            // Deletes whatever the failed attempt stored. The list is not refreshed here.
            deleteContents();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.purchase_download_failure_message));
            builder.setPositiveButton(getResources().getString(R.string.dialog_done_button_text), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        /**
         * Made while the downloader is constructed, so it uses the Looper of the thread that
         * builds the downloader. That thread is the dialog click's thread, and all steps and
         * dialogs then run there.
         */
        private Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // Every message first dismisses the current progress dialog. getContents always
                // sets one before any message can arrive.
                progressDialog.dismiss();

                switch (msg.what) {
                    case MESSAGE_FAILURE:
                        showFailureDialog();
                        break;

                    case MESSAGE_DOWNLOAD:
                        Log.e("[ST_DEBUG]", "PurchaseContentsActivity / MESSAGE_DOWNLOAD ----->:"+mContents.getMp3YN());
                        // A course_mp3_yn of "Y" goes through download and unzip. Any other value,
                        // such as "N", skips straight to the database write.
                        if(mContents.getMp3YN().equals("Y")) {
                            startDownload();
                        }else{
                            startDBInsert();
                        }
                        break;

                    case MESSAGE_UNZIP:
                        startUnZip();
                        break;

                    case MESSAGE_DATABASE:
                        startDBInsert();
                        break;

                    case MESSAGE_FINISH:
                        showFinishDialog();
                        break;

                    default:
                        break;
                }
            }
        };
    }
}
