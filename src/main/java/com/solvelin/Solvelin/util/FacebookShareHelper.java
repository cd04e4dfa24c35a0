/*
 * Plain mutable holder for a share post's title, subtitle, text, image and links.
 */
package com.solvelin.Solvelin.util;

public class FacebookShareHelper {
	
	public String mTitle;
	public String mTitleLink;
	public String mSubtitle;
	public String mText;
	public String mImageURL;
	public String mImageLink;


}
