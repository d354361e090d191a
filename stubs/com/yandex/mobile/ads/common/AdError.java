// Stand-in for the ad SDK, which is not served here and is not rebuilt.
package com.yandex.mobile.ads.common;

/** Why an ad could not be shown. The stand-in never fails, so none is made. */
public class AdError {
}
