// Stand-in for the speech SDK's grammar builder; only the listener holder the handler aC reads.
package com.iflytek.thridparty;

import com.iflytek.cloud.BuildListener;

class aB {
    static class a {
        BuildListener b;
    }
}
