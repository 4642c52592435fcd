/*
 * Stand-in for the recharge library's bundled request parameters: hands on to loopj android-async-http 1.4.5.
 */
package cn.m4399.recharge.thirdparty.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
