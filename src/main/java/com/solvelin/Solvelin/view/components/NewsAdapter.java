/*
 * Feeds the news screen's list from one list of RSS items holding three kinds of rows: news
 * titles, advertisements and blank spacers. The item's runtime class picks the row. Advertisements
 * are wrapped in AdRSSItem and appended through addAdvertisement, and their image is fetched from
 * the store and wired up when it arrives. Showing an ad image sends an AdShown statistic and makes
 * the image open the ad's redirect URL.
 */
package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.Solvelin.MainActivity;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Mestis.R;

import java.util.List;

/**
 * ArrayAdapter to populate news items on news screen
 * 
 */
public class NewsAdapter extends ArrayAdapter<RSSItem> {
    /**
     * Carries an Ad through the RSSItem list so getView can tell ad rows apart by instanceof.
     */
    public static class AdRSSItem extends RSSItem {
        private Ad ad;

        public AdRSSItem(Ad ad) {
            this.ad = ad;
        }

        public Ad getAd() {
            return ad;
        }
    }

    /**
     * A marker type with no data; its row is a transparent spacer 500 pixels tall.
     */
    private static class EmptyRowItem extends RSSItem {
    }

    /**
     * The same list given to ArrayAdapter, which uses it as its backing list, so items added
     * through the adapter also appear here where getItem and getView read them.
     */
    private List<RSSItem> mRSSItems;
    private SolvelinEventListener listener;
    /**
     * Sent with the AdShown statistic as the view the ad was shown in.
     */
    private ViewStatistics.ViewTransition viewTransition;

    public NewsAdapter(Context context, int textViewResourceId,
            List<RSSItem> rssItems, SolvelinEventListener listener, ViewStatistics.ViewTransition viewTransition) {
        super(context, textViewResourceId, rssItems);
        this.mRSSItems = rssItems;
        this.listener = listener;
        this.viewTransition = viewTransition;
    }

    @Override
    public RSSItem getItem(int position) {
        return mRSSItems.get(position);
    }

    public void addAdvertisement(Ad ad) {
        RSSItem rss = new AdRSSItem(ad);
        // ArrayAdapter.add appends to the backing list and notifies the list view, so the ad
        // becomes the last row.
        this.add(rss);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a new row and convertView is not consulted, so no content carries over
        // between positions.
        LayoutInflater mInflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = null;

        RSSItem rssItem = mRSSItems.get(position);
        if (rssItem instanceof EmptyRowItem) {
            row = new View(parent.getContext());
            row.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 500));
            row.setBackgroundColor(Color.TRANSPARENT);
        } else if (rssItem instanceof AdRSSItem) {
            row = mInflater.inflate(R.layout.news_push_message_ad, null);
            final ImageView imageView = (ImageView) row
                    .findViewById(R.id.push_msg_img);
            final Ad ad = ((AdRSSItem) rssItem).getAd();
            // Tagging the image view with its ad lets the callback drop a bitmap that arrives
            // after the view has been given another ad.
            imageView.setTag(ad);
            Store store = SolvelinEngine.getEngine().getStore();
            int validityTime = 60; // seconds
            store.getImage(ad.getImgUrl(), new Store.StoreCallback<String, Bitmap>() {
                @Override
                public void dataAvailable(String id, Bitmap value) {
                    if (ad.equals(imageView.getTag())) {
                        imageView.setImageBitmap(value);
                        SolvelinEngine.getEngine().sendViewStatistics(viewTransition, ViewStatistics.Action.AdShown, String.valueOf(ad.getId()));
                        // The listener given to the constructor must be a MainActivity, because it
                        // is cast here once the ad image arrives.
                        imageView.setOnClickListener(new MainActivity.OpenUrlOnClickListener(
                                (MainActivity)listener, ad.getRedirectUrl(), 
                                ViewStatistics.ViewTransition.AppBackground, ViewStatistics.Action.AdClicked, String.valueOf(ad.getId())));
                    }
                }
            }, validityTime);

        } else {
            row = mInflater.inflate(R.layout.news_row, null);
            TextView newsTitleTextView = (TextView) row
                    .findViewById(R.id.news_title);
            // Titles are parsed as HTML, so their markup and entities are rendered rather than
            // shown literally.
            newsTitleTextView.setText(Html.fromHtml(rssItem.getTitle()));
        }

        return row;
    }
}
