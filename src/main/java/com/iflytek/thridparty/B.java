/*
 * Forwards messages on the given Looper to holder.b: code 0 goes to onEvent with arg1 and a
 * Bundle, 1 to onBufferReceived with bytes, and 2 to onCompleted with a SpeechError. Every message
 * is dropped while holder.b is null, and other codes are ignored.
 */
package com.iflytek.thridparty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;

class B extends Handler {

	final A.a holder;
	B(A.a holder, Looper looper) {
		super(looper);
		this.holder = holder;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(null == holder.b) {
			return;
		}
		
		ai.a("SpeechListener onMsg = " + msg.what);
		switch(msg.what) {
		case 0 : {
			holder.b.onEvent(msg.arg1, (Bundle)msg.obj);
		} break;
		case 1 : {
			holder.b.onBufferReceived((byte[])msg.obj);
		} break;
		case 2 : {
			holder.b.onCompleted((SpeechError)msg.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
