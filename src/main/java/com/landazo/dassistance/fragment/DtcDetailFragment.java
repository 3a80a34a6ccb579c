/*
 * Shows one diagnostic trouble code, with the code as a bold title and a cause text below. The
 * cause is first looked up as a string resource named exactly after the code. If there is none, an
 * AsyncTask reads the car information from the database, builds a maker-prefixed resource name and
 * looks that up off the UI thread, falling back to a fixed unknown-cause text. While resumed, the
 * fragment puts the host, which must implement DeletePopupCallback, into delete mode with the
 * title as the popup anchor.
 */
package com.landazo.dassistance.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.callback.DeletePopupCallback;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.utility.CommonUtils;

import java.util.ArrayList;

/**
 * A fragment representing a single Item detail screen.
 */
public class DtcDetailFragment extends Fragment {

	private static final String TAG = DtcDetailFragment.class.getSimpleName();
	public static final String SIMPLE_NAME = DtcDetailFragment.class.getSimpleName();
	
	/**
	 * Read from the param1 argument in onCreate; used both as the title and as the resource name
	 * looked up first.
	 */
	private String dtcCode;
	
	private Typeface regularFont;
	private Typeface boldFont;
	
	private TextView titleView;
	private TextView causeView;
	
	/**
	 * Returns a new instance of this fragment for the given code.
	 */
	public static DtcDetailFragment newInstance(String code) {
		DtcDetailFragment fragment = new DtcDetailFragment();
		Bundle args = new Bundle();
        args.putString("param1", code);
		
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns 0 or -1 when no string is found; callers treat only values above 0 as found. The
	 * context is taken before the lookup starts, as the fragment may be detached by then.
	 */
	private int getCauseStringId(Context context, String code) {
        
    	//Load car information from DB to pick the maker's prefix
        DatabaseManager.initializeInstance(new DatabaseHelper(context));
		// Index 2 of the car information is taken as the maker; a list with fewer than three
		// entries throws here and is caught below.
		ArrayList<String> arrayMyCarInfo = DatabaseManager.getInstance().getAllCarInformation();
		
		String resName = null;
		try{
			// Hyundai matches in any letter case, Kia only exactly: code P0300 with entry hyundai
			// gives HD_P0300, while entry KIA gives no name and a result of -1.
			if("Hyundai".equalsIgnoreCase(arrayMyCarInfo.get(2)))
			{
				resName = "HD_" + code;
			} 
			else if("Kia".equals(arrayMyCarInfo.get(2)))
			{
				resName = "KIA_" + code;
			}
		}catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "arrayMyCarInfo.size() : " + arrayMyCarInfo.size() );
			e.printStackTrace();
		}
		
		int resId = -1;
		if(resName != null){
			// getIdentifier returns 0 when the prefixed name has no string resource.
			resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
		}		
		
		return resId;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_diagnostic_view, container, false);
		// regularFont was loaded in onCreate, which runs before this method.
		CommonUtils.applyTypeface(rootView, regularFont);
		
		titleView = (TextView)rootView.findViewById(R.id.tv_pid_title);
		titleView.setTypeface(boldFont);
		titleView.setText(dtcCode);
		
		causeView = (TextView)rootView.findViewById(R.id.tv_cause_detail);
		
		// getIdentifier returns 0 when no resource has that name, so id > 0 means a direct match.
		int id = getResources().getIdentifier(dtcCode, "string", getContext().getPackageName());
		if(id > 0)
		{
			causeView.setText(getString(id));
		}
		else
		{
			final Context appContext = getContext().getApplicationContext();
			// doInBackground and onPostExecute only forward to doLookup and showCause.
			AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {

		        protected Integer doLookup(String... params) {
		        	String pcodeString = params[0];
		        	int resId = getCauseStringId(appContext, pcodeString);
		             return resId;		           
		        }
		        
		        protected void showCause(Integer result){
		        	super.onPostExecute(result);
		        	// A fragment left before the lookup ends has no texts to show.
		        	if (!isAdded()) return;
		        	if(result > 0)
		        	{
		        		causeView.setText(getString(result));
		        	}
		        	else
		        	{
		        		causeView.setText(getString(R.string.pid_cause_unknown));
		        	}
		        }

		        @Override
		        protected Integer doInBackground(String... params) {
		            return doLookup(params);
		        }

		        @Override
		        protected void onPostExecute(Integer result) {
		            showCause(result);		            
		        }

		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		        }
		    };
		    
		    // The code is the single task parameter, read back as params[0].
		    asyncTask.execute(dtcCode);		    
		}
		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
            dtcCode = getArguments().getString("param1");
        }
		
		// Both fonts are loaded here because onCreateView, which runs after onCreate, applies
		// them.
		regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_400.otf");
		boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_600.otf");
	}
	
	@Override
	public void onResume() {
		// The host must implement DeletePopupCallback. onPause() undoes both calls, so keep the two in
		// step.
		super.onResume();
		((DeletePopupCallback)getActivity()).setDeleteMode(true);
		((DeletePopupCallback)getActivity()).setDeleteYNPopupAnchor(titleView);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((DeletePopupCallback)getActivity()).setDeleteMode(false);
		((DeletePopupCallback)getActivity()).setDeleteYNPopupAnchor(null);
	}
}
