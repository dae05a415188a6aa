// Stand-in for the Umeng feedback SDK (outside library): the listener UMFeedbackService.setFeedBackListener takes.
// The app's code overrides none of its members, so it declares none.
package com.umeng.fb;

public interface FeedBackListener {
}
