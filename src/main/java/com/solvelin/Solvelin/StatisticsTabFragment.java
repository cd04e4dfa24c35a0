/*
 * Shows league standings in a scroll view, with an optional top ad and a button that opens the
 * landscape standings screen. The standings arrive through a store callback. The scroll position
 * is saved on pause and restored on resume through a static field, so it outlives this fragment
 * instance. onActivityCreated must run before onResume for the scroll view to exist; until then
 * both position helpers do nothing because the field is null.
 */
package com.solvelin.Solvelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.util.SimpleBellemexEventListener;
import com.solvelin.Solvelin.view.components.StandingsComponent;
import com.solvelin.Mestis.R;
import com.bellemex.widget.SimpleAd;

import java.util.ArrayList;
import java.util.List;

public class StatisticsTabFragment extends SolvelinFragment {
	private static final String TAG = StatisticsTabFragment.class.getName();

	private SolvelinEventListener mListener;

	private ScrollView scrollView;
	/**
	 * Static, so every instance of this fragment shares one saved position and the value survives
	 * the fragment being recreated.
	 */
	private static int mScrollPos;
	private final List<String> mStatHeaders = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.tab_fragment_statistics, container, false);
		SimpleAd topAd = (SimpleAd) v.findViewById(R.id.stats_top_ad);
		// During the ad grace period the top ad is dismissed instead of being wired to the
		// activity's video parent and ad parameters.
		if (getSolvelinEngine().isAdGracePeriodOver()) {
			topAd.setVideoParent(getMainActivity().getVideoAdParent());
			getMainActivity().addAdParams(topAd);
			topAd.setEventListener(new SimpleBellemexEventListener(topAd, "STATS TOP"));
		} else {
			topAd.dismiss();
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		restoreListPos(scrollView);
		// These calls set the host's shared ad slots for this tab, since other fragments such as
		// the team detail page switch them on their own resume.
		getMainActivity().setBottomAdVisibility(View.VISIBLE);
		getMainActivity().setInternalAdVisibility(View.GONE);
		getMainActivity().setBottomAdSid(getString(R.string.statistics_bottom_advert_sid));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement SolvelinEventListener, or attaching fails with a
			// ClassCastException.
			mListener = (SolvelinEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTeamSelectedListener");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		storeListPos(scrollView);
	}

	private void storeListPos(ScrollView list) {
		if (list != null) {
			// Only the vertical offset is kept; horizontal scrolling is not saved.
			mScrollPos = list.getScrollY();
		}
	}

	private void restoreListPos(final ScrollView list) {
		if (list != null) {
			// Posted, so the scroll lands after the standings are laid out.
			list.post(new Runnable() {
				@Override
				public void run() {
					list.scrollTo(0, mScrollPos);
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView header = (TextView) (getActivity().findViewById(R.id.header_text));
		header.setText(R.string.fragment_header_statistics);

		final View v = getView();
		SolvelinEngine engine = getSolvelinEngine();

		final StandingsComponent teamStandings = (StandingsComponent) v.findViewById(R.id.standings_component);

		engine.getStore().getTeamsSeasons(new Store.StoreCallback<LeagueSeason, List<TeamSeason>>() {
			@Override
			public void dataAvailable(LeagueSeason id, List<TeamSeason> teams) {
				// Fills the standings component with the full team list; the tab shows no
				// standings until the callback arrives.
				teamStandings.populateViewWithTeamStatistics(v, teams);
			}
		});

		// Assigned here, after onCreateView, so the first onResume can already restore the
		// position.
		scrollView = (ScrollView) v.findViewById(R.id.statistics_tab_scroller);
		Button moreStandings = (Button) v.findViewById(R.id.statistics_button_more_standings);
		moreStandings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), LandscapeStandingsActivity.class);
				getSolvelinEngine().startActivity(i, getActivity(), LandscapeStandingsActivity.class);
			}
		});
	}

	private SolvelinEngine getSolvelinEngine() {
		return SolvelinEngine.getEngine();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Asks the engine's network manager to cancel its pending tasks once this view is gone.
		getSolvelinEngine().getNetworkManager().cancelPendingTasks();
		mStatHeaders.clear();
	}
}
