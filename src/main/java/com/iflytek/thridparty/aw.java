/*
 * Forwards messages carrying a SpeechError or IdentityResult to holder.b, skipping all of them
 * while holder.b is null. Code 0 reports an error, 4 a result and 6 an event; codes 1, 2, 3 and 5
 * fall to default and do nothing.
 */
package com.iflytek.thridparty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.SpeechError;

class aw extends Handler {

	final av.a holder;
	aw(av.a holder, Looper looper) {
		super(looper);
		this.holder = holder;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(null == holder.b) {
			return;
		}
		switch(msg.what) {
		case 0 : {
			holder.b.onError((SpeechError)msg.obj);
		} break;
		case 4 : {
			holder.b.onResult( (IdentityResult)msg.obj, msg.arg1 == 1);
			
			// logged once for the first result, and again for the last one
			if(!holder.c) {
				// holder.c persists across messages, so this runs on the first code-4 message
				// only, after onResult has already been called.
				holder.session.b("ui_frs");
				holder.c = true;
			}
			// An arg1 of 1 is both the flag passed to onResult and the trigger for this second
			// call.
			if( 1 == msg.arg1 ) {
				holder.session.b("ui_lrs");
			}
		} break;
		case 6 : {
			Message message = (Message) msg.obj;
			holder.b.onEvent(message.what, message.arg1, message.arg2, (Bundle)message.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
