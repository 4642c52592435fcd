/*
 * Stand-in for the recharge library's bundled HTTP client: hands on to loopj android-async-http 1.4.5.
 */
package cn.m4399.recharge.thirdparty.http;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
