/*
 * Fetches an RSS feed with GET and collects its items with a pull parser. Inside each item
 * element, the text of title, link and description is copied into a new RSSItem, and the item is
 * added to the list when its end tag is reached. The same elements outside an item, such as the
 * channel title, are skipped. Parser errors become an IOException, so the request stays
 * unsucceeded.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.model.RSSItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsRequest extends NetworkRequest {

    private static final String TAG = NewsRequest.class.getName();

    /**
     * Filled by parseRequest and returned as is by getNews; it is created once, so a second parse
     * appends to it.
     */
    private ArrayList<RSSItem> mRSSItems;
    private String mURL;

    public NewsRequest(String url) {
        this.mRSSItems = new ArrayList<RSSItem>();
        this.mURL = url;
    }
    
    public ArrayList<RSSItem> getNews() {
        return this.mRSSItems;
    }

    @Override
    public void parseRequest(InputStream is, int statusCode) throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // Decodes the stream as UTF-8, whatever encoding the feed itself declares.
            xpp.setInput(is, "UTF-8");

            RSSItem item = null;
            boolean insideItem = false;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                case XmlPullParser.START_DOCUMENT:

                    break;
                case XmlPullParser.START_TAG:

                    String currentTag = xpp.getName();
                    
                    if (currentTag.equals("item")) {
                        insideItem = true;
                        item = new RSSItem();
                    } else if (currentTag.equals("title")) {
                        if (insideItem) {
                            // nextText consumes the text up to the end tag, so the END_TAG case
                            // never sees title, link or description.
                            String title = xpp.nextText().trim();
                            item.setTitle(title);
                        }
                    } else if (currentTag.equals("link")) {
                        if (insideItem) {
                            String link = xpp.nextText().trim();
                            item.setLink(link);
                        }
                    } else if (currentTag.equals("description")) {
                        if (insideItem) {
                            String desc = xpp.nextText().trim();
                            item.setDescription(desc);
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:

                    if ((xpp.getName()).equals("item")) {
                        insideItem = false;
                        mRSSItems.add(item);
                        item = null;
                    }

                    break;
                default:
                    break;
                }

                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            throw new IOException("rss parsing failed", e);
        }
    }

    @Override
    String getRequestURL() {
        return mURL;
    }

    @Override
    byte[] getBody() {
        return null;
    }

    @Override
    String getMethod() {
        return "GET";
    }
    
    @Override
    public boolean isErrorRecoverable() {
        return true;
    }

}
