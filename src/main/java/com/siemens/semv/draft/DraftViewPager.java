/*
 * A pager over the sheet pages that lets a horizontal swipe change pages only with one finger down
 * while the visible sheet is at its fitted zoom. onInterceptTouchEvent stores the pointer count of
 * each event before the standard interception runs, and canScroll reads that count along with the
 * fitted state of the current DraftView; returning true there makes the pager leave the drag to
 * the page.
 */
package com.siemens.semv.draft;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.siemens.semv.utils.PageTransformers;
import com.siemens.solidedge.viewer.R;

public
class DraftViewPager extends ViewPager {
    float firstX, firstY;
    boolean mIsScrolling = false;
    int mTouchSlop = 50;
    int currentPointerCount = 0;

    public DraftViewPager(Context context) {
        super(context);
        init();
    }

    public DraftViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setPageTransformer(true, new PageTransformers.DepthPageTransformer(0.65f, 0));
    }

    /**
     * With no DraftView available the page counts as fitted, so swiping stays possible.
     */
    private boolean isCurrentDraftViewFitted() {
        DraftView view = getCurrentDraftView();

        return view != null? view.isSheetFitted() : true;
    }

    /**
     * Returns null unless the adapter holds a resumed fragment for the current item whose view
     * exists; the adapter must be a DraftSheetAdapter.
     */
    public DraftView getCurrentDraftView() {

        int curr_index = getCurrentItem();
        DraftSheetAdapter adapter = (DraftSheetAdapter) getAdapter();

        Fragment frag = adapter.getFragment(curr_index);

        DraftView draftView = null;
        if (frag != null && frag.isResumed()) {
            View fragView = frag.getView();
            draftView = fragView != null? (DraftView) fragView.findViewById(R.id.main_draft_view) : null;
        }

        return draftView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Saved for canScroll, which the standard interception calls while deciding whether to
        // take a drag.
        currentPointerCount = ev.getPointerCount();

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

        boolean canScroll;

        boolean fitted = isCurrentDraftViewFitted();

        if(v instanceof DraftViewPager) {

            // pages may be swiped only with a single touch point while the current sheet is fitted

            canScroll = currentPointerCount > 1 || !fitted;
        }
        else {

            if(v instanceof DraftView) {
                v.isActivated();
            }
            canScroll = true;
        }

        return canScroll;
    }
}
