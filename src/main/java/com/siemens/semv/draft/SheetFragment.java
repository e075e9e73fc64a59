package com.siemens.semv.draft;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVSheet;
import com.siemens.solidedge.viewer.R;

/**
 * One pager page: a DraftView that shows one sheet of the document.
 */
public class SheetFragment extends Fragment {

	private SEVSheet sheet = null;

	public static SheetFragment newInstance(SEVDocument document, SEVSheet sheet) {
		SheetFragment fragment = new SheetFragment();
		fragment.sheet = sheet;
		return fragment;
	}

	/** Gives the page its sheet, also when the pager restored the page without one. */
	void setSheet(SEVSheet sheet) {
		this.sheet = sheet;
		if (getView() != null) {
			((DraftView) getView()).setSheet(sheet);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// DraftViewPager.getCurrentDraftView finds the view by this id.
		DraftView draftView = new DraftView(getActivity());
		draftView.setId(R.id.main_draft_view);
		draftView.setSheet(sheet);
		return draftView;
	}
}
