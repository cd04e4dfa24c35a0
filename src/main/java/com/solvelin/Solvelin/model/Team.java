/*
 * A team record stored by ORMLite in the team table, parcelled as JSON text through the shared
 * NetworkRequest mapper, and able to show its logos in an ImageView. Logo bitmaps live in one
 * static map keyed by URL and shared by every Team. assignLogo and assignSmallLogo show a cached
 * bitmap at once, or else start an asynchronous fetch from the engine's store. The ImageView tag
 * holds the URL the view should show. A late result then skips a view that has moved to another
 * URL, and the same view does not start a second fetch for one URL.
 */
package com.solvelin.Solvelin.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "team")
public class Team implements Parcelable, Updateable {
    private static final String TAG = Team.class.getName();
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This must stay paired with createFromParcel, which parses the same string with the same
        // mapper.
        parcel.writeString(NetworkRequest.getMapper().toJson(this));
    }

    public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
        public Team createFromParcel(Parcel in) {
            return NetworkRequest.getMapper().fromJson(in.readString(), Team.class);
        }

        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    @DatabaseField(columnName = "updated_at")
    private long updatedAt;

    @DatabaseField(columnName = "country")
    private String country;

    @DatabaseField(columnName = "town")
    private String town;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "id", id = true)
    private long id;

    @DatabaseField(columnName = "rss_feed")
    private String rssFeed;

    @DatabaseField(columnName = "small_logo_url")
    private String smallLogoUrl;

    @DatabaseField(columnName = "twitter_hashtag")
    private String twitterHashtag;

    @DatabaseField(columnName = "logo_url")
    private String logoUrl;

    @DatabaseField(columnName = "fans")
    private int fans;


    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRssFeed() {
        return rssFeed;
    }

    public void setRssFeed(String rssFeed) {
        this.rssFeed = rssFeed;
    }

    public String getSmallLogoUrl() {
        return smallLogoUrl;
    }

    public void setSmallLogoUrl(String smallLogoUrl) {
        this.smallLogoUrl = smallLogoUrl;
    }

    public String getTwitterHashtag() {
        return twitterHashtag;
    }

    public void setTwitterHashtag(String twitterHashtag) {
        this.twitterHashtag = twitterHashtag;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void assignLogo(final ImageView iv){
        Bitmap logo = getLogo();
        if(logo == null){
            // With no cached bitmap, a null view still starts the fetch, so the bitmap lands in
            // the cache for later calls.
            loadLogo(iv);
        }else{
            if(iv != null){
                // Tagging the view with this URL stops later loads of the same URL from fetching
                // again. It also makes a pending fetch for a different URL skip this view.
                iv.setTag(getLogoUrl());
                iv.setImageBitmap(logo);
            }
        }
    }

    public void assignSmallLogo(final ImageView iv){
        Bitmap logo = getSmallLogo();
        if(logo == null){
            loadSmallLogo(iv);
        }else{
            if(iv != null){
                iv.setTag(getSmallLogoUrl());
                iv.setImageBitmap(logo);
            }
        }
    }

    /**
     * Keyed by logo URL and shared by all Team instances. Entries are only added, in the fetch
     * callback.
     */
    private static Map<String, Bitmap> s_logoCache = new HashMap<String, Bitmap>();

    public Bitmap getLogo(){
        return s_logoCache.get(getLogoUrl());
    }

    public void loadLogo(final ImageView to){
        String url = getLogoUrl();
        loadLogoInternal(to, url);

    }

    public void loadSmallLogo(final ImageView to){
        String url = getSmallLogoUrl();
        loadLogoInternal(to, url);
    }

    private void loadLogoInternal(final ImageView to, final String url){
        // A null URL makes no request and leaves the view untouched.
        if(url != null){
            if(to != null) {
                // The view already carries this URL, from a cached assign or an earlier request,
                // so no second request is made. A fetch that returned null also leaves the tag
                // set, so this view does not retry.
                if (url.equals(to.getTag())) {
                    return;
                }
                // The tag is set before the request so the callback can check whether the view
                // still wants this URL.
                to.setTag(url);
            }
            SolvelinEngine.getEngine().getStore().getImage(url, new Store.StoreCallback<String, Bitmap>() {
                @Override
                public void dataAvailable(String id, Bitmap value) {
                    // A null result is dropped: nothing is cached, and the view keeps whatever it
                    // already shows.
                    if(value != null){
                        s_logoCache.put(url, value);
                        // The bitmap is cached even when the view has moved on, but it is drawn
                        // only if the view's tag still equals this URL.
                        if(to != null && url.equals(to.getTag())) {
                            to.setImageBitmap(value);
                        }
                    }
                }
            },1384828928);
        }
    }

    public Bitmap getSmallLogo(){
        return s_logoCache.get(getSmallLogoUrl());
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }
}
