/*
 * Holds one feed item's title, link and description as a Parcelable, so an item can be put into a
 * Bundle or Intent. writeToParcel writes the three strings in a fixed order, and CREATOR reads
 * them back in that same order into a new instance.
 */
package com.solvelin.Solvelin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of an RSS feed. NewsAdapter subclasses it for its ad and empty rows.
 */
public class RSSItem implements Parcelable {
    /**
     * Starts as an empty string, so a new item has a non-null title. A title read back from a
     * Parcel is null again if null was written.
     */
    private String title = "";
    private String link;
    private String description;

    public RSSItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order title, link, description must match the reads in createFromParcel. Swapping
        // two writes here would swap those fields on the reading side.
        parcel.writeString(title);
        parcel.writeString(link);
        parcel.writeString(description);
    }

    public static final Parcelable.Creator<RSSItem> CREATOR = new Parcelable.Creator<RSSItem>() {
        public RSSItem createFromParcel(Parcel in) {
            RSSItem item = new RSSItem();
            item.title = in.readString();
            item.link = in.readString();
            item.description = in.readString();
            return item;
        }

        public RSSItem[] newArray(int size) {
            return new RSSItem[size];
        }
    };
}
