/*
 * Builds the drawer menu from fragment_drawer and labels the login item by the stored login state.
 * Every tap on an item in ITEM_IDS goes to the host activity as the tapped view's id, and the
 * activity decides what each id does.
 */
package com.talnoria.memorizetraining;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;

/**
 * The main screen's drawer menu. Each tap goes to the activity, which implements
 * OnDrawerClickedListener, with the tapped view's id.
 */
public class DrawerFragment extends Fragment implements View.OnClickListener {
    /* interfaces ************************************************************************************/

    public interface OnDrawerClickedListener {
        void OnDrawerItemClicked( int id );
    }


    /* constants *************************************************************************************/

    private static final int[] ITEM_IDS = { R.id.txtLogin, R.id.btnPurchase, R.id.btnSetting, R.id.btnHelp,
                                            R.id.btnCoupon, R.id.btnMore, R.id.btnPrivate };


    /* methods ***************************************************************************************/

    public static DrawerFragment newInstance() {
        return new DrawerFragment();
    }


    /* overrides *************************************************************************************/

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate( R.layout.fragment_drawer, container, false );

        // the login item offers to log out while a user is logged in
        ( (TextView)view.findViewById( R.id.txtLogin ) ).setText(
                SharedPreferenceHelper.getIsLogin( getActivity() ) ? R.string.drawer_logout : R.string.drawer_login );

        // Each id must exist in fragment_drawer, or findViewById returns null and setting the
        // listener throws.
        for( int id : ITEM_IDS ) {
            view.findViewById( id ).setOnClickListener( this );
        }

        // The login label is set only here, so a login change shows only once the view is created
        // again.
        return view;
    }

    /**
     * The host activity must implement OnDrawerClickedListener, or this cast throws
     * ClassCastException on the first tap.
     */
    @Override
    public void onClick( View v ) {
        ( (OnDrawerClickedListener)getActivity() ).OnDrawerItemClicked( v.getId() );
    }
}
