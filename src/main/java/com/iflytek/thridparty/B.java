package com.iflytek.thridparty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;

class B extends Handler {

	final A.a a_3;
	B(A.a listener, Looper looper) {
		super(looper);
		this.a_3 = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(null == a_3.b) {
			return;
		}
		
		ai.a("SpeechListener onMsg = " + msg.what);
		switch(msg.what) {
		case 0 : {
			a_3.b.onEvent(msg.arg1, (Bundle)msg.obj);
		} break;
		case 1 : {
			a_3.b.onBufferReceived(((byte[])msg.obj));
		} break;
		case 2 : {
			a_3.b.onCompleted((SpeechError)msg.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
