// Stand-in for the speech SDK's listener of a task with progress, as the handler aJ calls it.
package com.iflytek.cloud;

public interface ProgressListener {
    void onStart();

    void onProgress(int percent);

    void onCompleted(String result, SpeechError error);
}
