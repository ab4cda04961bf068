package com.iflytek.thridparty;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;

class aC extends Handler {

	final aB.a a_3;
	aC(aB.a listener, Looper looper) {
		super(looper);
		this.a_3 = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(null == a_3.b)  {
			return;
		}
		switch(msg.what) {
		case 0 : {
			a_3.b.onBuildFinish(null, (SpeechError)msg.obj);
		} break;
		case 1 : {
			a_3.b.onBuildFinish((String)msg.obj, null);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
