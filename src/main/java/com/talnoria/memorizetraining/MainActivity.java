/*
 * Shows the home screen: a grid of study contents for one of three study types (practice, test,
 * listen), a promotion banner flipper for each type, and a side drawer menu. In onCreate, each
 * type's banner JSON is read from shared preferences and parsed into bannerMap. Later, currentType
 * selects both the banner list the flipper shows and the rows the database returns. Each onResume
 * calls setData, which reloads rows and calls changeTab; changeTab refreshes the adapter and
 * rebuilds the banner views through setBanner. Grid taps open the training screen, a long press
 * turns on the delete mode the adapter reads, and drawer items log an analytics event before
 * opening another screen or link after a short delay.
 */
package com.talnoria.memorizetraining;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.flurry.android.FlurryAgent;
import com.talnoria.auth.AuthActivity;
import com.talnoria.memorizetraining.coupon.CouponActivity;
import com.talnoria.memorizetraining.data.BannerParcelable;
import com.talnoria.memorizetraining.data.Contents;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.help.HelpActivity;
import com.talnoria.memorizetraining.helper.OnSwipeTouchListener;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.helper.ViewFlipperIndicator;
import com.talnoria.memorizetraining.network.Network;
import com.talnoria.memorizetraining.purchase.PurchaseActivity;
import com.talnoria.memorizetraining.settings.SettingsActivity;
import com.talnoria.memorizetraining.training.TrainingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.NetworkUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own view clicks, drawer item clicks, grid taps and long
 * presses, and the forward banner animation, so these callbacks all share the fields set in
 * onCreate.
 */
public class MainActivity extends Activity implements View.OnClickListener, DrawerFragment.OnDrawerClickedListener, AdapterView.OnItemClickListener, Animation.AnimationListener, AdapterView.OnItemLongClickListener {

    /**
     * Milliseconds to wait after closing the drawer before another screen or link is opened;
     * passed to Handler.postDelayed.
     */
    private static final long DRAWER_CLOSE_TIME_DELAY = 250;
    /**
     * 3 * 1000 = 3000 ms between automatic banner flips.
     */
    private static final int BANNER_FLIP_INTERVAL = 3 * 1000;
    /**
     * Seconds in which a second back press exits; it is multiplied by 1000 for the CountDownTimer.
     */
    private static final long APP_CLOSE_SECONDS = 2;

    /**
     * Number of banner types loaded in onCreate: types 1 to 3, each stored in bannerMap under its
     * type number.
     */
    public static final int BANNER_MAX_COUNT = 3;

    private DBPool dbPool = null;

    /**
     * Kept as a field so the exit toast can be cancelled when the app exits or the two-second
     * window ends.
     */
    private Toast mToast = null;
    /**
     * Reused for every tap on a listen item without mp3, so a toast already on screen can be
     * cancelled before it is shown again.
     */
    private Toast mToastMp3 = null;

    private DrawerLayout mainDrawer = null;

    private ImageView imgPracticeTab = null;
    private ImageView imgTestTab = null;
    private ImageView imgListenTab = null;

    private ImageView imgPracticeTabOn = null;
    private ImageView imgTestTabOn = null;
    private ImageView imgListenTabOn = null;

    private GridView gridView = null;
    private ViewFlipperIndicator viewFlipperBanner = null;

    private ContentsAdapter contentsAdapter = null;
    /**
     * Rows for currentType. The list is replaced on each tab change, read by the adapter by
     * position, and shrunk in place when an item is deleted.
     */
    private ArrayList<Contents> contentsList = null;
    /**
     * Every type from 1 to BANNER_MAX_COUNT ends up with at least one banner, because both a zero
     * count and a parse failure insert a default entry.
     */
    private Map<Integer, ArrayList<BannerParcelable>> bannerMap = null;

    /**
     * The left pair moves forward to the next banner. The right pair is swapped in only for a
     * right swipe and then swapped back.
     */
    private Animation animationLeftIn = null;
    private Animation animationLeftOut = null;
    private Animation animationRightIn = null;
    private Animation animationRightOut = null;

    /**
     * Drives the tab images, the database query, the banner list and how the adapter draws each
     * row's progress.
     */
    private int currentType = 0;
    /**
     * Position in bannerMap.get(currentType) of the banner on screen. Animation-end callbacks keep
     * it in step with the flipper, and a tap uses it to choose which link to open.
     */
    private int currentBannerIndex = 0;

    /**
     * True for APP_CLOSE_SECONDS after the first back press; a second press in that window exits.
     */
    private boolean isBackPressedOnce = false;
    /**
     * Set by a long press. While it is true, the adapter shows delete icons on non-sample rows,
     * and the next grid tap only leaves this mode.
     */
    private boolean isDeleting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dbPool = DBPool.getInstance(this);

        mToast = Toast.makeText(this, getResources().getString(R.string.main_exit_message), Toast.LENGTH_SHORT);
        mToastMp3 = Toast.makeText(this, getResources().getString(R.string.not_support_mp3_message), Toast.LENGTH_SHORT);

        // Starts on the practice tab. Later resumes keep the last chosen tab, because setData
        // reuses currentType.
        currentType = Define.TYPE_PRACTICE;

        bannerMap = new HashMap<>();
        for (int type = 1; type <= BANNER_MAX_COUNT; type++) {
            try {
                // The stored JSON must hold "count" and a "banner_list" array whose objects have
                // img_url, link_url and display_order. Any missing key or malformed text raises
                // JSONException, and that type falls back to the default banner.
                JSONObject resultObj = new JSONObject(SharedPreferenceHelper.getBannerJSON(this, type));
                int count = resultObj.getInt("count");

                // A count of zero still yields one banner, with an empty image URL. The flipper
                // therefore always has a child, and Glide shows the placeholder drawable.
                if (count == 0) {
                    ArrayList<BannerParcelable> bannerList = new ArrayList<>();
                    bannerList.add(new BannerParcelable(type, "", "http://eng.training-site.example/promotion/memorize/practice", 0));
                    bannerMap.put(type, bannerList);
                } else {
                    JSONArray array = resultObj.getJSONArray("banner_list");
                    ArrayList<BannerParcelable> bannerList = new ArrayList<>();

                    // Reads exactly count entries. If the array is shorter, array.get throws
                    // JSONException; the partial list is never stored, and the catch block stores
                    // the default banner instead.
                    for (int index = 0; index < count; index++) {
                        JSONObject obj = (JSONObject) array.get(index);

                        BannerParcelable banner = new BannerParcelable(type, obj.getString("img_url"), obj.getString("link_url"), obj.getInt("display_order"));
                        bannerList.add(banner);
                    }

                    bannerMap.put(type, bannerList);
                }

            } catch (JSONException e) {
                e.printStackTrace();

                Log.e(getClass().getSimpleName(), "set default banner, type: " + type);

                ArrayList<BannerParcelable> bannerList = new ArrayList<>();
                bannerList.add(new BannerParcelable(type, "", "http://eng.training-site.example/promotion/memorize/practice", 0));
                bannerMap.put(type, bannerList);
            }
        }

        // The adapter reads contentsList from this activity; it is attached to the grid only in
        // setData, once contentsList has been filled.
        contentsAdapter = new ContentsAdapter(this);

        gridView = (GridView) findViewById(R.id.gridView);
        mainDrawer = (DrawerLayout) findViewById(R.id.drawer);
        // Locking the drawer closed turns off the layout's own edge drag, but openDrawer still
        // works. Opening happens only through the menu button and the swipe listener below.
        mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The toggle's open and close overrides only call super.
        mainDrawer.setDrawerListener(new ActionBarDrawerToggle(this, mainDrawer, R.drawable.menu, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

        });

        // On the main area, a right swipe opens the drawer, while a left swipe or a single tap
        // closes it.
        mainDrawer.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeLeft() {
                mainDrawer.closeDrawer(Gravity.START);
            }

            @Override
            public void onSwipeRight() {
                mainDrawer.openDrawer(Gravity.START);
            }

            @Override
            public void onSingleTap() {
                mainDrawer.closeDrawer(Gravity.START);
            }
        });

        // A left swipe on the drawer panel itself also closes the drawer.
        findViewById(R.id.fragmentDrawer).setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeLeft() {
                mainDrawer.closeDrawer(Gravity.START);
            }

        });

        findViewById(R.id.imgDrawer).setOnClickListener(this);

        findViewById(R.id.layoutPracticeTab).setOnClickListener(this);
        findViewById(R.id.layoutTestTab).setOnClickListener(this);
        findViewById(R.id.layoutListenTab).setOnClickListener(this);

        imgPracticeTab = (ImageView) findViewById(R.id.imgPracticeTab);
        imgTestTab = (ImageView) findViewById(R.id.imgTestTab);
        imgListenTab = (ImageView) findViewById(R.id.imgListenTab);

        imgPracticeTabOn = (ImageView) findViewById(R.id.imgPracticeTabOn);
        imgTestTabOn = (ImageView) findViewById(R.id.imgTestTabOn);
        imgListenTabOn = (ImageView) findViewById(R.id.imgListenTabOn);

        animationLeftIn = AnimationUtils.loadAnimation(this, R.anim.swipe_left_in);
        animationLeftOut = AnimationUtils.loadAnimation(this, R.anim.swipe_left_out);
        animationRightIn = AnimationUtils.loadAnimation(this, R.anim.swipe_right_in);
        animationRightOut = AnimationUtils.loadAnimation(this, R.anim.swipe_right_out);

        viewFlipperBanner = (ViewFlipperIndicator) findViewById(R.id.viewFlipperBanner);
        viewFlipperBanner.setFlipInterval(BANNER_FLIP_INTERVAL);
        viewFlipperBanner.setInAnimation(animationLeftIn);
        viewFlipperBanner.setOutAnimation(animationLeftOut);
        // The activity listens to the default forward animation, so its onAnimationEnd moves
        // currentBannerIndex ahead after each automatic flip.
        viewFlipperBanner.getInAnimation().setAnimationListener(this);
        viewFlipperBanner.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeRight() {
                // With a single banner, swipes do nothing and the index stays at 0.
                if (bannerMap.get(currentType).size() != 1) {
                    viewFlipperBanner.setInAnimation(animationRightIn);
                    viewFlipperBanner.setOutAnimation(animationRightOut);
                    // A new listener is attached to the right-in animation on each right swipe. It
                    // handles only this one backward step.
                    viewFlipperBanner.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            viewFlipperBanner.setAutoStart(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Step the banner index back, wrapping to the last banner
                            if (currentBannerIndex == 0) {
                                // Example: with three banners, index 0 becomes 2, and index 2
                                // becomes 1.
                                currentBannerIndex = bannerMap.get(currentType).size() - 1;
                            } else {
                                currentBannerIndex--;
                            }

                            // Flipping restarts after the manual step only if there is more than
                            // one banner.
                            if (bannerMap.get(currentType).size() != 1) {
                                viewFlipperBanner.setAutoStart(true);
                                viewFlipperBanner.startFlipping();
                            } else {
                                viewFlipperBanner.setAutoStart(false);
                                viewFlipperBanner.stopFlipping();
                            }

                            // Restoring the left pair means later automatic flips again update the
                            // index through the activity's onAnimationEnd, because animationLeftIn
                            // still holds that listener.
                            viewFlipperBanner.setInAnimation(animationLeftIn);
                            viewFlipperBanner.setOutAnimation(animationLeftOut);
                        }
                    });

                    viewFlipperBanner.showPrevious();
                }
            }

            @Override
            public void onSwipeLeft() {
                if (bannerMap.get(currentType).size() != 1) {
                    // Reinstalls the left pair and the activity listener before showNext, so a
                    // left swipe moves the index the same way an automatic flip does.
                    viewFlipperBanner.setInAnimation(animationLeftIn);
                    viewFlipperBanner.setOutAnimation(animationLeftOut);
                    viewFlipperBanner.getInAnimation().setAnimationListener(MainActivity.this);
                    viewFlipperBanner.showNext();
                }
            }

            @Override
            public void onSingleTap() {
                HashMap<String, String> params = new HashMap<>();
                // The event carries a fixed index of 7, the current type and the tapped banner's
                // link.
                params.put("index", String.valueOf(7));
                params.put("type", String.valueOf(currentType));
                params.put("url", String.valueOf(bannerMap.get(currentType).get(currentBannerIndex).getLinkURL()));

                FlurryAgent.logEvent(String.format("%s-%s", MainActivity.this.getClass().getSimpleName(), "ClickedBanner"), params);
                // Uses currentBannerIndex to pick the link, so the index must match the banner on
                // screen.
                openURL(bannerMap.get(currentType).get(currentBannerIndex).getLinkURL());
            }

        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // getView sizes the progress bars from measured view widths, which are 0 before the first
        // layout, so the rows are redrawn when window focus changes.
        contentsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up contents changed by screens opened from here.
        setData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Any mp3 toast is hidden first, so that only the exit toast is shown.
        if (mToastMp3.getView().isShown()) {
            mToastMp3.cancel();
        }

        // This is the second press inside the window: normal back handling runs, and the exit
        // toast is hidden.
        if (isBackPressedOnce) {
            super.onBackPressed();
            mToast.cancel();
        } else {
            isBackPressedOnce = true;
            mToast.show();

            // A single tick spans the whole window. Only onFinish matters: after 2000 ms it clears
            // the flag and hides the toast.
            new CountDownTimer(APP_CLOSE_SECONDS * 1000, APP_CLOSE_SECONDS * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    isBackPressedOnce = false;
                    mToast.cancel();
                }
            }.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When the drawer is open, the back key closes it and does not count toward exit.
                // Otherwise the double-press exit logic runs directly.
                if (mainDrawer.isDrawerOpen(Gravity.START)) {
                    mainDrawer.closeDrawer(Gravity.START);
                } else {
                    onBackPressed();
                }
                break;
        }

        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Clears auto-start as a forward transition begins. After a manual backward step, the
        // right-swipe path turns it on again.
        viewFlipperBanner.setAutoStart(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Step the banner index forward, wrapping to the first banner
        if (currentBannerIndex >= bannerMap.get(currentType).size() - 1) {
            // Example: with three banners, index 2 wraps to 0. With one banner, the >= test keeps
            // the index at 0.
            currentBannerIndex = 0;
        } else {
            currentBannerIndex++;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgDrawer:
                mainDrawer.openDrawer(Gravity.START);
                break;

            case R.id.layoutPracticeTab:
                // Each tab calls changeTab, which reloads the rows and the banner for that type.
                changeTab(Define.TYPE_PRACTICE);
                break;

            case R.id.layoutTestTab:
                changeTab(Define.TYPE_TEST);
                break;

            case R.id.layoutListenTab:
                changeTab(Define.TYPE_LISTEN);
                break;

            default:
                break;
        }
    }

    @Override
    public void OnDrawerItemClicked(int id) {
        // The drawer starts closing first; each screen below opens only after
        // DRAWER_CLOSE_TIME_DELAY, once the close animation has had time to run.
        mainDrawer.closeDrawer(Gravity.START);

        final Intent intent;

        HashMap<String, String> params = new HashMap<>();

        // Screens are opened after a short delay so the drawer can finish closing
        switch (id) {
            case R.id.txtLogin:
                params.put("index", String.valueOf(1));
                FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedMenu"), params);
                // The login item runs the logout-and-relogin flow in checkLogin and does not open
                // a screen directly.
                checkLogin();
                break;

            case R.id.btnPurchase:
                params.put("index", String.valueOf(2));
                FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedMenu"), params);

                // Purchase and coupon screens need a logged-in user. Without one, a dialog offers
                // to go to the auth screen.
                if (!SharedPreferenceHelper.getIsLogin(this)) {
                    showLoginDialog();
                } else {
                    intent = new Intent(this, PurchaseActivity.class);
                    // A Handler created here posts to the main thread, so the delayed
                    // startActivity runs on the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    }, DRAWER_CLOSE_TIME_DELAY);
                }
                break;

            case R.id.btnSetting:
                params.put("index", String.valueOf(3));
                FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedMenu"), params);

                intent = new Intent(this, SettingsActivity.class);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                }, DRAWER_CLOSE_TIME_DELAY);

                break;

            case R.id.btnHelp:
                params.put("index", String.valueOf(4));
                FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedMenu"), params);

                intent = new Intent(this, HelpActivity.class);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                }, DRAWER_CLOSE_TIME_DELAY);
                break;

            case R.id.btnCoupon:
                params.put("index", String.valueOf(5));
                FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedMenu"), params);

                if (!SharedPreferenceHelper.getIsLogin(this)) {
                    showLoginDialog();
                } else {
                    intent = new Intent(this, CouponActivity.class);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    }, DRAWER_CLOSE_TIME_DELAY);
                }
                break;

            case R.id.btnMore:
                params.put("index", String.valueOf(6));
                params.put("url", "https://mapi.training-portal.example/redirect/apps/android");
                FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedMenu"), params);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openURL("https://mapi.training-portal.example/redirect/apps/android");
                    }
                }, DRAWER_CLOSE_TIME_DELAY);

                break;

            case R.id.btnPrivate:
                params.put("index", String.valueOf(7));
                params.put("url", "http://member.training-site.example/member/popup_info/private_agree");
                FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedMenu"), params);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openURL("http://member.training-site.example/member/popup_info/private_agree");
                    }
                }, DRAWER_CLOSE_TIME_DELAY);

                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap while delete mode is on only leaves the mode and redraws rows without delete
        // icons; it does not open training.
        if (isDeleting) {
            isDeleting = false;
            contentsAdapter.notifyDataSetChanged();
        } else {
            if (currentType == Define.TYPE_LISTEN) {
                if (mToastMp3.getView().isShown()) {
                    mToastMp3.cancel();
                }

                // In the listen type, only an mp3 flag of "Y" or "y" is accepted. Any other value
                // shows the toast, and training is not opened.
                if (!contentsList.get(position).getMp3YN().equals("Y") && !contentsList.get(position).getMp3YN().equals("y")) {
                    mToastMp3.show();
                    return;
                }
            }

            // The chosen contents row is saved to the database before the training screen opens.
            dbPool.setContentsDB(contentsList.get(position));

            HashMap<String, String> params = new HashMap<>();
            params.put("index", String.valueOf(0));
            params.put("study_type", String.valueOf(currentType));

            FlurryAgent.logEvent(String.format("%s-%s", getClass().getSimpleName(), "ClickedStudy"), params);

            Intent intent = new Intent(this, TrainingActivity.class);
            // The training screen gets the contents id and the current study type as extras.
            intent.putExtra("contents_id", contentsList.get(position).getContentsID());
            intent.putExtra("type", currentType);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns on delete mode. Returning true consumes the long press, so no click event follows
        // it.
        isDeleting = true;

        contentsAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Resets back-press, delete mode and banner position, then reloads the grid for currentType.
     * It also puts a new DrawerFragment in fragmentDrawer, in place of the one there before.
     */
    private void setData() {
        isBackPressedOnce = false;
        isDeleting = false;
        currentBannerIndex = 0;

        // Rows are loaded here, and changeTab loads them again for the same type, so the grid
        // always matches currentType.
        contentsList = dbPool.getAllContents(currentType);
        gridView.setAdapter(contentsAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        changeTab(currentType);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentDrawer, DrawerFragment.newInstance());
        transaction.commit();
    }

    /**
     * Sets currentType and marks its tab image selected with its "on" indicator visible. Any type
     * other than practice or test is shown as listen. It then leaves delete mode, reloads rows for
     * the type, redraws the grid and rebuilds the banner.
     */
    private void changeTab(int type) {
        currentType = type;

        if (type == Define.TYPE_PRACTICE) {
            imgPracticeTab.setSelected(true);
            imgTestTab.setSelected(false);
            imgListenTab.setSelected(false);

            imgPracticeTabOn.setVisibility(View.VISIBLE);
            imgTestTabOn.setVisibility(View.INVISIBLE);
            imgListenTabOn.setVisibility(View.INVISIBLE);
        } else if (type == Define.TYPE_TEST) {
            imgPracticeTab.setSelected(false);
            imgTestTab.setSelected(true);
            imgListenTab.setSelected(false);

            imgPracticeTabOn.setVisibility(View.INVISIBLE);
            imgTestTabOn.setVisibility(View.VISIBLE);
            imgListenTabOn.setVisibility(View.INVISIBLE);
        } else {
            imgPracticeTab.setSelected(false);
            imgTestTab.setSelected(false);
            imgListenTab.setSelected(true);

            imgPracticeTabOn.setVisibility(View.INVISIBLE);
            imgTestTabOn.setVisibility(View.INVISIBLE);
            imgListenTabOn.setVisibility(View.VISIBLE);
        }

        isDeleting = false;

        contentsList = dbPool.getAllContents(currentType);
        contentsAdapter.notifyDataSetChanged();

        setBanner();
    }

    /**
     * Resets the index to 0 and rebuilds the flipper with one child per banner for currentType, in
     * list order. Auto flipping runs only when there is more than one banner.
     */
    private void setBanner() {
        currentBannerIndex = 0;

        List<BannerParcelable> bannerList = bannerMap.get(currentType);

        if (bannerList.size() != 1) {
            viewFlipperBanner.setAutoStart(true);
            viewFlipperBanner.startFlipping();
        } else {
            viewFlipperBanner.setAutoStart(false);
            viewFlipperBanner.stopFlipping();
        }

        // Old children are removed so they don't pile up across tab changes.
        if (viewFlipperBanner.getChildCount() != 0) {
            viewFlipperBanner.removeAllViews();
        }

        for (BannerParcelable banner : bannerList) {
            View view = getLayoutInflater().inflate(R.layout.view_banner, viewFlipperBanner, false);

            // An empty or failing image URL shows the bundled banner drawable, as a placeholder or
            // as the error image.
            Glide.with(this).load(banner.getImgURL()).asBitmap().centerCrop()
                    .placeholder(R.drawable.banner).error(R.drawable.banner).into((ImageView) view.findViewById(R.id.imgBanner));

            viewFlipperBanner.addView(view);
        }
    }

    /**
     * Shows a non-cancelable prompt. The positive button finishes this activity and opens the auth
     * screen; the negative button only closes the dialog.
     */
    private void showLoginDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage(getResources().getString(R.string.main_login_message));
        alert.setPositiveButton(getResources().getString(R.string.main_login_positive_button_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                finish();
                startActivity(intent);
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.dialog_negative_simple_button_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.create().show();
    }

    /**
     * When logged in, asks the user to confirm logout. On yes, it asks the push manager to remove
     * this device's identity, which only logs the result, and calls startLogin without waiting for
     * that callback. When not logged in, it goes straight to startLogin.
     */
    private void checkLogin() {
        if (SharedPreferenceHelper.getIsLogin(this)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage(getResources().getString(R.string.main_logout_message));
            alert.setPositiveButton(getResources().getString(R.string.dialog_positive_button_text), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GCMBelnoVexManager.getInstance(MainActivity.this.getBaseContext()).removeIdentity(new NetworkUtility.NetworkObjectListener() {
                        @Override
                        public void onComplete(String key, String value, JSONObject json, Integer statusCode, Integer errorId) {
                            Log.v("BelnoVex", "removeIdentity - onComplete: " + key + "," + value);
                        }
                        @Override
                        public void onError(String statusCode, String errorData) {
                            Log.e("BelnoVex", "removeIdentity - onError: " + statusCode + "," + errorData);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    startLogin();
                }
            });

            alert.setNegativeButton(getResources().getString(R.string.dialog_negative_simple_button_text), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alert.create().show();
        } else {
            startLogin();
        }
    }

    /**
     * Disposes of the shared database instance and resets the stored user id, name and login flag
     * to their defaults. Then it opens the auth screen and finishes this activity.
     */
    private void startLogin() {
        DBPool.disposeInstance();

        SharedPreferenceHelper.setUserID(this, Define.PREF_USER_ID_DEFAULT);
        SharedPreferenceHelper.setUserName(this, Define.PREF_USER_NAME_DEFAULT);
        SharedPreferenceHelper.setIsLogin(this, false);

        final Intent intent = new Intent(this, AuthActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the link with ACTION_VIEW. Any exception, such as having no app to handle it, is
     * caught and logged, so the user stays on this screen.
     */
    private void openURL(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(getClass().getSimpleName(), "openURL, url: " + url);
        }
    }

    /**
     * The grid adapter reads the activity's contentsList, currentType and isDeleting directly, so
     * notifyDataSetChanged after any of them changes redraws every row to match.
     */
    private class ContentsAdapter extends BaseAdapter {

        private Context mContext = null;
        private LayoutInflater mInflater = null;
        private Network mNetwork = null;

        public ContentsAdapter(Context context) {
            mContext = context;
            mInflater = getLayoutInflater();

            // Network supplies the server response time that getView uses as "now" when counting
            // days left.
            mNetwork = Network.getInstance();
        }

        @Override
        public int getCount() {
            return contentsList.size();
        }

        @Override
        public Object getItem(int position) {
            return contentsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position; rows are not tracked by contents id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when the grid gives one. Every field below is set on each call
            // so no value is left over from an earlier item.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_contents, parent, false);
            }

            final Contents contents = contentsList.get(position);
            int progressCount = contents.getProgressCount();
            int totalCount = contents.getLectureCount();
            String enableDate = contents.getEnableDate();
            Object thumbnail;

            // Sample contents use a bundled image named after the contents id
            int sampleImgResId = getResources().getIdentifier(contents.getContentsID(), "mipmap", getPackageName());

            // A value of 0 in getIsSample loads the teacher image from the row. Any other value
            // loads the bundled resource found above.
            if (contents.getIsSample() == 0) {
                thumbnail = contents.getTeacherImg();
            } else {
                thumbnail = sampleImgResId;
            }

            final ImageView imgTeacher = (ImageView) view.findViewById(R.id.imgTeacher);
            Glide.with(mContext).load(thumbnail).asBitmap().placeholder(R.drawable.people_icon)
                    .error(R.drawable.people_icon).into(new BitmapImageViewTarget(imgTeacher) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                    // A corner radius of at least half the shorter side turns a square bitmap into
                    // a circle.
                    circularBitmapDrawable.setCornerRadius(Math.min(resource.getWidth(), resource.getHeight()));
                    imgTeacher.setImageDrawable(circularBitmapDrawable);
                }
            });

            TextView txtTeacher = (TextView) view.findViewById(R.id.txtTeacherName);
            txtTeacher.setText(contents.getTeacherName());

            TextView txtTitle = (TextView) view.findViewById(R.id.txtContentsName);
            txtTitle.setText(contents.getContentsName());

            RelativeLayout progressPractice = (RelativeLayout) view.findViewById(R.id.progressPractice);
            ImageView imgPracticeGage = (ImageView) view.findViewById(R.id.imgPracticeGage);

            LinearLayout progressTest = (LinearLayout) view.findViewById(R.id.progressTest);

            RelativeLayout progressListen = (RelativeLayout) view.findViewById(R.id.progressListen);
            ImageView imgListenProgressPoint = (ImageView) view.findViewById(R.id.imgListenProgressPoint);

            switch (currentType) {
                case Define.TYPE_PRACTICE:
                    view.setAlpha(Define.ALPHA_100);

                    int parentWidth = ((RelativeLayout) imgPracticeGage.getParent()).getWidth();
                    // Gauge width is the share of lectures done. Example: a 300 px track with 4 of
                    // 10 lectures done gives 300 / 10 * 4 = 120 px. Before layout the track width
                    // is 0, so the gauge is 0 wide.
                    int size = (int) ((((float) parentWidth / (float) totalCount)) * (float) progressCount);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgPracticeGage.getLayoutParams();
                    params.width = size;
                    imgPracticeGage.setLayoutParams(params);

                    progressPractice.setVisibility(View.VISIBLE);
                    progressTest.setVisibility(View.INVISIBLE);
                    progressListen.setVisibility(View.INVISIBLE);
                    imgListenProgressPoint.setVisibility(View.INVISIBLE);
                    break;

                case Define.TYPE_TEST:
                    view.setAlpha(Define.ALPHA_100);
                    // Fraction of lectures done, from 0 to 1. It decides how many stars are lit.
                    float score = (float) progressCount / (float) totalCount;

                    for (int index = 1; index <= Define.TEST_MAX_STAR; index++) {
                        // Star views are found by the id names imgStar1 to imgStarN.
                        ImageView imgStar = (ImageView) view.findViewById(view.getResources().getIdentifier("imgStar" + index, "id", getPackageName()));

                        // Example for a five-star maximum: 3 of 4 lectures done gives 5 * 0.75 =
                        // 3.75, which lights stars 1 to 3.
                        if ((Define.TEST_MAX_STAR * score) >= index) {
                            imgStar.setSelected(true);
                        } else {
                            imgStar.setSelected(false);
                        }
                    }

                    progressPractice.setVisibility(View.INVISIBLE);
                    progressTest.setVisibility(View.VISIBLE);
                    progressListen.setVisibility(View.INVISIBLE);
                    imgListenProgressPoint.setVisibility(View.INVISIBLE);
                    break;

                case Define.TYPE_LISTEN:
                    // Listen rows are drawn at 50% alpha when they have no mp3; onItemClick blocks
                    // those rows.
                    if (contents.getMp3YN().equals("Y") || contents.getMp3YN().equals("y")) {
                        view.setAlpha(Define.ALPHA_100);
                    } else {
                        view.setAlpha(Define.ALPHA_50);
                    }

                    int maxWidth = progressListen.getWidth();
                    // Reuses the size and params variables declared in the practice case, since
                    // all cases of a switch share one scope.
                    size = (int) ((((float) maxWidth / (float) totalCount)) * (float) progressCount);

                    params = (RelativeLayout.LayoutParams) imgListenProgressPoint.getLayoutParams();

                    // The point is centred on the progress position by subtracting half its width.
                    // Example: a 200 px track with 5 of 10 done and a 20 px point gives 100 - 10 =
                    // 90. At full progress the track width is used directly.
                    if (progressCount == totalCount) {
                        params.leftMargin = maxWidth - (imgListenProgressPoint.getWidth() / 2);
                    } else {
                        params.leftMargin = size - (imgListenProgressPoint.getWidth() / 2);
                    }
                    imgListenProgressPoint.setLayoutParams(params);

                    progressPractice.setVisibility(View.INVISIBLE);
                    progressTest.setVisibility(View.INVISIBLE);
                    progressListen.setVisibility(View.VISIBLE);
                    imgListenProgressPoint.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

            TextView txtProgressContents = (TextView) view.findViewById(R.id.txtProgressContents);
            txtProgressContents.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, progressCount, totalCount));

            TextView txtEnableDate = (TextView) view.findViewById(R.id.txtEnableDate);
            // enableDate holds epoch milliseconds as text. Its distance from the server response
            // time is converted to whole days, rounding down. Only values from 1 to 365 are shown;
            // anything else shows the no-limit value.
            long dDay = TimeUnit.MILLISECONDS.toDays(Long.valueOf(enableDate) - mNetwork.getResponseTime());
            if (dDay > 0 && dDay <= 365) {
                txtEnableDate.setText(String.format(Define.FORMAT_ENABLE_DATE, dDay));
            } else {
                txtEnableDate.setText(String.format(Define.FORMAT_ENABLE_DATE, Define.ENABLE_DATE_NO_LIMIT));
            }

            ImageView imgDelete = (ImageView) view.findViewById(R.id.imgDelete);
            // The click handler below uses the captured final contents, not this tag.
            imgDelete.setTag(contents);

            // On confirm, the row is deleted from the database by purchase id and contents id,
            // removed from contentsList and the grid redrawn. Delete mode stays on.
            imgDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(false);
                    builder.setMessage(getResources().getString(R.string.main_delete_message));
                    builder.setNegativeButton(getResources().getString(R.string.dialog_negative_simple_button_text), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton(getResources().getString(R.string.dialog_positive_button_text), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                dbPool.deleteContents(contents.getPurchaseID(), contents.getContentsID());
                                contentsList.remove(contents);

                                notifyDataSetChanged();
                            }
                    });

                    builder.create().show();
                }
            });

            // A delete icon appears only in delete mode, and never on sample contents.
            if (isDeleting && contents.getIsSample() == 0) {
                imgDelete.setVisibility(View.VISIBLE);
            } else {
                imgDelete.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
