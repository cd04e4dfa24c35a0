/*
 * Shows a list of RSS news items for one team, or the league's feed when no team feed is found,
 * along with ads. createInstance stores only the team id in the arguments. onCreateView turns that
 * id into a team through the engine's store, takes the team's feed URL and logo, and then asks the
 * store for the news while a progress dialog is shown. When the news arrives, populateView builds
 * the adapter, adds team ads, and may add a top ad as a list header. onListItemClick must subtract
 * that header before it looks up an adapter item.
 */
package com.solvelin.Solvelin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.League;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.util.SimpleBellemexEventListener;
import com.solvelin.Solvelin.view.components.NewsAdapter;
import com.solvelin.Mestis.R;
import com.bellemex.widget.SimpleAd;

import java.util.List;

public class NewsTabFragment extends SolvelinListFragment {
	private final static String TAG = NewsTabFragment.class.getName();
	/**
	 * Set in onAttach, handed to the adapter, and called when an ad row is tapped.
	 */
	private SolvelinEventListener mListener;
	private String url;
	private NewsAdapter mAdapter;
	/**
	 * Non-null only while a top ad header has been added to the list, which shifts every list
	 * position by one.
	 */
	private View mHeaderView;
	/**
	 * Stays null for league news, which decides the ad slots in populateView and the transition
	 * reported for ad clicks.
	 */
	private Team team;

	public NewsTabFragment() {
	}

	static NewsTabFragment createInstance(Team team) {
		NewsTabFragment f = new NewsTabFragment();

		// Supply the team id as an argument.
		Bundle args = new Bundle();
		// A missing key reads back as 0 in onCreateView, so a team whose id is 0 is treated as no
		// team.
		args.putLong("team", team.getId());
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity must implement SolvelinEventListener. Otherwise attaching fails
			// with a ClassCastException that names the activity.
			mListener = (SolvelinEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnNewsItemSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // Set header
        ((TextView)getActivity().findViewById(R.id.header_text)).setText(R.string.fragment_header_news);

        // Declared final so the store callback below can find the list inside this view after
        // onCreateView has returned.
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_news, container, false);

		Bundle arguments = getArguments();
		if (arguments != null) {
			url = arguments.getString("url");
			long teamId = arguments.getLong("team");
			// Bundle.getLong returns 0 when the key is absent, so 0 means no team was given.
			if (teamId != 0) {
				team = SolvelinEngine.getEngine().getStore().getTeam(teamId);
				if (team != null) {
					// Replaces any url argument. If the team has no feed, url becomes null and the
					// league fallback below is used.
					url = team.getRssFeed();
					ImageView iv = (ImageView) v.findViewById(R.id.team_logo);
					team.assignLogo(iv);
				}
			}
		}

		// Reached when there is neither a url argument nor a team, or when the team's feed is
		// null.
		if (url == null) {
			// Fall back to the league feed
			League league = SolvelinEngine.getEngine().getStore().getLeague();
			if (league != null) {
				url = league.getRssFeed();
			}
		}

		// With no feed at all, the empty layout is returned and no dialog is shown.
		if (url != null) {
			// Load the news here
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_news), true, false);
			SolvelinEngine.getEngine().getStore().getNews(url, new Store.StoreCallback<String, List<RSSItem>>() {
				@Override
				public void dataAvailable(String id, List<RSSItem> value) {
					ListView list = (ListView) v.findViewById(android.R.id.list);
					populateView(list, value);
					progressDialog.dismiss();
				}

				@Override
				public void noData(String id) {
					// The list stays empty; only the dialog is removed.
					progressDialog.dismiss();
				}

			});
		}

		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the league ad layout on each resume; populateView swaps in the internal slot
		// when a team is shown.
		getMainActivity().setInternalAdVisibility(View.GONE);
		getMainActivity().setBottomAdVisibility(View.VISIBLE);
		getMainActivity().setBottomAdSid(getString(R.string.news_bottom_advert_sid));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// With a top ad header, position 0 is the ad. For example, a tap at position 3 reads
		// adapter item 2.
		RSSItem rssItem = this.mAdapter
				.getItem(position - ((mHeaderView != null) ? 1 : 0));

		if (rssItem instanceof NewsAdapter.AdRSSItem) {
			ViewStatistics.ViewTransition transition = getViewTransition();
			mListener.onAdClicked(((NewsAdapter.AdRSSItem) rssItem).getAd(), transition);
		} else {
			// Any item that is not an ad opens its link through an ACTION_VIEW intent.
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse(rssItem.getLink()));
			getMainActivity().startActivity(intent);
		}
	}

	void populateView(ListView view, List<RSSItem> rssItems) {
		// Populate the news titles here
		mAdapter = new NewsAdapter(view.getContext(),
				R.layout.news_row, rssItems, mListener, ViewStatistics.ViewTransition.NewsView);

        if (team != null) {
            getMainActivity().setBottomAdVisibility(View.GONE);
            getMainActivity().setInternalAdVisibility(View.VISIBLE);

			SolvelinEngine.getEngine().getStore().getAds(new Store.StoreCallback<Object, List<Ad>>() {

				@Override
				public void dataAvailable(Object id, List<Ad> value) {
					// add to mAdapter
					for (Ad ad : value) {
						Ad.Type typeObj = ad.getTypeObj();
						// Keeps only team_news ads with exactly three qualifiers whose second one
						// equals this team's id. For team 12, qualifiers such as {a, "12", b}
						// match.
						if (typeObj.getType() == Ad.Type.Types.team_news && 
								typeObj.getQualifiers().length == 3 &&
								typeObj.getQualifiers()[1].equals(String.valueOf(team.getId()))) {
							mAdapter.addAdvertisement(ad);
							
						}
					}
					// Called once after the loop, so the list redraws one time for all the added
					// ads.
					mAdapter.notifyDataSetChanged();
				}

			});
		} else {
			getMainActivity().setInternalAdVisibility(View.GONE);
			getMainActivity().setBottomAdVisibility(View.VISIBLE);
		}
		
        if (SolvelinEngine.getEngine().isAdGracePeriodOver()) {
    		SimpleAd topAd = new SimpleAd(getActivity());
    		getMainActivity().addAdParams(topAd);
    		topAd.setSid(getString(R.string.news_top_advert_sid));
    		topAd.setGoneOnNoAd(true);
    		topAd.setExpandDirection("down");
    		topAd.setVideoParent(getMainActivity().getVideoAdParent());
    		topAd.setLayoutParams(new ListView.LayoutParams(
    				ViewGroup.LayoutParams.MATCH_PARENT,
    				ViewGroup.LayoutParams.WRAP_CONTENT));
    		topAd.setEventListener(new SimpleBellemexEventListener(topAd, "NEWS TOP"));
    		topAd.run();
    		// Stored so that onListItemClick knows to subtract the header row.
    		this.mHeaderView = topAd;
    		// Added before setAdapter below, because ListView on older platform versions refuses
    		// headers added after an adapter is set.
    		view.addHeaderView(topAd);
        } else {
        	mHeaderView = null;
        }

		view.setAdapter(mAdapter);
	}
	
	private ViewStatistics.ViewTransition getViewTransition() {
		// Team news and league news are reported as separate transitions for ad statistics.
		return (team == null) ? ViewStatistics.ViewTransition.NewsView : ViewStatistics.ViewTransition.TeamDetailsNewsView;
	}
}
