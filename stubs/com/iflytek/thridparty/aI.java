// Stand-in for the speech SDK's task with progress; only the listener holder the handler aJ reads.
package com.iflytek.thridparty;

import com.iflytek.cloud.ProgressListener;

class aI {
    static class a {
        ProgressListener b;
    }
}
