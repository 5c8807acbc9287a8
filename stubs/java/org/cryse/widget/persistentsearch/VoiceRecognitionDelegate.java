// Stand-in for the PersistentSearchView library (not served by Maven Central): the voice input hook.
package org.cryse.widget.persistentsearch;

import android.app.Activity;

public abstract class VoiceRecognitionDelegate {
    private final Activity activity;
    private final int requestCode;

    public VoiceRecognitionDelegate(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected int getRequestCode() {
        return requestCode;
    }

    /** Starts speech input; results come back to the activity's onActivityResult. */
    public abstract void openSpeechRecognition();

    public abstract boolean isVoiceRecognitionAvailable();
}
