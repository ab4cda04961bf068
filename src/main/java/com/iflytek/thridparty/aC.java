/*
 * Turns two message codes into onBuildFinish calls on holder.b: code 1 passes the String payload
 * with a null error, and code 0 passes a null string with the SpeechError. Nothing happens while
 * holder.b is null.
 */
package com.iflytek.thridparty;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;

class aC extends Handler {

	final aB.a holder;
	aC(aB.a holder, Looper looper) {
		super(looper);
		this.holder = holder;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(null == holder.b)  {
			return;
		}
		switch(msg.what) {
		case 0 : {
			holder.b.onBuildFinish(null, (SpeechError)msg.obj);
		} break;
		case 1 : {
			holder.b.onBuildFinish((String)msg.obj, null);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
