/*
 * Holds a ViewPager page with an account-info panel over the camera view, which a vertical swipe
 * slides down from above. newInstance puts the page number and title into the argument bundle and
 * passes the list adapter straight to the instance. onCreate reads the arguments back, and
 * onCreateView inflates the layout, hides the panel and attaches the adapter to its list. The
 * ViewPagerLockable.IVerticallySwipe methods then report the panel height as the swipe distance
 * and place the panel by a fraction of that height, so they need onCreateView to have run first.
 */
package com.pelroto.android.moves;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class CameraOverlayFragment extends Fragment implements ViewPagerLockable.IVerticallySwipe{


    private int page;
    private String title;
    /**
     * Set by newInstance rather than stored in the arguments, so only instances built through
     * newInstance have an adapter to attach.
     */
    private UserDataAdapter userDataAdapter;

    RelativeLayout accountInfoView;

    ListView listViewAccountInfo;

    private ImageButton buttonFlipCamera;


    public static CameraOverlayFragment newInstance(int page, String title, UserDataAdapter userDataAdapter) {
        CameraOverlayFragment fragmentFirst = new CameraOverlayFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        fragmentFirst.setUserDataAdapter(userDataAdapter);
        return fragmentFirst;
    }


    private void setUserDataAdapter(UserDataAdapter userDataAdapter){
        this.userDataAdapter=userDataAdapter;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Page falls back to 0 when the key is absent, but getArguments is only populated for
        // instances made by newInstance.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_layout, container, false);



        //----Stuff for Camera tab-----
        accountInfoView = (RelativeLayout) view.findViewById(R.id.relativeAccountInfoView);

        // The panel starts hidden and only setVerticalPostion makes it visible again.
        accountInfoView.setVisibility(View.INVISIBLE);

        listViewAccountInfo = (ListView) view.findViewById(R.id.listViewAccountInfo);
        listViewAccountInfo.setAdapter(userDataAdapter);


        return view;
    }

    @Override
    public float getVerticalSwipeDistance() {
        // The swipe distance is the panel's laid-out height, so it is 0 until layout has happened.
        return accountInfoView.getHeight();
    }

    @Override
    public boolean OnVerticalSwipe(float velocityY) {
        return true;
    }


    @Override
    public boolean canVerticallySwipe() {
        return true;
    }

    @Override
    public boolean setVerticalPostion(float intendedVerticalPostion,boolean toAnimate) {
        // A fraction of 0 puts the panel a full height above its place and 1 leaves it in place;
        // values above 1 are clamped, values below 0 are not.
        float intendedTransFrac=intendedVerticalPostion;

        if(intendedVerticalPostion>1){
            intendedTransFrac=1;
        }

        float heightFull=accountInfoView.getHeight();

        if(toAnimate){
            if(intendedTransFrac<.5){
                accountInfoView.setVisibility(View.INVISIBLE);
            }

            // For a 400 px panel and a fraction of 0.25 this gives a translation of (0.25 - 1) *
            // 400 = -300 px.
            accountInfoView.animate().translationY((intendedTransFrac-1)*heightFull);
            // Setting the translation directly as well puts the view at the target position at
            // once, whatever the animation does.
            accountInfoView.setTranslationY((intendedTransFrac-1)*heightFull);
            // When animating, the panel shows only at half the way in or more; below that it was
            // hidden above.
            if(intendedTransFrac>=.5) accountInfoView.setVisibility(View.VISIBLE);
        } else{
            // Without animation the panel is always shown, even at a fraction of 0.
            accountInfoView.setVisibility(View.VISIBLE);
            accountInfoView.setTranslationY((intendedTransFrac-1)*heightFull);
        }

        return true;
    }

    @Override
    public boolean canHoriztonallySwipe() {
        return true;
    }
}
