// Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers, not served): a share.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {

    public ShareEvent() {
        super("share");
    }

    public ShareEvent putMethod(String method) {
        return put("method", method);
    }

    public ShareEvent putContentType(String contentType) {
        return put("contentType", contentType);
    }

    public ShareEvent putContentId(String contentId) {
        return put("contentId", contentId);
    }

    public ShareEvent putContentName(String contentName) {
        return put("contentName", contentName);
    }
}
