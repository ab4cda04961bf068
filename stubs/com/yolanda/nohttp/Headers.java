// Stand-in for the NoHttp library's interface: the response headers handed to DownloadListener.onStart.
package com.yolanda.nohttp;

public interface Headers {
}
