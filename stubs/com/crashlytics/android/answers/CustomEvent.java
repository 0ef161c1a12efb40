// Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers, not served): an event of the
// app's own naming.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
        super(eventName);
    }
}
