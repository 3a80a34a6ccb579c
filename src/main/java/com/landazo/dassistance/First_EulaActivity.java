/*
 * Shows the terms screen that must be agreed to before going further. Three tab buttons swap the
 * body text between the privacy, service and location terms, and the Next button stays disabled
 * until the agree checkbox is ticked. onCreate prepares a full-screen window that keeps the screen
 * on, inflates the layout (the overridden setContentView sets a regular-weight font on every
 * view), initialises the shared DatabaseManager and then calls bindViews to wire the listeners.
 * Next stores the agreement flag, then opens the login, connection-setup or live screen, depending
 * on stored login and setup state.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.utility.CommonUtils;

/**
 * First 서브화면 중 약관동의 화면 처리를 위한 클래스
 *
 */
public class First_EulaActivity extends Activity {
    /**
     * These view fields are filled only in bindViews, so every listener and helper below depends
     * on onCreate having run it first.
     */
    private Button cancelButton;
    private Button nextButton;
    private Button privacyButton;
    private Button serviceButton;
    private Button locationButton;
    private ScrollView eulaScrollView;
    private TextView titleView;
    private TextView contentsView;
    private CheckBox agreeCheckBox;
    /**
     * 일반 버튼들(취소, 다음단계)의 클릭 이벤트 처리를 위한 콜백 메소드
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // Dispatches on the view id, and ids other than Cancel and Next do nothing. Cancel closes
        // the screen without storing the agreement flag.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel :
                    // 종료를 선택한 경우
                    finish();
                    break;

                case R.id.btn_next:
                    // 다음단계를 선택한 경우
                    CommonUtils.putPreference(getApplicationContext(), "SharPrefKey.eula.agreement", true);
                    // The agreement flag is written just above, before this call, because
                    // openNextScreen finishes this activity.
                    openNextScreen();
                    break;

                default :
                    break;
            }
            return;
        }
    };

    /**
     * 탭 형태의 버튼들의 클릭 이벤트 처리를 위한 콜백 메소드
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {
        // Each case gives the chosen tab the selected background with white text, resets the other
        // two to the plain background with black text, and loads the matching terms string into
        // the content view.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_privacy :
                    // 개인정보 보호정책 선택한 경우
                    privacyButton.setBackgroundResource(R.drawable.intro_set_terms_bt1_s);
                    privacyButton.setTextColor(Color.WHITE);
                    serviceButton.setBackgroundResource(R.drawable.intro_set_terms_bt1);
                    serviceButton.setTextColor(Color.BLACK);
                    locationButton.setBackgroundResource(R.drawable.intro_set_terms_bt1);
                    locationButton.setTextColor(Color.BLACK);
                    contentsView.setText(getString(R.string.eula_privacy_contents));
                    break;

                case R.id.btn_service :
                    // 서비스 이용약관을 선택한 경우
                    privacyButton.setBackgroundResource(R.drawable.intro_set_terms_bt1);
                    privacyButton.setTextColor(Color.BLACK);
                    serviceButton.setBackgroundResource(R.drawable.intro_set_terms_bt1_s);
                    serviceButton.setTextColor(Color.WHITE);
                    locationButton.setBackgroundResource(R.drawable.intro_set_terms_bt1);
                    locationButton.setTextColor(Color.BLACK);
                    contentsView.setText(getString(R.string.eula_service_contents));
                    break;

                case R.id.btn_location :
                    // 위치기반서비스 이용약관을 선택한 경우
                    privacyButton.setBackgroundResource(R.drawable.intro_set_terms_bt1);
                    privacyButton.setTextColor(Color.BLACK);
                    serviceButton.setBackgroundResource(R.drawable.intro_set_terms_bt1);
                    serviceButton.setTextColor(Color.BLACK);
                    locationButton.setBackgroundResource(R.drawable.intro_set_terms_bt1_s);
                    locationButton.setTextColor(Color.WHITE);
                    contentsView.setText(getString(R.string.eula_location_contents));
                    break;

                default :
                    break;
            }

            // Runs on every tab click, including unknown ids, so each newly loaded text starts at
            // its top rather than at the old scroll offset.
            scrollToTop();

            return;
        }
    };

    /**
     * 체크박스의 상태 변경 이벤트 처리를 위한 콜백 메소드
     */
    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        // The Next button's enabled state always follows the checkbox, so unticking it again
        // blocks going forward.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // 체크박스가 선택된 경우
                setButtonEnabled(nextButton, true);
            } else {
                // 체크박스가 선택해제된 경우
                setButtonEnabled(nextButton, false);
            }

            return;
        }
    };

    /**
     * Chooses the enabled or disabled colour resource from the flag. API 23 and above read it
     * through ContextCompat, older versions use Resources.getColor. Text colour is set first, then
     * the enabled state.
     */
    private void setButtonEnabled(Button button, boolean flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setTextColor(ContextCompat.getColor(this.getApplicationContext(), (flag) ? R.color.color_button_enable : R.color.color_button_disable));
        } else {
            button.setTextColor(getResources().getColor((flag) ? R.color.color_button_enable : R.color.color_button_disable));
        }

        button.setEnabled(flag);

        return;
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and would
     * otherwise return null.
     */
    private void bindViews() {
        // 일반버튼의 아이디를 통해 버튼 객체를 생성함
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        nextButton = (Button) findViewById(R.id.btn_next);
        // 버튼의 클릭리스너를 등록함
        cancelButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);

        // 탭형태의 버튼의 아이디를 통해 버튼 객체를 생성함
        privacyButton = (Button) findViewById(R.id.btn_privacy);
        serviceButton = (Button) findViewById(R.id.btn_service);
        locationButton = (Button) findViewById(R.id.btn_location);
        // 버튼의 클릭리스너를 등록함
        privacyButton.setOnClickListener(tabClickListener);
        serviceButton.setOnClickListener(tabClickListener);
        locationButton.setOnClickListener(tabClickListener);

        // 스크롤뷰 객체를 생성함
        eulaScrollView = (ScrollView) findViewById(R.id.scrollView);

        // 텍스트뷰 객체를 생성함
        titleView = (TextView) findViewById(R.id.tv_eula_title);
        contentsView = (TextView) findViewById(R.id.tv_eula_contents);

        // 체크박스 객체를 생성함
        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox_eula);
        // 체크박스의 리스너를 등록함
        agreeCheckBox.setOnCheckedChangeListener(checkedListener);
        // The listener fires only when the state actually changes, so if the box already starts
        // unchecked this call triggers nothing. The explicit setButtonEnabled call that follows is
        // what makes Next start disabled.
        agreeCheckBox.setChecked(false);

        // 다음 버튼을 비활성화 함
        setButtonEnabled(nextButton, false);

        // 타입페이스를 적용함
        applyTypefaces();

        return;
    }

    /**
     * Loads both weights from assets on each call. Since this runs after setContentView, the
     * heavier faces set here replace the regular face on the title and the two buttons.
     */
    private void applyTypefaces() {
        Typeface typefaceExtraBold = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        Typeface typefaceSemiBold = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");

        titleView.setTypeface(typefaceExtraBold);
        cancelButton.setTypeface(typefaceSemiBold);
        nextButton.setTypeface(typefaceSemiBold);

        return;
    }

    /**
     * Not logged in leads to LoginActivity. Logged in with setup complete leads to
     * LiveAdasActivity, and logged in without it leads to First_ConnectionActivity. CLEAR_TASK
     * together with NEW_TASK starts the target as the only activity of a fresh task, so Back
     * cannot return to this screen.
     */
    private void openNextScreen() {
        // 다음 화면 구성에 필요한 인텐트 생성
        Intent intent;

        if (isLoggedIn()) {
            if (isSetupComplete()) {
                // 초기 설정이 완료된 경우
                intent = new Intent(First_EulaActivity.this, LiveAdasActivity.class);
            } else {
                // 초기 설정이 완료되지 않은 경우
                intent = new Intent(First_EulaActivity.this, First_ConnectionActivity.class);
            }
        } else {
            // 로그인을 하지 않은 경우
            intent = new Intent(First_EulaActivity.this, LoginActivity.class);
        }
        // 대상 화면 위에 있는 화면들을 스택에서 제거함
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 기존 태스크의 모든 화면을 제거함
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 다음 화면으로 전환
        startActivity(intent);
        // 이전화면 종료
        finish();

        return;
    }

    private boolean isSetupComplete() {
        // The result is cast to Boolean and unboxed, so a null result here would throw
        // NullPointerException.
        return (Boolean) CommonUtils.getPreference(this, "first_setting_complete", 1);
    }

    private boolean isLoggedIn() {
        // This uses the instance that onCreate set up through initializeInstance.
        DatabaseManager dbManager = DatabaseManager.getInstance();

        // The login decision depends only on hasLoginInfo of the shared database manager.
        return dbManager.hasLoginInfo();
    }

    public void scrollToTop() {
        // Posting waits until the text change has been laid out, so fullScroll measures the new
        // content and not the previous one.
        eulaScrollView.post(new Runnable() {
            public void run() {
                eulaScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws an exception,
        // so this line has to stay ahead of the layout call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 전체화면을 사용하기 위해 아래의 플래그를 설정
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 화면이 항상 켜진 상태를 유지하기 위해 아래의 플래그를 설정
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 화면 레이아웃을 구성함
        setContentView(R.layout.acticity_first_eula);
        // 데이터베이스 매니저를 초기화함
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
        // 화면 구성요소들을 초기화함
        bindViews();

        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        return;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated first, so the decor view's children exist when the font is
        // applied.
        super.setContentView(layoutResID);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        // Sets the regular-weight face on the whole view tree of any layout set through this
        // method, and applyTypefaces later overrides the title and buttons.
        CommonUtils.applyTypeface(getWindow().getDecorView(), typeface);
    }
}
