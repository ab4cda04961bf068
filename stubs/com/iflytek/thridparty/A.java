// Stand-in for the speech SDK's raw request session; only the listener holder the handler B reads.
package com.iflytek.thridparty;

import com.iflytek.cloud.SpeechListener;

class A {
    static class a {
        SpeechListener b;
    }
}
