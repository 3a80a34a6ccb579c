/*
 * Signs a user in through Google or Facebook, gathers the profile into one shared UserInfo, and
 * then runs a fixed chain of steps that ends by opening the next screen. A tap starts a sign-in.
 * The Google result arrives in onActivityResult and the Facebook profile in graphCallback, and
 * both fill userInfo and post MSG_LOGIN_CHECK to LoginHandler. The handler runs checkEmail,
 * saveUser and checkFirstSetting, then goFirstConnection or goLiveAdas, and each step posts the
 * next message itself. If no email arrived, the chain waits at the email prompt until
 * emailOkListener posts MSG_EMAIL_SAVE.
 */
package com.landazo.dassistance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.UserInfo;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.NetworkUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
	
	private static String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Written into userInfo as the social type, so the saved row records which provider issued the
	 * social code.
	 */
	public static String SOCIAL_TYPE_GOOGLE = "google";
	public static String SOCIAL_TYPE_FACEBOOK = "facebook";
	
	/**
	 * layoutNeeds holds the sign-in area until the user is saved; layoutNotice carries the marquee
	 * notice shown before the first-connection screen.
	 */
	private LinearLayout layoutNotice, layoutNeeds;
    private TextView marqueeText;
	/**
	 * The email prompt; while it is visible, clickListener ignores sign-in taps.
	 */
	private LinearLayout layoutEmail;
	private TextView emailDescText;
	private EditText emailEdit;
	private Button emailOkButton;

    private GoogleApiClient googleApiClient;
    private CallbackManager callbackManager;
    /**
     * Seeded in onCreate from the stored Facebook token, so a returning user skips the login
     * dialog and goes straight to the profile request.
     */
    private AccessToken accessToken = null;

    /**
     * One accumulator shared by both providers and never replaced, so a field that a later
     * response lacks keeps its earlier value.
     */
    private UserInfo userInfo = new UserInfo();

    private View.OnClickListener clickListener = new View.OnClickListener() {
    	@Override
        public void onClick(View view) {
            // Ignoring taps here keeps a second sign-in from starting a new chain while the first
            // waits for an email.
            if (layoutEmail.getVisibility() == View.VISIBLE)
            	return;

            // Offline, only a toast appears and neither provider is launched.
            if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                showUnableConnectToast(getApplicationContext());
                return;
            }

            switch (view.getId()) {
                case R.id.txtv_login_google:
                	startGoogleLogin();
                	break;
                	
                case R.id.txtv_login_facebook:
                	startFacebookLogin();
                	break;
            }
        }
    };

    /**
     * Copies each field present in the Graph "me" response into userInfo. The keys must match the
     * fields string built in startFacebookLogin.
     */
    private GraphRequest.GraphJSONObjectCallback graphCallback = new GraphRequest.GraphJSONObjectCallback() {
		@Override
		public void onCompleted(JSONObject json, GraphResponse response) {
			if (response.getError() == null) {
				setResult(RESULT_OK);
				try {
					userInfo.setSocialType(SOCIAL_TYPE_FACEBOOK);
					if (json.has("id"))
						userInfo.setSocialCode(json.getString("id"));
					
					if (json.has("first_name"))
						userInfo.setFirstName(json.getString("first_name"));
					
					if (json.has("last_name"))
						userInfo.setLastName(json.getString("last_name"));
					
					if (json.has("email"))
						userInfo.setEmail(json.getString("email"));
					
					// The picture is nested, for example {"picture":{"data":{"url":"…"}}}; each
					// level is re-read as a string and parsed again, and if either level is
					// missing pictureUrl is left as it was.
					if (json.has("picture")) {
						JSONObject pictureJson = new JSONObject(json.getString("picture"));
            			if (pictureJson.has("data")) {
            				JSONObject data = new JSONObject(pictureJson.getString("data"));
                			if (data.has("url"))
                				userInfo.setPictureUrl(data.getString("url"));
            			}
					}
					
					// Queues the first step, so every later step runs from LoginHandler in the
					// order it was posted.
					sendDelayedMessage(MSG_LOGIN_CHECK, 0, 0, 0);
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorToast(getApplicationContext(), "JSON parsing error");
				}
			} else {
				showErrorToast(getApplicationContext(), response.getError().getErrorMessage());
			}
		}
	};

    /**
     * Stays null until onCreate, so sendDelayedMessage can only be used after onCreate has run.
     */
    private LoginHandler handler = null;
    /**
     * Codes listed in chain order; each handled step posts the code that follows it.
     */
    private final int MSG_LOGIN_CHECK = 1000;
    private final int MSG_EMAIL_SAVE = 1001;
    private final int MSG_SAVE_USER = 1002;
    private final int MSG_FIRST_SETTING = 1003;
    private final int MSG_GO_LIVE_ADAS = 1004;
    
    /**
     * Created in onCreate on the main thread, so every step, including the view changes, runs on
     * the main looper.
     */
    public class LoginHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {            
            	case MSG_LOGIN_CHECK:
            		checkEmail();
            		break;
            		
            	case MSG_EMAIL_SAVE:
            		saveUser();
            		break;
            		
            	case MSG_SAVE_USER:
            		checkFirstSetting();
                    break;
            		
            	case MSG_FIRST_SETTING:
            		goFirstConnection();
            		break;
            		
            	case MSG_GO_LIVE_ADAS:
            		goLiveAdas();
                    break;
            }
        }
    }
    
    /**
     * No step reads arg1 or arg2. A delay of zero or less sends at once; checkFirstSetting passes
     * 3000, so its message is handled after three seconds.
     */
    private void sendDelayedMessage(int what, int arg1, int arg2, int delayMillis) {
    	Message msg = handler.obtainMessage(what, arg1, arg2);
    	if (delayMillis > 0)
    		handler.sendMessageDelayed(msg, delayMillis);
    	else
    		handler.sendMessage(msg);
    }
    
    private void showUnableConnectToast(Context context) {
    	Toast.makeText(context, getString(R.string.login_unable_connect), Toast.LENGTH_LONG).show();
    }
    
    /**
     * The detail goes on a second line under the retry text; a failed Google sign-in passes "",
     * which leaves that line blank.
     */
    private void showErrorToast(Context context, String message) {
    	Toast.makeText(context, getString(R.string.login_error_retry)+"\n"+message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Binds the views and wires the listeners, then sets the starting state: sign-in area visible,
     * notice and email prompt hidden. The 600-weight font set here replaces, for the email views
     * only, the 400 weight that setContentView applied earlier.
     */
    private void initViews() {
    	Typeface face = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");
    	
    	layoutNotice = (LinearLayout) findViewById(R.id.layout_show_noti);
        marqueeText = (TextView) findViewById(R.id.txtv_marquee);
        layoutNeeds = (LinearLayout) findViewById(R.id.layout_login_needs);
        
        findViewById(R.id.txtv_login_google).setOnClickListener(clickListener);
        findViewById(R.id.txtv_login_facebook).setOnClickListener(clickListener);
        
        layoutNotice.setVisibility(View.INVISIBLE);
        layoutNeeds.setVisibility(View.VISIBLE);

        layoutEmail = (LinearLayout) findViewById(R.id.layout_email);
    	emailDescText = (TextView) findViewById(R.id.tv_email_desc);
        emailEdit = (EditText) findViewById(R.id.edit_email);
        emailOkButton = (Button) findViewById(R.id.btn_email_ok);

        emailDescText.setTypeface(face);
        emailEdit.setTypeface(face);
        emailOkButton.setTypeface(face);
        
        // Starting unfocusable keeps the keyboard from opening when the prompt appears;
        // emailTouchListener grants focus on the first touch.
        emailEdit.setFocusable(false);
        emailEdit.setOnTouchListener(emailTouchListener);
        emailOkButton.setOnClickListener(emailOkListener);
        
        layoutEmail.setVisibility(View.INVISIBLE);
    }

    /**
     * onActivityResult uses request code 3001 to tell the Google result apart from the Facebook
     * results.
     */
    private void startGoogleLogin() {
    	Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 3001);
    }

    private void startFacebookLogin() {
    	// With no token, the dialog asks for public_profile and email, and the registered callback
    	// is reached through callbackManager in onActivityResult. With a token, the profile is
    	// requested directly.
    	if (accessToken == null) {
	    	LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
	    	LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
	    		@Override
				public void onSuccess(LoginResult result) {
					accessToken = result.getAccessToken();
					// Keeping the token means a later tap takes the direct branch below.
					GraphRequest request = GraphRequest.newMeRequest(accessToken, graphCallback);
					Bundle parameters = new Bundle();
					parameters.putString("fields", "id, first_name, last_name, picture, email");
					request.setParameters(parameters); 
					request.executeAsync();
				}
	
				@Override
				public void onCancel() {
					Log.i(TAG, "facebookLogin : onCancel");
				}
	
				@Override
				public void onError(FacebookException e) {
					showErrorToast(getApplicationContext(), "FacebookException : "+e.getMessage());
				}
	    	});
    	} else {
    		GraphRequest request = GraphRequest.newMeRequest(accessToken, graphCallback);
    		Bundle parameters = new Bundle();
    		parameters.putString("fields", "id, first_name, last_name, picture, email");
    		request.setParameters(parameters); 
    		request.executeAsync();
    	}
    }
    
    /**
     * An empty or missing (null, as a Google account without one hands back) email counts as
     * missing. In that case the prompt is shown and the chain stops until emailOkListener resumes it.
     */
    private void checkEmail() {
    	if(TextUtils.isEmpty(userInfo.getEmail()))
    		layoutEmail.setVisibility(View.VISIBLE);
    	else
    		sendDelayedMessage(MSG_EMAIL_SAVE, 0, 0, 0);
    }
    
    public boolean isValidEmail(String email) {
    	String emailPattern = "^[_a-z0-9+-]+(\\.[_a-z0-9+-]+)*@(?:\\w+\\.)+\\w+$";
    	Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(email);
    	return matcher.matches();
    }
    
    private View.OnClickListener emailOkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Trimming keeps surrounding spaces out of both the check and the stored value.
			String email = emailEdit.getText().toString().trim();
			
			if (email.length() <= 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (!isValidEmail(email)) {
				Toast.makeText(getApplicationContext(), getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
				return;
			}
			
			userInfo.setEmail(email);
			layoutEmail.setVisibility(View.INVISIBLE);
			
			// Resumes the chain at the same step a provider-supplied email reaches.
			sendDelayedMessage(MSG_EMAIL_SAVE, 0, 0, 0);
		}
	};

	private View.OnTouchListener emailTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) { 
			if(v instanceof EditText) {
				if (!((EditText) v).hasFocusable()) {
					((EditText) v).setFocusable(true);
					((EditText) v).setFocusableInTouchMode(true); 
					((EditText) v).requestFocus(); 
                } 
            } 
			// Returning false lets the EditText still handle the touch itself after gaining focus.
			return false;
		}
	};
    
    /**
     * Checks social type, then social code, then email against "" in that order; the first empty
     * one is reported and stops the chain. Otherwise it inserts all seven values, hides the
     * sign-in area and posts MSG_SAVE_USER. This class never sets the device token on userInfo.
     */
    private void saveUser() {
    	if("".equals(userInfo.getSocialType())) {
    		showErrorToast(getApplicationContext(), "SocialType is empty");
		} else if("".equals(userInfo.getSocialCode())) {
			showErrorToast(getApplicationContext(), "SocialCode is empty");
		} else if("".equals(userInfo.getEmail())) {
			showErrorToast(getApplicationContext(), "email is empty");
		} else {
	    	DatabaseManager.getInstance().insertLoginInfo(userInfo.getSocialType(), userInfo.getSocialCode(), userInfo.getFirstName(), userInfo.getLastName(), userInfo.getPictureUrl(), userInfo.getEmail(), userInfo.getDeviceToken());
	    	layoutNeeds.setVisibility(View.INVISIBLE);
	    	sendDelayedMessage(MSG_SAVE_USER, 0, 0, 0);
		}
    }
    
    private void checkFirstSetting() {
    	//최초 실행 여부 체크
    	boolean isFirstComplete = (Boolean) CommonUtils.getPreference(this, "first_setting_complete", 1);
    	// The preference value is cast to Boolean. If setup is not done, the notice shows for
    	// three seconds before the first-connection screen; otherwise the live screen opens at
    	// once.
    	if(!isFirstComplete) {
    		layoutNotice.setVisibility(View.VISIBLE);
    		marqueeText.setText(R.string.login_obd_check);
    		sendDelayedMessage(MSG_FIRST_SETTING, 0, 0, 3000);
    	} else {
    		sendDelayedMessage(MSG_GO_LIVE_ADAS, 0, 0, 0);
    	}
    }

    /**
     * finish() takes the login screen off the back stack, so back cannot return to it.
     */
    private void goFirstConnection() {
    	Intent intent = new Intent(LoginActivity.this, First_ConnectionActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	finish();
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the live screen as the root of a fresh task, clearing the
     * login screen and anything under it.
     */
    private void goLiveAdas() {
		Intent intent = new Intent(this, LiveAdasActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    	finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult.getErrorMessage());
        showUnableConnectToast(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
            	GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                	userInfo.setSocialType(SOCIAL_TYPE_GOOGLE);
                	userInfo.setSocialCode(account.getId());

                	// Only when both names are empty does the first name come from the display name.
                	if (TextUtils.isEmpty(account.getGivenName()) && TextUtils.isEmpty(account.getFamilyName()))
    					userInfo.setFirstName(account.getDisplayName());
                	else {
                		// At least one name is present here, and each one is copied only if it is
                		// non-empty. For example, given name "Ann" with an empty family name sets
                		// the first name and leaves the last name unchanged.
                		if (!TextUtils.isEmpty(account.getGivenName()))
                        	userInfo.setFirstName(account.getGivenName());
                        
                		if (!TextUtils.isEmpty(account.getFamilyName()))
                        	userInfo.setLastName(account.getFamilyName());
                	}

                	userInfo.setEmail(account.getEmail());

                    // With no photo, any earlier pictureUrl stays.
                    if (account.getPhotoUrl() != null)
                    	userInfo.setPictureUrl(account.getPhotoUrl().toString());

                    sendDelayedMessage(MSG_LOGIN_CHECK, 0, 0, 0);
                } else
                	showErrorToast(getApplicationContext(), "account is null.");
            } else
            	showErrorToast(getApplicationContext(), "");
        } else
        	callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The SDK is set up before AccessToken.getCurrentAccessToken reads the stored token at the
        // end of onCreate.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_login);
        
        // saveUser depends on DatabaseManager.getInstance, which needs this setup first.
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));

        initViews();

        handler = new LoginHandler();

        // requestEmail and requestId are what fill account.getEmail and account.getId in
        // onActivityResult.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        
        callbackManager = CallbackManager.Factory.create();
        accessToken = AccessToken.getCurrentAccessToken();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending step, such as the 3-second notice, must not open a screen after this.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Passes the whole decor view to CommonUtils.applyTypeface after inflating. Because initViews
     * runs later, its fonts take the place of this one where they are set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), customFont);
    }
}
