package com.iflytek.thridparty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierResult;

class ay extends Handler {

	final ax.a a_3;
	ay(ax.a listener, Looper looper) {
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
		case 1 : {
			a_3.b.onVolumeChanged(msg.arg1, (byte[])msg.obj);
		} break;
		case 2 : {
			a_3.b.onBeginOfSpeech();
		} break;
		case 3 : {
			a_3.b.onEndOfSpeech();
		} break;
		case 4 : {
			a_3.b.onResult((VerifierResult)msg.obj);
		} break;
		case 5 : {
			Message message = (Message) msg.obj;
			a_3.b.onEvent(message.what, message.arg1, message.arg2, (Bundle)message.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
