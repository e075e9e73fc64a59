package com.siemens.semv.utils;

import android.os.AsyncTask;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Threading {

	/**
	 * This class allows to queue 2 kinds of tasks which are executed one after another,
	 * whereas all pending tasks of queue 1 are executed before the next one of queue 2 is.
	 * The idea is that any started task, when executed changes the state of the data,
	 * however the state will only be represented or useable for later processing if
	 * the task has been notified of the change - which is handled by finished()
	 * <br><br>
	 * Example:<br>
	 * When creating multiple models which are going to use the same objects, 
	 * you can first add all the creation tasks which do not rely on each other;
	 * such as creation of independent items like e.g.:
	 * circle, rectangle, square, hexagon, text
	 * <br>
	 * and then add all those which do dependent on each other like:<br>
	 * an element which is above the rectangle,<br>
	 * an element which is the parent of another object<br>
	 * an element which connects to a line following from the center of the above rectangle<br>
	 * ...
	 *
	 */
	public static class BackgroundTask extends AsyncTask<IBackgroundTask, IBackgroundTask, Long> {

		BlockingQueue<IBackgroundTask> task_queue1 = new LinkedBlockingQueue<IBackgroundTask>();
		BlockingQueue<IBackgroundTask> task_queue2 = new LinkedBlockingQueue<IBackgroundTask>();
		/**
		 * Weak, so a listener that has been collected simply gets no callbacks.
		 */
		WeakReference<IBackgroundTaskListener> listener = null;
		/**
		 * Holds the most recently started task. clear() resets it when that task ends or is
		 * cancelled.
		 */
		private static BackgroundTask runningTask; 
		
		public static BackgroundTask execute(IBackgroundTaskListener listener, Collection<? extends IBackgroundTask> tasks)
		{
			runningTask = new BackgroundTask();
			// This overload puts every task in queue 2.
			runningTask.addTasks(tasks, 2);
			runningTask.setListener(listener);
			// The null array makes initialTasks null in doInBackground. onPreExecute runs
			// synchronously here, so the listener must already be set.
			runningTask.executeOnExecutor(SERIAL_EXECUTOR, (IBackgroundTask[])null);
			return runningTask;
		}
		
		public static BackgroundTask execute(IBackgroundTaskListener listener, IBackgroundTask task, int queueNr)
		{
			runningTask = new BackgroundTask();
			runningTask.addTask(task, queueNr);
			runningTask.setListener(listener);
			runningTask.executeOnExecutor(SERIAL_EXECUTOR, (IBackgroundTask[])null);
			return runningTask;
		}
		
		public static BackgroundTask getRunningTask ()
		{
			// Returns null once the last started task has finished.
			if (runningTask!=null && runningTask.getStatus()!=Status.FINISHED) return runningTask;
			else return null;
		}
		
		private void clear ()
		{
			task_queue1.clear(); 
			task_queue2.clear();
			listener = null;
			if (runningTask == this)
				runningTask = null;
		}
		
		public void setListener (IBackgroundTaskListener listener)
		{
			this.listener = new WeakReference<IBackgroundTaskListener>(listener);
		}

		public void addTask (IBackgroundTask task, int queueNr)
		{
			try
			{
				if (queueNr==1) task_queue1.put(task);
				else task_queue2.put(task);
			} catch (InterruptedException e) { }
		}

		public void addTasks (Collection<? extends IBackgroundTask> tasks, int queueNr)
		{
			if (queueNr==1) task_queue1.addAll(tasks);
			else task_queue2.addAll(tasks);
		}

		@Override
		protected Long doInBackground(IBackgroundTask... initialTasks) {
			
			if (initialTasks!=null)
			{
				for (int i=0;i<initialTasks.length;i++)
				{
					task_queue2.add(initialTasks[i]);
					initialTasks[i] = null;
				}
			}

			long countTasks = 0;
			// Queue 1 is drained fully before each single queue-2 task, then rechecked. Queue-1
			// tasks added meanwhile run before the next queue-2 task.
			while (!task_queue1.isEmpty() || !task_queue2.isEmpty())
			{
				while (!task_queue1.isEmpty() && !isCancelled())
				{
					IBackgroundTask task = task_queue1.poll();
					if (task!=null) {
						task.run();
						countTasks++;
						// run() executes on the worker thread, and finished() runs later on the UI
						// thread via onProgressUpdate.
						publishProgress(task);
					}
				}

				// Cancellation is checked only between tasks. A task that is running is not
				// interrupted.
				if (isCancelled()) break;
				
				IBackgroundTask task = task_queue2.poll();

				if (task!=null) {
					task.run();
					countTasks++;
					publishProgress(task);
				}
			}
			
			return countTasks;
		}

		@Override
		protected void onPreExecute() {
			if (listener!=null)
			{
				IBackgroundTaskListener l = listener.get();
				if (l!=null) l.onTasksStarted();
			}
		}

		@Override
		protected void onProgressUpdate(IBackgroundTask... values) {
			for (int i=0;i<values.length;i++)
			{
				IBackgroundTask task = values[i];
				task.finished();
				if (listener!=null)
				{
					IBackgroundTaskListener l = listener.get();
					if (l!=null) l.onTaskFinished();
				}
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			if (listener!=null)
			{
				IBackgroundTaskListener l = listener.get();
				if (l!=null) l.onTasksFinished();
			}
			clear();
		}

		@Override
		protected void onCancelled(Long result) {
			if (listener!=null)
			{
				IBackgroundTaskListener l = listener.get();
				if (l!=null) l.onTasksCancelled();
			}
			clear();
		}
	}

	public static interface IBackgroundTaskListener
	{
		public void onTasksStarted();
		public void onTaskFinished();
		public void onTasksFinished();
		public void onTasksCancelled();
	}

	public static interface IBackgroundTask
	{
		public void run ();
		public void finished();
	}

	/**
	 * Executes the task in a separate thread and provides the result to be delivered to the UI thread.<br>
	 * This way the view can be updated from the thread that created the View (Main UI Thread) without the<br>
	 * risk to get blocked by extensive creation work.
	 * @param view The View the results are reported back to.
	 * @param task The task to execute that describes how the result is generated and how it is reported
	 */
	public static <T> void runTask (final View view, final CreationTask<T> task)
	{
		final WeakReference<View> viewRef = new WeakReference<View>(view);
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				final T out = task.create();
				
				// The thread keeps the view only weakly. If it has been collected, the result is
				// dropped and report() never runs.
				View view = viewRef.get();
				if (view != null) {
					// report() runs on the thread that owns the view.
					view.post(new Runnable() {
						@Override
						public void run() {
							task.report(out);
						}
					});
				}
			}
		});
		thread.start();
	}
	
	public static interface CreationTask <T>
	{
		public T create();
		
		public void report (T result);
	}
}
