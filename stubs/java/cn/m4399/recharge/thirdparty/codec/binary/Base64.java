/*
 * Stand-in for the recharge library's bundled Base64 codec: hands on to Apache commons-codec.
 */
package cn.m4399.recharge.thirdparty.codec.binary;

public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
