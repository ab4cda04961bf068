// Stand-in for the NoHttp library's interface: a request's result.
package com.yolanda.nohttp.rest;

public interface Response<T> {
    T get();
}
