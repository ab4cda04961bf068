// Stand-in for the speech SDK's internal logger, as the handler B calls it.
package com.iflytek.thridparty;

import android.util.Log;

class ai {
    static void a(String message) {
        Log.d("SpeechSDK", message);
    }
}
