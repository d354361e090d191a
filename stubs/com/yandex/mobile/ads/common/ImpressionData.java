// Stand-in for the ad SDK, which is not served here and is not rebuilt.
package com.yandex.mobile.ads.common;

/** Data of a counted impression; the stand-in counts none. */
public interface ImpressionData {
}
