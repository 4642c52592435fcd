/*
 * Stand-in for the recharge library's bundled image loader: hands on to Universal Image Loader 1.9.5.
 */
package cn.m4399.recharge.thirdparty.imageloader.core.display;

public class RoundedBitmapDisplayer
        extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
