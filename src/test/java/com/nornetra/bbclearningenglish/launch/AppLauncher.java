package com.nornetra.bbclearningenglish.launch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start command's launcher: does the host's part under Robolectric (the application is built
 * from the manifest, with TestParseApplication's native-library set-up), launches MainActivity as
 * the phone's launcher would, runs its looper for a while and prints what the screen shows.
 * Not a test (its name keeps it out of the test run); run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end
                && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("=== " + toolbar.getTitle() + " | " + toolbar.getSubtitle() + " ===");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            TextView section = row.findViewById(R.id.section);
            TextView date = row.findViewById(R.id.date);
            if (title != null) {
                System.out.println(String.format("%2d. %-45s %-24s %s", i + 1, title.getText(),
                        section.getText(), date.getText()));
            }
        }
        System.out.println("(" + list.getAdapter().getItemCount() + " rows loaded)");
    }
}
