package com.siemens.semv.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PageTransformers {
	public static class ZoomOutPageTransformer implements ViewPager.PageTransformer 
	{ 
	    private static float MIN_SCALE = 0.85f; 
	    private static float MIN_ALPHA = 0.5f; 

	    public void transformPage(View view, float position) 
	    { 
	        int pageWidth = view.getWidth(); 
	        int pageHeight = view.getHeight(); 

	        if (position < -1)
	        { 
	            // [-Infinity,-1) 
	            // This page is way off-screen to the left. 
	            view.setAlpha(0f); 

	        } 
	        else if (position <= 1) // [-1,1] 
	        { 
	            // Modify the default slide transition to shrink the page as well 
	            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position)); 
	            // Margins are the space freed by shrinking. With a 1000x2000 page at scale 0.9,
	            // horzMargin is 50 and vertMargin is 100, so the shift is 50 - 100/2 = 0.
	            float vertMargin = pageHeight * (1 - scaleFactor) / 2; 
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2; 
	            if (position < 0)
	            { 
	                view.setTranslationX(horzMargin - vertMargin / 2); 
	            } 
	            else
	            { 
	                view.setTranslationX(-horzMargin + vertMargin / 2); 
	            } 

	            // Scale the page down (between MIN_SCALE and 1) 
	            view.setScaleX(scaleFactor); 
	            view.setScaleY(scaleFactor); 

	            // Fade the page relative to its size. 
	            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)); 

	        } 
	        else
	        { 
	            // (1,+Infinity] 
	            // This page is way off-screen to the right. 
	            view.setAlpha(0f); 
	        } 
	    } 
	}


	public static class DepthPageTransformer implements ViewPager.PageTransformer
	{
	    private final float MIN_ALPHA;
	    private final float MIN_SCALE;

	    public DepthPageTransformer(float minScale, float minAlpha){
	        super();
	        MIN_SCALE = minScale;
	        MIN_ALPHA = minAlpha;
	    }

	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();

	        if (position <= -1) { // [-Infinity,-1]
	            // This page is way off-screen to the left.
	            view.setAlpha(0);
	        } else if (position <= 0) { // (-1,0]
	            // Use the default slide transition when moving to the left page
	            view.setAlpha(1);
	            // Resets everything a (0,1] call may have left on this view.
	            view.setTranslationX(0);
	            view.setScaleX(1);
	            view.setScaleY(1);
	        } else if (position <= 1) { // (0,1]
	            // Fade the page out.
	            float alpha = MIN_ALPHA + (1-MIN_ALPHA) * (1 - Math.abs(position));
	            // Counteract the default slide transition
	            view.setTranslationX(pageWidth * -position);
	            // Scale the page down (between MIN_SCALE and 1)
	            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
	            view.setAlpha(alpha);
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);
	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}

}
