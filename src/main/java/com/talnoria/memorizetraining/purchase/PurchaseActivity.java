/*
 * Shows the list of contents the current user owns and opens the detail screen for the one that is
 * tapped. Each time the screen resumes, setData asks Network for the user's owned contents, shows
 * a loading indicator and, in the response callback, rebuilds purchaseParcelableList from the
 * returned JSON before telling PurchaseAdapter to redraw. The adapter reads that same field on
 * every call, so swapping the list and then calling notifyDataSetChanged is how new data reaches
 * the ListView. Back navigation is held off while Network reports loading, and a failed check,
 * request or parse shows a dialog whose button closes the screen.
 */
package com.talnoria.memorizetraining.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.talnoria.common.network.INetworkResponseListener;
import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.PurchaseParcelable;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Kept so the error dialog can be built from inside the anonymous network callback.
     */
    private Context context;
    private Network network;
    private PurchaseAdapter adapter;
    /**
     * Replaced as a whole on each successful response, never edited in place; the adapter and
     * onItemClick both index into whatever list it holds at the time.
     */
    private ArrayList<PurchaseParcelable> purchaseParcelableList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        context = this;

        network = Network.getInstance();
        purchaseParcelableList = new ArrayList<>();
        adapter = new PurchaseAdapter();

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running here rather than in onCreate means the list is fetched again every time the user
        // comes back to this screen, for example after closing PurchaseContentsActivity.
        setData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK: {
                // While a request is in progress, back is passed to onBackPressed only once
                // loading has finished.
                if(!network.isLoading()) {
                    onBackPressed();
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.imgBack: {
                if(!network.isLoading()) {
                    onBackPressed();
                }
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps directly onto purchaseParcelableList because the adapter draws rows in
        // list order.
        PurchaseParcelable purchaseParcelable = purchaseParcelableList.get(position);

        Intent intent = new Intent(this, PurchaseContentsActivity.class);
        intent.putExtra("purchase", purchaseParcelable);

        startActivity(intent);
    }

    private void setData() {
        // When there is no connection, no request is made and the dialog's button finishes the
        // activity.
        if(!network.reachable(this)) {
            showNetworkErrorDialog();
            return;
        }

        network.requestContentsOwns(SharedPreferenceHelper.getUserID(this), new INetworkResponseListener() {
            @Override
            public void success(int responseID, String result) {
                // A fresh empty list is created before parsing, so a response with totalCount 0
                // clears rows left from an earlier load.
                purchaseParcelableList = new ArrayList<>();

                try {
                    JSONObject resultObj = new JSONObject(result);
                    int totalCount = resultObj.getInt("totalCount");
                    if(totalCount == 0) {
                        network.hideLoading();
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    JSONArray array = resultObj.getJSONArray("list");
                    // The loop uses array.length(), so it never reads past the array, even when
                    // totalCount differs from it.
                    int length = array.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject obj = (JSONObject) array.get(i);

                        // This label is used when saleinfo_type matches none of the four Define
                        // constants.
                        String bizName = "[샘플학당]";

                        switch (obj.getString("saleinfo_type"))
                        {
                            case Define.TYPE_ONE:
                                bizName = "[샘플학당 단과]";
                                break;
                            case Define.TYPE_FREE:
                                bizName = "[샘플학당 프리패스]";
                                break;
                            case Define.TYPE_BIG3:
                                bizName = "[샘플학당 BIG3]";
                                break;
                            case Define.TYPE_REFU:
                                bizName = "[샘플학당 환급반]";
                                break;
                        }
                        // own_status "CBUY" gives enable 0, which getView draws with the disabled
                        // overlay; any other status gives 1. The current time is taken once for
                        // each item as it is parsed.
                        PurchaseParcelable purchaseParcelable = new PurchaseParcelable(obj.getInt("contents_own_id"), obj.getInt("saleinfo_id"),
                                obj.getString("biz_code"), bizName, obj.getString("sale_name"),
                                System.currentTimeMillis(), obj.getLong("started_time"), obj.getLong("end_time"),
                                obj.getString("own_status").equals("CBUY") ? 0 : 1);

                        purchaseParcelableList.add(purchaseParcelable);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    showNetworkErrorDialog();
                }

                // Loading is hidden and the list redrawn both after a full parse and after a JSON
                // error.
                network.hideLoading();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(int responseID, String errorString) {
                Log.e("getPurchaseList", "error: " + errorString);
                network.hideLoading();
                showNetworkErrorDialog();
            }
        });

        // Loading is shown after the request is issued; in every path, the callback hides it.
        network.showLoading(this, getResources().getString(R.string.purchase_loading_message));
    }

    private void showNetworkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Because the dialog can't be cancelled, its button is the only way out, and that button
        // always finishes the activity.
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.auth_alert_title));
        builder.setMessage(getResources().getString(R.string.auth_alert_msg));
        builder.setPositiveButton(getResources().getString(R.string.dialog_done_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class PurchaseAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public PurchaseAdapter() {
            // Uses the enclosing activity's inflater, so the adapter must be created after the
            // activity is attached, as in onCreate.
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return purchaseParcelableList.size();
        }

        @Override
        public Object getItem(int position) {
            return purchaseParcelableList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; contents_own_id is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PurchaseParcelable purchaseParcelable = purchaseParcelableList.get(position);
            View view = convertView;

            if(view == null) {
                view = mInflater.inflate(R.layout.purchase_item, parent, false);
            }

            // Recycled rows may still show the overlay from an enabled-0 item, so it is hidden
            // first and shown again only when needed.
            view.findViewById(R.id.viewDisabled).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.txtType)).setText(purchaseParcelable.getBizName());
            ((TextView) view.findViewById(R.id.txtContentsName)).setText(purchaseParcelable.getSaleName());

            if(purchaseParcelable.getEnable() == 0) {
                view.findViewById(R.id.viewDisabled).setVisibility(View.VISIBLE);
            }

            return view;
        }
    }
}
