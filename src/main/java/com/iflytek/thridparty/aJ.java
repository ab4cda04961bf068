package com.iflytek.thridparty;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;

class aJ extends Handler {

	final aI.a a_3;
	aJ(aI.a listener, Looper looper) {
		super(looper);
		this.a_3 = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(null == a_3.b) {
			return;
		}
		
		switch(msg.what) {
		case 0 : {
			a_3.b.onStart();
		} break;
		case 1 : {
			a_3.b.onProgress(msg.arg1);
		} break;
		case 2 : {
			a_3.b.onCompleted((String)msg.obj, null);
		} break;
		case 3 : {
			a_3.b.onCompleted(null, (SpeechError)msg.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
