package com.iflytek.thridparty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.SpeechError;

class aw extends Handler {

	final av.a a_3;
	aw(av.a listener, Looper looper) {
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
			a_3.b.onError((SpeechError)msg.obj);
		} break;
		case 4 : {
			a_3.b.onResult( (IdentityResult)msg.obj, msg.arg1 == 1 ? true : false);
			
			// logged once for the first result, and again for the last one
			if(!a_3.c) {
				a_3.this$0.b("ui_frs");
				a_3.c = true;
			}
			if( 1 == msg.arg1 ) {
				a_3.this$0.b("ui_lrs");
			}
		} break;
		case 6 : {
			Message message = (Message) msg.obj;
			a_3.b.onEvent(message.what, message.arg1, message.arg2, (Bundle)message.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
