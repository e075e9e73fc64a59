/*
 * Handler that shows string messages as long toasts at the top centre, using a context that may
 * already be gone when a message arrives.
 */
package com.siemens.semv.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class UIMessageHandler extends Handler {

	// messageID constants
	public final static int HANDLER_TOAST_TOPCENTER_MSG_STRING = 0;
	
	private final WeakReference<Context> contextRef;

	public UIMessageHandler(Context context) {
		// weak reference so the handler does not keep the context alive
		contextRef = new WeakReference<Context>(context);
	}
	
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case HANDLER_TOAST_TOPCENTER_MSG_STRING:
			Context context = contextRef.get();
			// If the context has been collected, the message is dropped silently.
			if (context!=null)
			{
				// For this code, obj must be a String, or the cast throws.
				Toast toast = Toast.makeText(context, (String) message.obj, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			break;
		// Any other message code is ignored.
		default:
			break;
		}
	}
}
