/*
 * Shows tweets for a set of hashtags as a list, fetched through the engine's store, with each row
 * giving the author, the text, the time and an avatar. updateComments drives the loading state: it
 * shows an indeterminate progress bar and hides the empty message. The store callback then
 * installs a new adapter and settles both views. Each row asks the store for its avatar separately
 * and applies it only if the row still wants that image URL.
 */
package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.engine.Tweet;
import com.solvelin.Solvelin.util.StringUtil;
import com.solvelin.Mestis.R;

import java.util.List;

public class GameCommentsComponent extends ListView {

    public GameCommentsComponent(Context context) {
        super(context);
    }

    public GameCommentsComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameCommentsComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Can be called again to refresh. Each result installs a fresh adapter rather than updating
     * the old one, and the caller's progress and empty-message views are set on both callback
     * paths.
     */
    public void updateComments(final String[] hashTags, final ProgressBar progressBar, final TextView noComments, final FragmentActivity activity) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        noComments.setVisibility(View.GONE);
        SolvelinEngine.getEngine().getStore().getTweets(hashTags, new Store.StoreCallback<String[], List<Tweet>>() {
            @Override
            public void dataAvailable(String[] id, List<Tweet> value) {
                setAdapter(new TwitterListAdapter(activity, value));
                progressBar.setVisibility(View.GONE);
                // An empty result still installs an adapter, which clears the old rows, and then
                // shows the empty message.
                if(value.size() == 0) {
                    noComments.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void noData(String[] id) {
                // With no data the previous adapter stays in place; only the indicator and the
                // message change.
                progressBar.setVisibility(View.GONE);
                noComments.setVisibility(View.VISIBLE);
            }
        });
    }

    private class TwitterListAdapter extends ArrayAdapter<Tweet> {
        public TwitterListAdapter(Context context, List<Tweet> tweets) {
            // Resource id 0 is passed because getView inflates its own row layout; the tweets are
            // then copied in one by one.
            super(context, 0);
            for(Tweet t: tweets) {
                add(t);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Tweet item = getItem(position);

            View view = null;
            // A recycled row is reused when the list offers one, so every field below is rewritten
            // for each position.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.comments_row, parent, false);
            } else {
                view = convertView;
            }
            TextView tweetView = (TextView)view.findViewById(R.id.tweet);
            tweetView.setMovementMethod(LinkMovementMethod.getInstance());
            tweetView.setText(item.getText());
            Linkify.addLinks(tweetView, Linkify.WEB_URLS);
            ((TextView)view.findViewById(R.id.tweet_timestamp)).setText(StringUtil.formatDateTime(item.getCreatedAt()));
            ((TextView)view.findViewById(R.id.tweeter)).setText(item.getFromUser());

            final ImageView avatar = ((ImageView)view.findViewById(R.id.tweeter_photo));
            // The tag records which image URL the row currently wants. Recycling overwrites it, so
            // a late bitmap for an earlier tweet fails the check in the callback and is dropped.
            avatar.setTag(item.getProfileImageUrl());
            // 86400 × 7 = 604800, one week if read in seconds, the unit NewsAdapter states for
            // this same getImage argument.
            final int cachePeriod = 86400 * 7;
            SolvelinEngine.getEngine().getStore().getImage(item.getProfileImageUrl(),
                    new Store.StoreCallback<String, Bitmap>() {
                        @Override
                        public void dataAvailable(String id, Bitmap value) {
                            if (item.getProfileImageUrl().equals(avatar.getTag())) {
                                avatar.setImageBitmap(value);
                            }
                        }
            }, cachePeriod);

            return view;
        }
    }
}
