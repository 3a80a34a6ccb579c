/*
 * Lists stored diagnostic trouble codes in a vertical list, with three exclusive states: loading,
 * list and empty. onCreateView shows the loading state and starts an AsyncTask that reads all DTC
 * records from DriveDatabaseManager and hands them to the host, which must implement
 * DeletePopupCallback. When the task finishes, the host's adapter is attached and refreshList
 * chooses the list or the empty state from the host's item count. refreshList can run again to
 * redisplay the host's current items, and destroying the view cancels a load still in progress.
 */
package com.landazo.dassistance.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.adapter.DtcAdapter;
import com.landazo.dassistance.callback.DeletePopupCallback;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.DriveRecord;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.util.ArrayList;

public class DtcListFragment extends Fragment {
	
	private static final String TAG = DtcListFragment.class.getSimpleName();
    public static final String SIMPLE_NAME = DtcListFragment.class.getSimpleName();
    
    /**
     * Only one of these three frames is visible at a time.
     */
    private FrameLayout listLayout = null;
    private FrameLayout loadingLayout = null;
    private FrameLayout emptyLayout = null;
	
    private RecyclerView listView;
    private RecyclerView.LayoutManager layoutManager;
    private Typeface boldFont;
    /**
     * Kept so onDestroyView can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, Void> loadTask = null;
    
    private String argument1;
    private String argument2;
    
	/**
	 * Returns a new instance of this fragment
	 */
	public static DtcListFragment newInstance() {
		DtcListFragment fragment = new DtcListFragment();
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnostic_list, container, false);
        
        listLayout 	 = (FrameLayout)rootView.findViewById(R.id.layout_dtc_list);
        loadingLayout = (FrameLayout)rootView.findViewById(R.id.layout_dtc_loading);
        emptyLayout = (FrameLayout)rootView.findViewById(R.id.layout_dtc_empty);
        
        // The loading frame stays up until the task finishes and refreshList picks the final
        // state.
        listLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        
        TextView emptyTextView = (TextView)rootView.findViewById(R.id.tv_no_items);
        emptyTextView.setTypeface(boldFont);
        
        //Prepare the recycler view
        listView = (RecyclerView)rootView.findViewById(R.id.rv_dtc_list);
        listView.setHasFixedSize(true);
        
        //Set the layout manager to recyclerview
        layoutManager = new SnappingLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        
        //Set the item animator to default
        listView.setItemAnimator(new DefaultItemAnimator());
        
        // A host that does not implement DeletePopupCallback fails here with ClassCastException.
        final DeletePopupCallback host = (DeletePopupCallback)getActivity();
        loadTask = new AsyncTask<Void, Void, Void>() {

            // Runs off the UI thread. The items are stored on the host, taken before the task
            // starts, which also owns the adapter that refreshList fills.
            protected Void loadDtcs(Void... params) {
                //Load DTC list from db
                ArrayList<DriveRecord> dbItems = DriveDatabaseManager.getInstance().getAllDtcs();
                host.setItems(dbItems);
                return null;
            }
            
            protected void showList(Void result){
                super.onPostExecute(result);
                // The host's adapter is attached to the list before refreshList gives it the
                // items.
                DtcAdapter adapter = ((DeletePopupCallback)getActivity()).getAdapter();
                listView.setAdapter(adapter);
                refreshList();              
            }

            @Override
            protected Void doInBackground(Void... params) {
                return loadDtcs(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                showList(result);               
            }
        };
        
        loadTask.execute();
        
        return rootView;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
        
        // Loaded here because onCreateView, which runs after onCreate, sets it on the empty-state
        // text.
        boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_600.otf");
	}
	
	public void refreshList(){
	    ArrayList<DriveRecord> dtcItems = ((DeletePopupCallback)getActivity()).getItems();
	    DtcAdapter adapter = ((DeletePopupCallback)getActivity()).getAdapter();
	    
	    // Zero items hides the list and shows the empty frame; both branches hide the loading
	    // frame, so after this call the screen is never left loading.
	    if(dtcItems.size() > 0){
	    	loadingLayout.setVisibility(View.GONE);
	    	emptyLayout.setVisibility(View.GONE);
	        adapter.setItems(dtcItems); 
	        listLayout.setVisibility(View.VISIBLE);
	    } 
	    else{
	    	loadingLayout.setVisibility(View.GONE);
	    	listLayout.setVisibility(View.GONE);
	    	emptyLayout.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
    public void onDestroyView(){
	    super.onDestroyView();
	    if(loadTask != null)
	    {
	        // cancel(true) also interrupts the background load, and a cancelled AsyncTask does not
	        // run onPostExecute, so showList does not touch the views of a destroyed layout.
	        loadTask.cancel(true);
	    }
	}
	
	@Override
    public void onResume(){
	    super.onResume();
	}
}
