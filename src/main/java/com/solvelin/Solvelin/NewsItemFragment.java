/*
 * Shows one RSS news item as HTML in a transparent WebView, laid over a background generated from
 * the team logo. newInstance stores the item and team as parcelables in the fragment arguments,
 * and onCreate reads them back. The background is drawn in a pre-draw listener once the layout has
 * a measured size, then cached in mBgDrawable until a new view is created. Destroying the view
 * cancels the engine's pending network tasks.
 */
package com.solvelin.Solvelin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Mestis.R;

public class NewsItemFragment extends Fragment {
    private static final String TAG = NewsItemFragment.class.getName();

    /**
     * Must be non-null by onCreateView, which reads its title and description without a check.
     */
    private RSSItem mRSSItem;
    private Team mTeam;
	/**
	 * Null means the background for the current view is not built yet; onCreateView resets it for
	 * each new view.
	 */
	private BitmapDrawable mBgDrawable = null;
    
    // newInstance constructor for creating fragment with arguments
    static NewsItemFragment newInstance(RSSItem rssItem, Team team) {
    	NewsItemFragment f = new NewsItemFragment();

        // Supply param
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putParcelable("newsitem", rssItem);
        args.putParcelable("team", team);        
        f.setArguments(args);
        return f;
    }

    /**
     * When creating, retrieve the news item and team from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave both fields null; a null team just skips the background.
        mRSSItem = getArguments() != null ? (RSSItem)getArguments().getParcelable("newsitem") : null;
        mTeam = getArguments() != null ? (Team)getArguments().getParcelable("team") : null;
    }

    /**
     * Shows the news item in a web view, over a background built from the team logo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
    	// The header belongs to the host activity, so its layout must contain header_text.
    	TextView textTitleView = (TextView)getActivity().findViewById(R.id.header_text);
    	textTitleView.setText(R.string.header_news_item_fragment);    	
        View v = inflater.inflate(R.layout.news_item_fragment, container, false);
        // A new view gets its background built again.
        mBgDrawable = null;

        if (mTeam != null) {
			final View layout = v.findViewById(R.id.team_logo_background);
			ViewTreeObserver vto = v.getViewTreeObserver(); 
		    ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() { 
		        @Override 
		        public boolean onPreDraw() { 
		        	// Pre-draw fires before every frame and the listener is never removed, so the
		        	// null check limits the drawing to once per view.
		        	if (mBgDrawable == null) {
		        		// Create the background drawable once the layout size is known
		    			Paint p = new Paint();
		    			p.setAntiAlias(true);
		    			p.setFilterBitmap(true);
		    			int width = layout.getMeasuredWidth();
		    			int height = layout.getMeasuredHeight();
		    			Bitmap bmLogo = mTeam.getLogo();
		    			Matrix mat = new Matrix();
		    			// CENTER keeps the aspect ratio: a 200x100 logo in a 400x400 layout scales
		    			// by min(2, 4) = 2 to 400x200, offset 100 down to center it.
		    			mat.setRectToRect(new RectF(0, 0, bmLogo.getWidth(), bmLogo.getHeight()), new RectF(0,0,width,height), Matrix.ScaleToFit.CENTER);
		    			
		    			// The bitmap matches the layout's measured size and uses the logo's pixel
		    			// config.
		    			Bitmap bmBg = Bitmap.createBitmap(width, height, bmLogo.getConfig());
		    			Canvas canvas = new Canvas(bmBg);
		    			// Layers from bottom to top: black, the gradient stretched to the full
		    			// bounds, the logo at alpha 51 of 255, and the grid layer at alpha 100.
		    			canvas.drawRGB(0, 0, 0);
		    			canvas.drawBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.bg_gradient_layer), null, canvas.getClipBounds(), p);
		    			p.setAlpha(51);	
		    			canvas.drawBitmap(bmLogo, mat, p);
		    			p.setAlpha(100);
		    			canvas.drawBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.bg_rasteriverkko), null, canvas.getClipBounds(), p);
		    			mBgDrawable = new BitmapDrawable(bmBg);
		    			layout.setBackgroundDrawable(mBgDrawable);
		        	}
		            return true; 
		        } 
		    };
		    vto.addOnPreDrawListener(listener);
        	
        }
        
    	String webData = "<!DOCTYPE html>"
 			 + "<head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
			 + "<style type=\"text/css\">"
			 + "a:link {color:#FF0000;}"      /* unvisited link */
			 + "a:visited {color:#00FF00;}"  /* visited link */
			 + "a:hover {color:#FF00FF;}"    /* mouse over link */
			 + "a:active {color:#0000FF;}" /* selected link */
			 + "div{ background-color: rgba(0,0,0,0); color: #fff;}"
			 + "</style></head><body><div>";
			 
    	// The title is escaped so it shows as plain text, while the description goes in as markup
    	// so its HTML renders.
    	webData += "<h2>" + TextUtils.htmlEncode(mRSSItem.getTitle()) + "</h2>";
    	webData += mRSSItem.getDescription();
    	webData += "</div></body></html>";
    	
    	String mime = "text/html";
    	String encoding = "utf-8";

    	WebView myWebView = (WebView) v.findViewById(R.id.news_content_view);
        // A null base URL is passed; the page is declared as UTF-8 both in its meta tag and here.
        myWebView.loadDataWithBaseURL(null,webData, mime, encoding, null);
    	WebSettings settings = myWebView.getSettings();
        // Text zoom 120 percent needs API 14; older versions fall back to the LARGER preset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	settings.setTextZoom(120);
        } else {
        	settings.setTextSize(WebSettings.TextSize.LARGER);
        }
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    	settings.setBuiltInZoomControls(false);
     	settings.setJavaScriptEnabled(false);
     	
     	// Disable hardware acceleration for the web view
     	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
     		// setLayerType is available from Honeycomb on
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Both the root view and the WebView are given software layers, and this runs only on
			// API 11 and later, where setLayerType exists.
			myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
     	}
        // A transparent WebView, together with the div's rgba(0,0,0,0), lets the generated logo
        // background show through.
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }
  
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
		// Work still queued for this item is cancelled once its view is gone.
		SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
    }
}
