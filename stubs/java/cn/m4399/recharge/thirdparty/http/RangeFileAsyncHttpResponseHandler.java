/*
 * Stand-in for the recharge library's bundled resumable download handler: hands on to loopj android-async-http 1.4.5.
 */
package cn.m4399.recharge.thirdparty.http;

import java.io.File;

public abstract class RangeFileAsyncHttpResponseHandler
        extends com.loopj.android.http.RangeFileAsyncHttpResponseHandler {

    public RangeFileAsyncHttpResponseHandler(File file) {
        super(file);
    }
}
