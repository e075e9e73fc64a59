package com.siemens.semv.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;

import com.siemens.semv.FreshProcess;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftRendererTest extends FreshProcess {

	static final int WHITE = Color.WHITE, BLACK = Color.BLACK, RED = Color.RED, GREEN = Color.GREEN,
			BLUE = Color.BLUE, YELLOW = Color.YELLOW, MAGENTA = Color.MAGENTA;

	/** The sample draft's sheets as the app reads them, each rendered at 1:1 on white. */
	static Bitmap[] renderSampleSheets() {
		SEVDocument draft = new SEVDocument(Uri.parse(SEVDocument.SamplesPath + "/draft.sev"),
				RuntimeEnvironment.getApplication());
		Bitmap[] sheets = new Bitmap[draft.getSheetCount()];
		for (int i = 0; i < sheets.length; i++) {
			SEVSheet sheet = draft.getSheetAt(i);
			Picture picture = new DraftRenderer(sheet.getFile(), false).createPicture().getPicture();
			sheets[i] = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(sheets[i]);
			canvas.drawColor(WHITE);
			canvas.drawPicture(picture);
		}
		return sheets;
	}

	/** Renders a 120 x 80 metafile of the given records, each its type and then its 32-bit fields. */
	static Bitmap render(int[]... records) throws Exception {
		ByteBuffer emf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		emf.putInt(1).putInt(64).putInt(0).putInt(0).putInt(120).putInt(80).put(new byte[40]);
		for (int[] record : records) {
			emf.putInt(record[0]).putInt(4 * record.length + 4);
			for (int i = 1; i < record.length; i++) {
				emf.putInt(record[i]);
			}
		}
		emf.putInt(14).putInt(20).put(new byte[12]);
		File file = File.createTempFile("test", ".emf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(emf.array(), 0, emf.position());
		}
		Picture picture = new DraftRenderer(file, false).createPicture().getPicture();
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(WHITE);
		canvas.drawPicture(picture);
		return bitmap;
	}

	static final int[] BLACK_BRUSH = { 37, 0x80000004 };

	static int[] rectangle(int left, int top, int right, int bottom) {
		return new int[] { 43, left, top, right, bottom };
	}

	/** A world transform record: set (35) or modify (36) with mode; the matrix scales x and moves. */
	static int[] transform(int type, float scaleX, float dx, int... mode) {
		int[] record = { type, Float.floatToIntBits(scaleX), 0, 0, Float.floatToIntBits(1), Float.floatToIntBits(dx), 0 };
		return mode.length == 0 ? record : new int[] { type, record[1], 0, 0, record[4], record[5], 0, mode[0] };
	}

	/**
	 * Each point is near the color; a color other than white may lie one pixel off and be half as
	 * strong, since thin lines are antialiased.
	 */
	static void assertPixels(Bitmap bitmap, int color, int... xy) {
		int reach = color == WHITE ? 0 : 1, near = color == WHITE ? 48 : 129;
		for (int i = 0; i < xy.length; i += 2) {
			boolean found = false;
			for (int x = xy[i] - reach; x <= xy[i] + reach; x++) {
				for (int y = xy[i + 1] - reach; y <= xy[i + 1] + reach; y++) {
					int p = bitmap.getPixel(x, y);
					found |= Math.abs(Color.red(p) - Color.red(color)) < near && Math.abs(Color.green(p) - Color.green(color)) < near
							&& Math.abs(Color.blue(p) - Color.blue(color)) < near;
				}
			}
			assertTrue("pixel " + xy[i] + "," + xy[i + 1] + " is " + Integer.toHexString(bitmap.getPixel(xy[i], xy[i + 1])),
					found);
		}
	}

	@Test
	public void shapesSheetDrawsEachRecordWhereItBelongs() {
		Bitmap sheet = renderSampleSheets()[0];
		assertEquals(400, sheet.getWidth());
		// CREATEPEN, MOVETOEX and two LINETOs, the second from where the first ended.
		assertPixels(sheet, RED, 50, 10, 90, 50);
		assertPixels(sheet, WHITE, 45, 45);
		// EXTCREATEPEN and POLYLINE16; POLYGON with a brush and a stock pen; POLYBEZIER.
		assertPixels(sheet, BLUE, 150, 10, 190, 50);
		assertPixels(sheet, GREEN, 250, 60);
		assertPixels(sheet, BLACK, 250, 90);
		assertPixels(sheet, WHITE, 215, 20, 350, 20);
		// RECTANGLE, ELLIPSE and ROUNDRECT, filled; the rounded corner stays empty.
		assertPixels(sheet, YELLOW, 15, 115, 150, 150, 250, 150, 212, 150);
		assertPixels(sheet, WHITE, 113, 113, 211, 111);
		assertPixels(sheet, BLACK, 10, 150);
		// ARC from the right to the top: the upper right quarter, nothing of the lower left.
		assertPixels(sheet, RED, 378, 122, 390, 150, 350, 110);
		assertPixels(sheet, WHITE, 322, 178, 310, 150, 350, 190, 378, 178);
		// CHORD: the upper half, closed by the chord; PIE: the upper right quarter.
		assertPixels(sheet, YELLOW, 30, 235, 70, 235);
		assertPixels(sheet, WHITE, 50, 270);
		assertPixels(sheet, YELLOW, 165, 235);
		assertPixels(sheet, WHITE, 135, 235, 165, 265);
		// ANGLEARC: a line from the current point to the start, then a quarter circle upwards.
		assertPixels(sheet, RED, 245, 270, 271, 229);
		assertPixels(sheet, WHITE, 229, 229, 271, 271);
		// A path filled and stroked with the selected brush and pen.
		assertPixels(sheet, GREEN, 370, 230);
		assertPixels(sheet, BLUE, 350, 210, 390, 250);
		assertPixels(sheet, WHITE, 330, 270);
	}

	@Test
	public void statesSheetAppliesClipTransformRestoreAndBitmaps() {
		Bitmap sheet = renderSampleSheets()[1];
		assertEquals(300, sheet.getWidth());
		// Clip rectangle and stock brush: the rectangle is cut at x = 150.
		assertPixels(sheet, BLACK, 20, 30, 145, 30);
		assertPixels(sheet, WHITE, 160, 30, 280, 30);
		// World transform moves the rectangle from 0,0 to 20,80.
		assertPixels(sheet, BLACK, 40, 100);
		assertPixels(sheet, WHITE, 10, 20 + 80 - 5, 70, 100);
		// RESTOREDC brings back the default fill and the whole sheet as clip.
		assertPixels(sheet, BLACK, 200, 100);
		assertPixels(sheet, WHITE, 220, 100);
		// The deleted pen is not selected, so the line stays black.
		assertPixels(sheet, BLACK, 75, 180);
		// STRETCHDIBITS: 2x2 bitmap stretched to 40x40; MASKBLT: its 8x8 source.
		assertPixels(sheet, RED, 170, 150);
		assertPixels(sheet, GREEN, 190, 150);
		assertPixels(sheet, BLUE, 170, 170);
		assertPixels(sheet, MAGENTA, 221, 151, 227, 157);
		assertPixels(sheet, WHITE, 229, 159);
	}

	@Test
	public void worldTransformIsModifiedOnTheLeftOnTheRightAndReset() throws Exception {
		Bitmap sheet = render(BLACK_BRUSH, transform(35, 1, 10),
				// Left: the new matrix applies first, x' = 2x + 10.
				transform(36, 2, 0, 2), rectangle(0, 0, 10, 10),
				// Identity, then right: x' = x + 40, then x' = 2(x + 40).
				transform(36, 1, 0, 1), transform(36, 1, 40, 3), rectangle(0, 20, 10, 30),
				transform(36, 2, 0, 3), rectangle(0, 40, 10, 50),
				transform(36, 1, 0, 1), rectangle(0, 60, 10, 70));
		assertPixels(sheet, BLACK, 20, 5, 45, 25, 90, 45, 5, 65);
		assertPixels(sheet, WHITE, 5, 5, 35, 5, 55, 25, 75, 45, 105, 45, 15, 65);
	}

	@Test
	public void emptyPolyRecordsAddNothingAndLaterRecordsStillDraw() throws Exception {
		Bitmap sheet = render(BLACK_BRUSH, new int[] { 87, 0, 0, 10, 10, 0 }, new int[] { 90, 0, 0, 10, 10, 0, 0 },
				new int[] { 92, 0, 0, 10, 10, 0 }, rectangle(20, 20, 40, 40));
		assertPixels(sheet, BLACK, 30, 30);
	}

	@Test
	public void clipPathInCopyModeClipsAndAPenWithANullBrushDrawsNothing() throws Exception {
		Bitmap sheet = render(BLACK_BRUSH, new int[] { 59 }, rectangle(0, 0, 50, 50), new int[] { 60 },
				new int[] { 67, 5 },
				// EXTCREATEPEN: a red geometric pen 6 wide with a null brush, selected as handle 1.
				new int[] { 95, 1, 0, 0, 0, 0, 0x10000, 6, 1, 0x0000FF, 0 }, new int[] { 37, 1 },
				rectangle(10, 10, 100, 70));
		assertPixels(sheet, BLACK, 30, 30, 10, 30);
		assertPixels(sheet, WHITE, 75, 30, 30, 60);
	}
}
