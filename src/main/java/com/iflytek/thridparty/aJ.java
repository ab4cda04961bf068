/*
 * Forwards messages on its Looper to holder.b when it is set. Code 0 goes to onStart, 1 to
 * onProgress with arg1, and 2 or 3 to onCompleted, carrying the String for 2 or the SpeechError
 * for 3 with null in the other slot.
 */
package com.iflytek.thridparty;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;

class aJ extends Handler {

	final aI.a holder;
	aJ(aI.a holder, Looper looper) {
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
			holder.b.onStart();
		} break;
		case 1 : {
			holder.b.onProgress(msg.arg1);
		} break;
		case 2 : {
			holder.b.onCompleted((String)msg.obj, null);
		} break;
		case 3 : {
			holder.b.onCompleted(null, (SpeechError)msg.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
