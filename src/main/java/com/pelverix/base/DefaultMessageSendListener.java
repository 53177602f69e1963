/*
 * Forwards events and messages to the application, stamping or wrapping each with the Location
 * given at construction so receivers know the sender.
 */
package com.pelverix.base;

import android.os.Message;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseException;
import com.core.sdk.core.BaseMessage;
import com.core.sdk.core.Location;
import com.core.sdk.core.MessageSendListener;

public class DefaultMessageSendListener implements MessageSendListener {

	BaseApplication app = null;
	private Location location=null;
	public DefaultMessageSendListener(BaseApplication app,Location location)
	{
		this.app = app;
		this.location=location;
	}
	
	@Override
	public final void sendEvent(BaseEvent event)
	{
		try
		{
			// Only an event with no sender gets this location; an existing one is kept. A
			// BaseException from the application is printed, not rethrown.
			if (event.getFrom() == null)
				event.setFrom(location);
			app.sendEvent(event);
		}
		catch (BaseException e)
		{
			e.printStackTrace();
		}
	}
	
	
	@Override
	public final void sendMessage(Message message) {
		app.sendMessage(new BaseMessage(location, message));
	}
	
	@Override
	public final void sendEmptyMessage(int id) {
		// Message.obtain takes a pooled Message; only what is set, so the receiver gets the given
		// id with an empty payload.
		Message msg=Message.obtain();
		msg.what=id;
		app.sendMessage(new BaseMessage(location, msg));
	}


	@Override
	public final void sendMessageDelayed(Message message,
			long delayMillis) {
		app.sendMessageDelayed(new BaseMessage(location, message), delayMillis);
	}


	@Override
	public final void sendEmptyMessageDelayed(int id,
			long delayMillis) {
		Message msg=Message.obtain();
		msg.what=id;
		app.sendMessageDelayed(new BaseMessage(location, msg), delayMillis);
	}


}
