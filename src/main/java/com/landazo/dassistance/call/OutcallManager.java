/*
 * Runs a voice-dial panel: a button press turns speech recognition on or off, recognized phrases
 * are looked up as contact names, matching contacts are listed, and tapping a listed contact
 * places a call through the hosting activity. The constructor binds the views before it creates
 * the recognizer and the contact lookup. setRecognizing keeps four things moving together: the
 * isRecognizing flag, the button image, the recognizer's listening and audio focus. The recognizer
 * callbacks run the contact search, then update the text and list, and then stop listening.
 */
package com.landazo.dassistance.call;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landazo.dassistance.LiveAdasActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.adapter.RecognizedAdapter;
import com.landazo.dassistance.obd.Contact;
import com.landazo.dassistance.utility.ContactLookup;
import com.landazo.dassistance.utility.VoiceRecognizer;

import java.util.ArrayList;

public class OutcallManager implements OnClickListener, OnItemClickListener {
	final String logTag = "OutcallManager";
	LiveAdasActivity activity;

	VoiceRecognizer recognizer;
	ContactLookup contactSearcher;

	boolean isRecognizing = false;

	ImageView recogButton;
	TextView resultText;
	ListView resultList;

	// layout
	LinearLayout leftLayout;
	LinearLayout rightLayout;

	enum CallState {
		CALL_DEFAULT, CALL_RECOG_RESULT 
	}

	/**
	 * The activity is cast to LiveAdasActivity, so any other Activity raises ClassCastException
	 * here; root must hold every view id that bindViews looks up.
	 */
	public OutcallManager(Activity activity, View root) {
		this.activity = (LiveAdasActivity) activity;

		bindViews(root);
		initRecognizer();
		initContactSearcher();
	}

	/**
	 * Tries candidates in order from idx and stops at the first one with any match. For example,
	 * with phrases ["a","b","c"], "a" finds nothing and "b" finds one contact, so b's list is
	 * returned. If every phrase finds nothing, the empty list from the last phrase is returned.
	 * Recursion stops at the last index, so idx must start inside the list.
	 */
	private ArrayList<Contact> searchContacts(ArrayList<String> resultLists, int idx) {

		ArrayList<Contact> contacts = contactSearcher.findContactsByName(resultLists.get(idx));

		for (Contact contact : contacts) {
			Log.d("debug", "[I found a contact!] name:" + contact.name + ", number:" + contact.number);
		}

		// nothing matched this candidate: try the next recognized phrase
		if (contacts.size() <= 0 && resultLists.size() - 1 != idx) {
			Log.d("debug", "idx:" + idx);
			idx = idx + 1;
			contacts = searchContacts(resultLists, idx);
		}

		return contacts;
	}

	private void updateResultText(int size) {
		if(size <= 0) {
			resultText.setText(activity.getString(R.string.recog_not_found));
		}
		else {
			resultText.setText(activity.getString(R.string.recog_result));
		}
	}
	
	
	/**
	 * Only logs focus changes. The same instance is passed to both request and abandon, so
	 * AudioManager can match the release to the earlier request.
	 */
	OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.d(logTag, "focusChange :" + focusChange);
		}
	};

	/**
	 * Asks for transient focus on the voice-call stream. The result is only logged, and listening
	 * starts whether or not focus is granted.
	 */
	private void requestAudioFocus(Context context, OnAudioFocusChangeListener afChangeListener) {

		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		int result = manager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.d(logTag, "Granted AudioFocus");
		}
	}

	private void bindViews(View callFragmentLayout) {
		recogButton = (ImageView) callFragmentLayout.findViewById(R.id.call_recog_bt);
		resultText = (TextView) callFragmentLayout.findViewById(R.id.recog_result);
		recogButton.setOnClickListener(this);
		leftLayout = (LinearLayout) callFragmentLayout.findViewById(R.id.left_call_layout1);
		rightLayout = (LinearLayout) callFragmentLayout.findViewById(R.id.right_call_layout2);

		resultList = (ListView) callFragmentLayout.findViewById(R.id.recoged_list);
		resultList.setOnItemClickListener(this);
	}

	private void updateLayout(CallState callState) {

		switch (callState) {
		case CALL_DEFAULT:
			// show
			leftLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.VISIBLE);

			break;
		case CALL_RECOG_RESULT:
			// show
			leftLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.VISIBLE);

			break;

		default:
			break;
		}

	}

	private void showResults(ArrayList<Contact> contacts) {

		RecognizedAdapter adapter = new RecognizedAdapter(activity, contacts);
		resultList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Focus is taken before listening starts and given back only after listening stops, so the
	 * listening span falls inside the focus request.
	 */
	private void setRecognizing(boolean isRecognizing) {

		if (isRecognizing) {
			requestAudioFocus(activity, audioFocusListener);
			recogButton.setImageLevel(1);
			recogButton.setBackgroundResource(R.drawable.call_search_bt_bg_red);
			recognizer.startListening();
		} else {
			recogButton.setImageLevel(0);
			recogButton.setBackgroundResource(R.drawable.call_search_bt_bg_wh);
			recognizer.stopListening();
			abandonAudioFocus(activity, audioFocusListener);
		}
		// The flag is set last, after the button, recognizer and focus have all changed.
		this.isRecognizing = isRecognizing;
	}

	private void initRecognizer() {
		recognizer = new VoiceRecognizer(activity) {

			// resultLists must hold at least one phrase, because the search reads index 0 first.
			@Override
			public void onRecognized(ArrayList<String> resultLists) {

				ArrayList<Contact> matchedContact = searchContacts(resultLists, 0);

				updateResultText(matchedContact.size());
				
				// update contact list
				showResults(matchedContact);

				// update button's state and recognizer state
				setRecognizing(false);

				// layout
				updateLayout(CallState.CALL_RECOG_RESULT);

			}

			// Only stops listening. The text and list from any earlier result stay on screen.
			@Override
			public void onNoMatch() {

				Log.d("debug", ">> onFailRecognize");

				setRecognizing(false);

			}
		};
	}

	private void abandonAudioFocus(Context context, OnAudioFocusChangeListener afChangeListener) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(afChangeListener);
	}

	private void initContactSearcher() {
		contactSearcher = new ContactLookup(activity);
	}

	private void clearResults() {
		resultList.setAdapter(null);
	}

	/**
	 * Stops listening (which gives the audio focus back), releases the recognizer and puts the
	 * panes back in the default layout.
	 */
	public void reset() {
		// Stopping is skipped when idle, so the audio focus is not abandoned a second time.
		if (isRecognizing) setRecognizing(false);
		recognizer.release();
		updateLayout(CallState.CALL_DEFAULT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_recog_bt:
			// Results are cleared only when a press stops listening. A press that starts listening
			// keeps the old list visible until new results replace it.
			if (isRecognizing) {
				clearResults();
			}
			// isRecognizing is updated whitin setRecognizing method
			setRecognizing(!isRecognizing);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		Contact contact = (Contact) item;
		// The number is trimmed before it reaches makeCall. The list adapter must supply Contact
		// items, or the cast fails.
		activity.makeCall(contact.number.trim());
	}

}
