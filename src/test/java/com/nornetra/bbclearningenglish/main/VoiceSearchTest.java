/*
 * Checks voice search when the package manager reports an activity for
 * RecognizerIntent.ACTION_RECOGNIZE_SPEECH. In that case the search view's microphone is visible,
 * and tapping it starts that intent for a result with request code 1023. The returned result list
 * is then put into the search field and searched. The recogniser exists only as a ResolveInfo
 * registered with Robolectric's package manager shadow, and it is registered before the activity
 * is built.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest extends AppTestSupport {

    @Test
    public void spokenTermIsSearchedWhenARecogniserExists() {
        // The resolve entry needs both a package and a class name for the intent to resolve to it.
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "speech.recogniser";
        recogniser.activityInfo.name = "speech.recogniser.Listen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        // The activity is built after the registration so its search view can see that a
        // recogniser exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PersistentSearchView search = activity.findViewById(R.id.searchview);
        activity.openSearch();

        // The microphone is reached by its child index 2 inside the persistent search view.
        View mic = search.getChildAt(2);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult below replays the result against this request, so the activity handles the
        // result under code 1023.
        assertEquals(1023, request.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());

        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Travel")));
        // The first entry of EXTRA_RESULTS becomes the search text.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, spoken);
        assertEquals("Travel", search.getSearchText());
        RecyclerView results = activity.findViewById(R.id.recyclerview_search_result);
        // Two items, the same "Travel" matches that SearchTest expects.
        waitUntil(() -> results.getAdapter().getItemCount() == 2);
        assertTrue(results.getVisibility() == View.VISIBLE);
    }
}
