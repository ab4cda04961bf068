// Stand-in for the speech SDK's identity session; only what the handler aw reads: the listener holder
// (listener b, first-result flag c, its session) and the session's timing log b(String).
package com.iflytek.thridparty;

import com.iflytek.cloud.IdentityListener;

class av {
    static class a {
        IdentityListener b;
        boolean c;
        av session;
    }

    void b(String event) {
        ai.a("identity " + event + " at " + System.currentTimeMillis());
    }
}
