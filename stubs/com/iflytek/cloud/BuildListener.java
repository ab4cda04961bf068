// Stand-in for the speech SDK's grammar build listener, as the handler aC calls it.
package com.iflytek.cloud;

public interface BuildListener {
    void onBuildFinish(String grammarId, SpeechError error);
}
