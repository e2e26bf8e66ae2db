// Stand-in for the app store's review info handle.
package com.google.android.play.core.review;

public class ReviewInfo {
}
