// Stand-in for the speech SDK's voiceprint verifier; only the listener holder the handler ay reads.
package com.iflytek.thridparty;

import com.iflytek.cloud.VerifierListener;

class ax {
    static class a {
        VerifierListener b;
    }
}
