/*
 * Shows the speech screen with the shared navigation bar and the call tab highlighted. An
 * OutcallManager is built over the inflated view in onStart and reset and dropped in onStop, so
 * one exists only while the fragment is started. Back replaces this screen with a new CallFragment
 * through the host activity.
 */
package com.landazo.dassistance.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landazo.dassistance.LiveAdasActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.call.OutcallManager;
import com.landazo.dassistance.callback.BackPressHandler;
import com.landazo.dassistance.utility.CommonUtils;

public class SpeechFragment extends Fragment implements BackPressHandler{

    private View rootView;

    private OutcallManager speechController;

    public static SpeechFragment newInstance() {
        SpeechFragment fragment = new SpeechFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_speech, container, false);
        Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_400.otf");
        // The regular font is applied across the inflated view tree.
        CommonUtils.applyTypeface(rootView, regularFont);

        ImageView iv_map    = (ImageView) rootView.findViewById(R.id.imageView_map);
        ImageView iv_phone  = (ImageView) rootView.findViewById(R.id.imageView_call);
        ImageView iv_home  = (ImageView) rootView.findViewById(R.id.imageView_home);
        ImageView iv_music = (ImageView) rootView.findViewById(R.id.imageView_music);
        ImageView iv_apps  = (ImageView) rootView.findViewById(R.id.imageView_apps);

        // The cast requires the host to be LiveAdasActivity, whose shared listener handles every
        // navigation icon.
        iv_map.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_phone.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_home.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_music.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_apps.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);

        iv_phone.setBackgroundResource(R.drawable.menu_call_a);

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        CallFragment callFragment = CallFragment.newInstance();
        ((LiveAdasActivity)getActivity()).showFragment(callFragment);

        // True reports the back press as handled, since the fragment has already switched to the
        // call screen.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Built in onStart because rootView exists by then; each start makes a new manager.
        speechController = new OutcallManager(getActivity(), rootView);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reset and then cleared, so the next onStart builds a fresh manager instead of reusing a
        // stopped one.
        if (speechController != null) {
            speechController.reset();
            speechController = null;
        }
    }
}
