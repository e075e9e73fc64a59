/*
 * Builds MotionEvents for tests: event turns a flat coordinate list into pointers with ids 0 to
 * n-1 and one shared time. SECOND_DOWN and SECOND_UP put pointer index 1 into the action, so a
 * second finger can go down or up.
 */
package com.siemens.semv;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Touch events as a finger makes them: pointer i is at xy[2i], xy[2i+1], time is in ms from now.
 */
public final class Touch {
	public static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	public static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	private Touch() {
	}

	public static MotionEvent event(long time, int action, float... xy) {
		// An odd trailing value is dropped: five values give two pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis() + time;
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
