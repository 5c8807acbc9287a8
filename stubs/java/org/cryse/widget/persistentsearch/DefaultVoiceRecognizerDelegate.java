// Stand-in for the PersistentSearchView library (not served by Maven Central): speech input
// through the platform's RecognizerIntent.
package org.cryse.widget.persistentsearch;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Starts free-form speech input through RecognizerIntent; available only when some activity
 * resolves that intent.
 */
public class DefaultVoiceRecognizerDelegate extends VoiceRecognitionDelegate {
    public DefaultVoiceRecognizerDelegate(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    private static Intent buildIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
        return intent;
    }

    @Override
    public void openSpeechRecognition() {
        getActivity().startActivityForResult(buildIntent(), getRequestCode());
    }

    @Override
    public boolean isVoiceRecognitionAvailable() {
        return getActivity().getPackageManager().queryIntentActivities(buildIntent(), 0).size() > 0;
    }
}
