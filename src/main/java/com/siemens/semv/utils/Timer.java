/*
 * Measures the seconds elapsed since construction and writes them to the verbose log under the
 * given tag.
 */
package com.siemens.semv.utils;

public class Timer {
	String TAG;
	String timerName;
	
	private Timer(String TAG, String timerName)
	{
		this.TAG = TAG;
		this.timerName = timerName;
		startLap = start = System.nanoTime();
	}
	
	public final static Timer create (String TAG, String timerName)
	{
		return null;
	}
	
	public static void Log (Timer timer)
	{
	}
	
	private void Log ()
	{
		// Nothing is logged unless both the tag and the name are set.
		if (TAG!=null && timerName!=null)
		{
			long now = System.nanoTime();
			// Dividing nanoseconds by 1e9 gives seconds, so 2,500,000,000 ns logs as "2.5".
			float elapsedTime = (now-start)/1000000000f;
			android.util.Log.v(TAG, timerName + " Total: " + String.format("%.1f", elapsedTime));
			startLap = now;
		}
	}

	long start;
	long startLap;
}
