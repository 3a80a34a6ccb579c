/*
 * Shows a short visual and audible alert for numbered ADAS events on the live fragment's screen.
 * The constructor finds the alarm views and preloads one SoundPool sample per event group into
 * soundIds. startWarning then sets the image level, shows the layout, plays the mapped sample and
 * posts stopRunnable, which calls stopWarning after warningDurationMs to hide the alert again.
 * currentLevel is the shared gate: while it is nonzero, or while the fragment's mode is not 0, new
 * events are dropped.
 */
package com.landazo.dassistance.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landazo.dassistance.R;
import com.landazo.dassistance.fragment.LiveAdasFragment;

public class AdasWarningManager {
    private final Context context;

    private LinearLayout alarmLayout;
    private ImageView alarmImage;
    private SoundPool  soundPool;
    private Handler    handler;

    /**
     * Keys are event numbers: events 1–4 share one sample id, 7–8 share another, and any key never
     * put here reads back as -1 in playSound.
     */
    private SparseIntArray soundIds = new SparseIntArray(); // 이벤트 값에 따른 사운드 아이디 맵
    private final String tag = "ADASManager";
    private LiveAdasFragment mainScreen;

    private boolean soundEnabled = true;
    private final int warningDurationMs = 650;

    public AdasWarningManager(LiveAdasFragment mainView, Context context) {
        this.context = context;
        mainScreen = mainView;
        handler    = new Handler();

        // Both the no-argument Handler above and these lookups need the fragment's view to exist
        // and the calling thread to have a Looper, so the object has to be built on the UI thread
        // after the fragment's view is created.
        alarmLayout = (LinearLayout) mainScreen.getView().findViewById(R.id.layout_event_alarm);
        alarmImage  = (ImageView) mainScreen.getView().findViewById(R.id.imgv_event_alarm);

        // 사운드 설정
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)    // Lollipop 미만
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        else    // Lollipop 버전 이상
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        soundPool.setOnLoadCompleteListener(new SoundLoadListener());

        // LDWS 이벤트 1~4는 하나의 사운드를 같이 사용
        int ldwsSoundId = soundPool.load(context, soundResourceFor(1), 1);
        soundIds.put(1, ldwsSoundId);
        soundIds.put(2, ldwsSoundId);
        soundIds.put(3, ldwsSoundId);
        soundIds.put(4, ldwsSoundId);

        soundIds.put(5, soundPool.load(context, soundResourceFor(5), 1));

        // FCWS 2종류 사운드
        int fcwsSoundId = soundPool.load(context, soundResourceFor(7), 1);
        soundIds.put(7, fcwsSoundId);
        soundIds.put(8, fcwsSoundId);

        soundIds.put(9, soundPool.load(context, soundResourceFor(9), 1));

    } // Constructor

    private int currentLevel    = 0;
    private int currentStreamId = -1;
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopWarning();
        }
    }; // stopRunnable

    public class SoundLoadListener implements SoundPool.OnLoadCompleteListener{
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // 사운드 초기화 완료시 실행
        }
    } // SoundLoadListener

    private void clearStreamId() {
        if(currentStreamId != -1) {
            currentStreamId = -1;
        }
    } // clearStreamId

    /**
     * Event 6 passes startWarning's filter but has no sample, so it gets -1 here and only logs an
     * error while its image is still shown.
     */
    private void playSound(int level) {
        int soundId = soundIds.get(level, -1);
        if(soundId != -1)
            currentStreamId = soundPool.play(soundId, 1, 1, 1, 0, 1);
        else
            Log.e(tag, "OnLoad resource Fail!!!");
    } // playSound

    // 이벤트 값에 맞는 사운드 리소스 아이디를 돌려준다 (없으면 -1)
    public int soundResourceFor(int event) {
        int resourceId;
        switch(event) {
            case 1: resourceId = R.raw.effect_ldws; break;
            case 2: resourceId = R.raw.effect_ldws; break;
            case 3: resourceId = R.raw.effect_ldws; break;
            case 4: resourceId = R.raw.effect_ldws; break;

            case 5: resourceId = R.raw.effect_fvsa; break;

            case 7: resourceId = R.raw.effect_fcws1; break;
            case 8: resourceId = R.raw.effect_fcws1; break;
            case 9: resourceId = R.raw.effect_fcws3; break;

            default               : resourceId = -1; break;
        }
        return resourceId;
    } // soundResourceFor


    public void startWarning(int warningLevel) {
        Log.d(tag, "startWarning ****** event: " + warningLevel);

        // Both guards must hold: no warning is on screen, and the fragment is in mode 0.
        // EcallPanel sets mode to 1 while its panel is open, so ADAS warnings are suppressed
        // during an eCall.
        if ((currentLevel == 0) && mainScreen.mode == 0) {
            // Accepted events are 1–6 and 9; for example 8 passes the range test but is dropped,
            // so its loaded sample is never played from here.
            if (warningLevel>0 && warningLevel <=9
                    && warningLevel != 7 && warningLevel!=8) {
                // 경고 이미지를 표시한다
                currentLevel = warningLevel;
                alarmImage.setImageLevel(warningLevel);
                alarmLayout.setVisibility(View.VISIBLE);

                if(soundEnabled) {
                    clearStreamId();
                    playSound(warningLevel);
                }

                // Because currentLevel stays set until stopRunnable runs, each accepted warning
                // holds the screen for 650 ms before another can be shown.
                handler.postDelayed(stopRunnable, warningDurationMs);
            } // if the warningLevel is over zero
        } else {
            // alarmLevel이 있는 상황에서는 케이스가 들어오더라도 보여주지 말자.
            Log.d(tag, "startWarning ignore. CurrWarningLevel="+ currentLevel +"CurUI_State="+ mainScreen.mode);
        }
    } // startWarning

    public void stopWarning() {
        Log.d(tag, "stopWarning ****** ");

        clearStreamId();
        currentLevel = 0;
        alarmImage.setImageLevel(currentLevel);
        alarmLayout.setVisibility(View.INVISIBLE);
    } // function stopWarning

    public void release() {
        // Clearing pending callbacks first keeps stopRunnable from touching the views after
        // release; passing null removes every message and runnable on this handler.
        if(handler!=null) handler.removeCallbacksAndMessages(null);

        stopWarning();
        if(soundPool!=null) {
            soundPool.release();
        }
    } // function release

} // class
