/*
 * Supplies the pager with one SheetFragment per sheet of the document, built from the sheet at the
 * same index, and keeps a map from position to each page fragment it has created or had restored.
 * Entries are added when a page is instantiated and removed when it is destroyed, so getFragment
 * reaches only pages the pager currently holds.
 */
package com.siemens.semv.draft;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVSheet;

public
class DraftSheetAdapter extends FragmentStatePagerAdapter
{
    /**
     * Source of the page count and of the sheet for each position; both are read again on each
     * call.
     */
    SEVDocument document;
    /**
     * Position to fragment of each page currently held by the pager; getFragment returns null for
     * any position not stored here.
     */
    SparseArray<android.support.v4.app.Fragment> activeFragments;

    //-----------------------------------------------------------------------------
    public DraftSheetAdapter(FragmentManager fm, SEVDocument doc)
    {
        super(fm);
        document = doc;
        activeFragments = new SparseArray<android.support.v4.app.Fragment>();
    }

    //-----------------------------------------------------------------------------
    @Override
    public int getCount() {
        return document.getSheetCount();
    }

    //-----------------------------------------------------------------------------
    @Override
    public android.support.v4.app.Fragment getItem(int position)
    {
        SEVSheet sheet = document.getSheetAt(position);
        SheetFragment fragment = SheetFragment.newInstance(document, sheet);

        // Storing here as well as in instantiateItem does no harm, since both put the same
        // fragment under the same key.
        activeFragments.put(position, fragment);
        return fragment;
    }

    //-----------------------------------------------------------------------------
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages that the pager restores after the activity is recreated come back from here
        // without passing getItem, so they are recorded and handed their sheet here too.
        SheetFragment fragment = (SheetFragment) super.instantiateItem(container, position);
        fragment.setSheet(document.getSheetAt(position));
        activeFragments.put(position, fragment);
        return fragment;
    }

    //-----------------------------------------------------------------------------
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removing the entry keeps getFragment from handing out a fragment whose page the pager
        // has dropped.
        activeFragments.remove(position);
    }


    //-----------------------------------------------------------------------------
    public android.support.v4.app.Fragment getFragment(int position) {
        return activeFragments.get(position);
    }

}
