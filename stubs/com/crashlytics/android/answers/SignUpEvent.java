// Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers, not served): a sign-up.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent() {
        super("signUp");
    }

    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }

    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }
}
