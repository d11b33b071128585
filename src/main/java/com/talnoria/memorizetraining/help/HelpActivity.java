/*
 * Shows a help screen of nine collapsible sections, plus a back button and a customer-service
 * email link. onCreate looks up each section's title TextView and its hidden detail
 * RelativeLayout. It then routes clicks on the back image, the nine section headers and the email
 * text to onClick. onResume calls setData, which collapses all nine detail panels each time the
 * screen comes back to the foreground. A header click goes through showHelpItem, which flips that
 * section's panel between GONE and VISIBLE and bolds its title while open; sections toggle
 * independently, so several can be open at once.
 */
package com.talnoria.memorizetraining.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.memorizetraining.R;

/**
 * Acts as the single click listener for every tappable view on the screen, dispatching on the view
 * id.
 */
public class HelpActivity extends Activity implements View.OnClickListener {

    /**
     * Section titles; showHelpItem switches each one's style to show whether the matching panel is
     * open.
     */
    private TextView txtPractice;
    private TextView txtTest;
    private TextView txtListen;
    private TextView txtPurchase;
    private TextView txtSettings;
    private TextView txtVersion;
    private TextView txtCoupon;
    private TextView txtMore;
    private TextView txtGuide;
    /**
     * Detail panels, one per title. Their visibility is the only record of which sections are
     * open; no separate flag is kept.
     */
    private RelativeLayout layoutPracticeMore;
    private RelativeLayout layoutTestMore;
    private RelativeLayout layoutListenMore;
    private RelativeLayout layoutPurchaseMore;
    private RelativeLayout layoutSettingsMore;
    private RelativeLayout layoutVersionMore;
    private RelativeLayout layoutCouponMore;
    private RelativeLayout layoutMoreMore;
    private RelativeLayout layoutGuideMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null and
        // later calls crash.
        setContentView(R.layout.activity_help);

        txtPractice = (TextView)findViewById(R.id.txtPractice);
        txtTest = (TextView)findViewById(R.id.txtTest);
        txtListen = (TextView)findViewById(R.id.txtListen);
        txtPurchase = (TextView)findViewById(R.id.txtPurchase);
        txtSettings = (TextView)findViewById(R.id.txtSettings);
        txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtCoupon = (TextView)findViewById(R.id.txtCoupon);
        txtMore = (TextView)findViewById(R.id.txtMore);
        txtGuide = (TextView)findViewById(R.id.txtGuide);

        // Each panel field pairs with the title field of the same section name, and showHelpItem
        // relies on that pairing to update both together.
        layoutPracticeMore = (RelativeLayout)findViewById(R.id.layoutPracticeMore);
        layoutTestMore = (RelativeLayout)findViewById(R.id.layoutTestMore);
        layoutListenMore = (RelativeLayout)findViewById(R.id.layoutListenMore);
        layoutPurchaseMore = (RelativeLayout)findViewById(R.id.layoutPurchaseMore);
        layoutSettingsMore = (RelativeLayout)findViewById(R.id.layoutSettingsMore);
        layoutVersionMore = (RelativeLayout)findViewById(R.id.layoutVersionMore);
        layoutCouponMore = (RelativeLayout)findViewById(R.id.layoutCouponMore);
        layoutMoreMore = (RelativeLayout)findViewById(R.id.layoutMoreMore);
        layoutGuideMore = (RelativeLayout)findViewById(R.id.layoutGuideMore);

        // Clicks are registered on the header layouts, not on the title TextViews, so tapping
        // anywhere in a header row toggles it. Every id registered here must also appear as a case
        // in onClick, or the tap does nothing.
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.layoutPractice).setOnClickListener(this);
        findViewById(R.id.layoutTest).setOnClickListener(this);
        findViewById(R.id.layoutListen).setOnClickListener(this);
        findViewById(R.id.layoutPurchase).setOnClickListener(this);
        findViewById(R.id.layoutSettings).setOnClickListener(this);
        findViewById(R.id.layoutVersion).setOnClickListener(this);
        findViewById(R.id.layoutCoupon).setOnClickListener(this);
        findViewById(R.id.layoutMore).setOnClickListener(this);
        findViewById(R.id.layoutGuide).setOnClickListener(this);
        findViewById(R.id.txtCSEmail).setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running the reset here rather than in onCreate collapses the panels on every return to
        // the activity, not only when it is first built.
        setData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                // Routed through onBackPressed so the back image behaves exactly like the system
                // back key and finishes the activity.
                onBackPressed();
                break;
            // All nine header ids share one branch and pass the id on; showHelpItem works out
            // which section it belongs to.
            case R.id.layoutCoupon:
            case R.id.layoutPractice:
            case R.id.layoutTest:
            case R.id.layoutListen:
            case R.id.layoutPurchase:
            case R.id.layoutSettings:
            case R.id.layoutVersion:
            case R.id.layoutMore:
            case R.id.layoutGuide:
                showHelpItem(v.getId());
                break;
            case R.id.txtCSEmail:
                // The clicked view is the email TextView itself, so its displayed text is used as
                // the address.
                openCSEmail(((TextView)v).getText().toString());
                break;
        }
    }

    /**
     * Surrounding spaces in the shown text are trimmed before it is appended after mailto:?to=,
     * and the URI is handed to any app that can view it. startActivity throws
     * ActivityNotFoundException if no installed app handles the intent.
     */
    private void openCSEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse("mailto:?to=" + email.trim()));
        startActivity(emailIntent);
    }

    /**
     * Collapses all nine panels at once; only visibility is changed here.
     */
    private void setData() {
        layoutPracticeMore.setVisibility(View.GONE);
        layoutTestMore.setVisibility(View.GONE);
        layoutListenMore.setVisibility(View.GONE);
        layoutPurchaseMore.setVisibility(View.GONE);
        layoutSettingsMore.setVisibility(View.GONE);
        layoutVersionMore.setVisibility(View.GONE);
        layoutCouponMore.setVisibility(View.GONE);
        layoutMoreMore.setVisibility(View.GONE);
        layoutGuideMore.setVisibility(View.GONE);
    }

    /**
     * Toggles one section. GONE counts as closed and any other visibility as open. For example,
     * the first tap on layoutTest shows layoutTestMore and bolds txtTest, and a second tap hides
     * it and restores the NORMAL style. An id with no case leaves everything unchanged.
     */
    private void showHelpItem(int id) {
        switch (id) {
            case R.id.layoutPractice:
                if (layoutPracticeMore.getVisibility() == View.GONE) {
                    layoutPracticeMore.setVisibility(View.VISIBLE);
                    // Passing null as the typeface keeps the default font family and changes only
                    // the style.
                    txtPractice.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutPracticeMore.setVisibility(View.GONE);
                    txtPractice.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutTest:
                if (layoutTestMore.getVisibility() == View.GONE) {
                    layoutTestMore.setVisibility(View.VISIBLE);
                    txtTest.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutTestMore.setVisibility(View.GONE);
                    txtTest.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutListen:
                if (layoutListenMore.getVisibility() == View.GONE) {
                    layoutListenMore.setVisibility(View.VISIBLE);
                    txtListen.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutListenMore.setVisibility(View.GONE);
                    txtListen.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutPurchase:
                if (layoutPurchaseMore.getVisibility() == View.GONE) {
                    layoutPurchaseMore.setVisibility(View.VISIBLE);
                    txtPurchase.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutPurchaseMore.setVisibility(View.GONE);
                    txtPurchase.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutSettings:
                if (layoutSettingsMore.getVisibility() == View.GONE) {
                    layoutSettingsMore.setVisibility(View.VISIBLE);
                    txtSettings.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutSettingsMore.setVisibility(View.GONE);
                    txtSettings.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutVersion:
                if (layoutVersionMore.getVisibility() == View.GONE) {
                    layoutVersionMore.setVisibility(View.VISIBLE);
                    txtVersion.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutVersionMore.setVisibility(View.GONE);
                    txtVersion.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutCoupon:
                if (layoutCouponMore.getVisibility() == View.GONE) {
                    layoutCouponMore.setVisibility(View.VISIBLE);
                    txtCoupon.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutCouponMore.setVisibility(View.GONE);
                    txtCoupon.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutMore:
                if (layoutMoreMore.getVisibility() == View.GONE) {
                    layoutMoreMore.setVisibility(View.VISIBLE);
                    txtMore.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutMoreMore.setVisibility(View.GONE);
                    txtMore.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case R.id.layoutGuide:
                if (layoutGuideMore.getVisibility() == View.GONE) {
                    layoutGuideMore.setVisibility(View.VISIBLE);
                    txtGuide.setTypeface(null, Typeface.BOLD);
                } else {
                    layoutGuideMore.setVisibility(View.GONE);
                    txtGuide.setTypeface(null, Typeface.NORMAL);
                }
                break;
        }
    }
}
