/*
 * Checks the bundled samples with native graphics. With no local documents, the list shows the
 * four samples in order, each with its type and a rendered preview icon whose centre pixel matches
 * the sample, and a document built from an asset URI reports its type. waitForPreviews is shared
 * with the list activity tests.
 */
package com.siemens.semv.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.semv.FreshProcess;
import com.siemens.solidedge.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamplesTest extends FreshProcess {

	/** Waits for the background preview loader and lets the UI thread take its results. */
	static void waitForPreviews(DocumentListAdapter adapter) throws InterruptedException {
		// Polls at most 200 times, 50 ms apart, about ten seconds; each round drains the main
		// looper first so previews posted by the loader are applied before they are checked. A
		// timeout returns without error and leaves the failure to the caller's assertions.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			boolean done = true;
			for (SEVDocument doc : adapter.getDocuments()) {
				// done starts true and is ANDed per document, so one missing preview keeps the
				// loop waiting; an empty adapter counts as done at once.
				done &= doc.hasCachedPreview();
			}
			if (done) {
				return;
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void listShowsTheFourSamplesWithTypesAndPreviews() throws Exception {
		DocumentListActivity activity = Robolectric.setupActivity(DocumentListActivity.class);
		DocumentListAdapter adapter = activity.docMgr;
		waitForPreviews(adapter);

		String[] names = { "assembly.sev", "draft.sev", "part.sev", "sheetmetal.sev" };
		SEVDocument.SEVDocumentType[] types = { SEVDocument.SEVDocumentType.Assembly, SEVDocument.SEVDocumentType.Draft,
				SEVDocument.SEVDocumentType.Part, SEVDocument.SEVDocumentType.Sheetmetal };
		// The expected centre pixel of each sample's preview, in the same order as the names.
		int[] colors = { Color.rgb(30, 160, 60), Color.rgb(130, 50, 170), Color.rgb(40, 90, 200), Color.rgb(230, 130, 20) };
		// This class creates no local documents, so only the four samples are listed.
		assertEquals(4, adapter.getCount());
		for (int i = 0; i < names.length; i++) {
			View row = adapter.getView(i, null, activity.listView);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.document_list_item_name)).getText().toString());
			assertEquals(types[i], adapter.getDocument(i).getDocumentType());
			ImageView icon = (ImageView) row.findViewById(R.id.document_list_item_icon);
			assertTrue(icon.getDrawable() instanceof BitmapDrawable);
			Bitmap preview = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			// The colour must match exactly at the centre, so a change to the rendering or preview
			// size that moves the centre off the sample's colour fails here.
			assertEquals(colors[i], preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
		}
	}

	@Test
	public void sampleOpensByItsAssetUri() {
		// A document built directly from the asset URI reports its type.
		SEVDocument doc = new SEVDocument(Uri.parse("file:///android_asset/samples/part.sev"),
				RuntimeEnvironment.getApplication());
		assertEquals(SEVDocument.SEVDocumentType.Part, doc.getDocumentType());
	}
}
