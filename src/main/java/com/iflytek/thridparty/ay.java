package com.iflytek.thridparty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierResult;

/**
 * Forwards messages carrying a SpeechError or VerifierResult to holder.b on its Looper, and does
 * nothing while holder.b is null. Codes 0 to 4 map to the error, volume, begin-of-speech,
 * end-of-speech and result callbacks.
 */
class ay extends Handler {

	final ax.a holder;
	ay(ax.a holder, Looper looper) {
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
		case 1 : {
			holder.b.onVolumeChanged(msg.arg1, (byte[])msg.obj);
		} break;
		case 2 : {
			holder.b.onBeginOfSpeech();
		} break;
		case 3 : {
			holder.b.onEndOfSpeech();
		} break;
		case 4 : {
			holder.b.onResult((VerifierResult)msg.obj);
		} break;
		case 5 : {
			// The payload is a nested Message whose what, arg1, arg2 and Bundle obj become the
			// onEvent arguments. Unlike aA, the event code here is 5 and onResult takes no flag.
			Message message = (Message) msg.obj;
			holder.b.onEvent(message.what, message.arg1, message.arg2, (Bundle)message.obj);
		} break;
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
}
