/*
 * Shows the saved maintenance records in a RecyclerView, keeping one of three containers visible
 * at a time: list, loading or empty. onCreateView shows the loading container and starts an
 * AsyncTask that reads all records from the database manager and hands them to the host activity.
 * When the task finishes, the host's adapter is attached and showRecords chooses the list or empty
 * state and the toolbar set. The items and adapter are held by the host through ItemListCallback,
 * and showRecords reads them back from the host each time it runs.
 */
package com.landazo.dassistance.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.adapter.MaintenanceAdapter;
import com.landazo.dassistance.callback.ItemListCallback;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.MaintenanceRecord;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.util.ArrayList;

public class MaintenanceListFragment extends android.support.v4.app.Fragment {
    private static final String logTag = MaintenanceListFragment.class.getSimpleName();
    public static final String className = MaintenanceListFragment.class.getSimpleName();

    /* Private Member */
    private String argument1;
    private String argument2;

    /**
     * Each container is switched to the loading state in onCreateView, and only showRecords
     * changes them afterwards.
     */
    private FrameLayout listContainer = null;
    private FrameLayout loadingContainer = null;
    private FrameLayout emptyContainer = null;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private Typeface titleTypeface;

    private AsyncTask<Void, Void, Void> loadTask = null;

    /* Public Method */
    public static MaintenanceListFragment newInstance() {
        MaintenanceListFragment fragment = new MaintenanceListFragment();
        return fragment;
    }

    public MaintenanceListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_maintenance_list, container, false);

        listContainer = (FrameLayout) view.findViewById(R.id.layout_maintenance_list);
        loadingContainer = (FrameLayout) view.findViewById(R.id.layout_maintenance_loading);
        emptyContainer = (FrameLayout) view.findViewById(R.id.layout_maintenance_empty);
        listContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);

        TextView emptyMessage = (TextView) view.findViewById(R.id.tv_no_items);
        emptyMessage.setTypeface(titleTypeface);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_maintenance_list);
        // Declares that item changes do not resize the RecyclerView itself, so it can skip
        // remeasuring on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new SnappingLinearLayoutManager(getContext(), SnappingLinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final ItemListCallback host = (ItemListCallback)getActivity();
        loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // This runs off the main thread and stores the items through the host, taken
                // before the task starts, before the adapter is attached.
                ArrayList<MaintenanceRecord> items = DriveDatabaseManager.getInstance().getAllMaintenance();
                host.setItems(items);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the main thread, so the adapter can be attached and the
                // containers switched here. The adapter is attached before showRecords gives it
                // the items.
                MaintenanceAdapter listAdapter = ((ItemListCallback)getActivity()).getAdapter();
                recyclerView.setAdapter(listAdapter);

                showRecords();
            }
        };
        // Starts the load on AsyncTask's default executor. The view returns while the loading
        // container is showing.
        loadTask.execute();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }

        // Only the empty-state message uses this typeface.
        titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_600.otf");
    }

    public void showRecords() {
        ArrayList<MaintenanceRecord> items = ((ItemListCallback)getActivity()).getItems();
        MaintenanceAdapter listAdapter = ((ItemListCallback)getActivity()).getAdapter();

        // A null or empty list shows the empty container. Either branch hides the loading
        // container, and each passes its own toolbar set to the host.
        if (items != null && items.size() > 0) {
            loadingContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);

            // The adapter receives the host's list before the list container becomes visible.
            listAdapter.setItems(items);
            listContainer.setVisibility(View.VISIBLE);
            ((ItemListCallback)getActivity()).setToolbarButtons(3);
        }
        else {
            loadingContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            ((ItemListCallback)getActivity()).setToolbarButtons(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (loadTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the task does
            // not touch the destroyed views. Passing true also interrupts the background read.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
