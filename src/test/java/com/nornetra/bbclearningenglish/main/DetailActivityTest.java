/*
 * Opens episodes from Home and checks how DetailActivity lays out each section. It checks the
 * number of ViewPager pages, the dot indicator, the text of each page, which words are tappable
 * spans, and which controls are hidden. The helpers find a row by its title, tap it, and build the
 * started screen by hand from the recorded intent. A second test denies storage permission and
 * checks that a row tap requests the permission in place of opening the screen.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends AppTestSupport {

    /** Starts the app; waits for Home's list and the ads row (the episode screen may show an interstitial). */
    static MainActivity startHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The interstitial unit id is also awaited, because opening an episode may show an
        // interstitial that needs it.
        waitUntil(() -> main.homeFragment.items.size() >= 25 && ((ParseApplication) main.getApplication()).interstitialAdUnitId != null);
        return main;
    }

    /** The list's row with this title, scrolled into view. */
    static View row(TestListFragment list, String title) {
        // Null entries in items are skipped. A title that is not in the list runs past the end,
        // and get throws.
        int pos = 0;
        while (list.items.get(pos) == null || !title.equals(list.items.get(pos).getString("title"))) pos++;
        RecyclerView view = list.getView().findViewById(R.id.recyclerview);
        // Scrolling and a short idle let the RecyclerView bind the row. An unbound position has no
        // view holder, so the lookup would return null.
        view.scrollToPosition(pos);
        idle(100);
        return view.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps the row and builds the screen it starts. */
    static DetailActivity open(Activity from, View row) {
        row.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The tap must start DetailActivity and no other screen.
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idle(100);
        return detail;
    }

    /** Shows the page; checks the dots follow (one per page, the current one selected); returns its view. */
    private static View page(DetailActivity detail, int position, int pages) {
        ViewPager pager = detail.findViewById(R.id.container);
        assertEquals(pages, pager.getAdapter().getCount());
        // The page is set without smooth scrolling, so the page and dots settle after one short
        // idle.
        pager.setCurrentItem(position, false);
        idle(100);
        ViewGroup dots = detail.findViewById(R.id.flexibleIndicator);
        assertEquals(pages, dots.getChildCount());
        // The dot at the current position must be the only selected one.
        for (int i = 0; i < pages; i++) assertEquals(i == position, dots.getChildAt(i).isSelected());
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by their section_number argument and not by list order,
            // because the fragment manager can hold neighbouring pages as well.
            if (f.getArguments().getInt("section_number") == position) return f.getView();
        }
        throw new AssertionError("no page " + position);
    }

    /** The view's text, after checking that the word in it is a tap target of its own. */
    private static String text(View page, int id, String word) {
        Spanned s = (Spanned) ((TextView) page.findViewById(id)).getText();
        // indexOf finds the first occurrence only. There must be exactly one clickable span over
        // the word, and it must start there, so the word is tappable as a whole.
        int at = s.toString().indexOf(word);
        ClickableSpan[] spans = s.getSpans(at, at + word.length(), ClickableSpan.class);
        assertEquals(word, 1, spans.length);
        assertEquals(word, at, s.getSpanStart(spans[0]));
        return s.toString();
    }

    @Test
    public void homeRowOpensTheEpisodeWithThePagesOfItsSection() {
        MainActivity main = startHome();
        String[] series = main.getResources().getStringArray(R.array.features);

        // Section 2: summary, highlighted transcript, word list, exercise, examples.
        DetailActivity detail = open(main, row(main.homeFragment, "Feeling happy at work"));
        // The title is the series name from the features array: index 1 for section 2 and index 3
        // for section 4, so sections count from 1.
        assertEquals(series[1], detail.getSupportActionBar().getTitle().toString());
        assertEquals("Feeling happy at work", detail.getSupportActionBar().getSubtitle().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fab).getVisibility());
        View p = page(detail, 0, 5);
        assertEquals("What makes people enjoy their jobs?", text(p, R.id.contentTextView, "enjoy").trim());
        assertNotNull(((SimpleDraweeView) p.findViewById(R.id.imageView)).getController());
        String transcript = text(p = page(detail, 1, 5), R.id.section_label, "people");
        int happy = transcript.indexOf("happy at work");
        // Exactly one StyleSpan covers the first five characters of "happy at work", which marks
        // the phrase as highlighted.
        assertEquals(1, ((Spanned) ((TextView) p.findViewById(R.id.section_label)).getText()).getSpans(happy, happy + 5, StyleSpan.class).length);
        RecyclerView words = page(detail, 2, 5).findViewById(R.id.recyclerView);
        assertEquals(5, words.getAdapter().getItemCount());
        View word = words.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("happy", text(word, R.id.title, "happy"));
        assertEquals("feeling pleased", text(word, R.id.detail, "pleased"));
        String exercise = text(page(detail, 3, 5), R.id.section_label, "Choose");
        // The exercise text has three blank lines between the introduction and the first numbered
        // gap, and two blank lines between items.
        assertTrue(exercise, exercise.contains("gap.\n\n\n\n1. She looks very ___ today.\n\n\n2. I start"));
        assertTrue(exercise, exercise.contains("\n\n\n5. I don't have much ___ today."));
        String examples = text(page(detail, 4, 5), R.id.section_label, "looks");
        // Each example is a number and word on one line, then its sentence, with one blank line
        // between examples.
        assertTrue(examples, examples.startsWith("1. happy\nShe looks very happy today.\n\n2. work\n"));
        assertTrue(examples, examples.contains("5. time\nI don't have much time today."));

        // Section 4: one video page, no player and no transcript button.
        detail = open(main, row(main.homeFragment, "Weather words for every season"));
        assertEquals(series[3], detail.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayout_player_detail).getVisibility());
        p = page(detail, 0, 1);
        assertTrue(text(p, R.id.contentTextView, "lovely").startsWith("It's a lovely sunny day."));
        // The video page loads HTML data into its WebView. The embed URL must carry the clip id
        // followed by query parameters.
        String html = shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadData().data;
        assertTrue(html, html.contains("youtube.com/embed/ABCDEFGHIJK?"));
        // Leaving pauses the shown video; closing releases it.
        ActivityController<DetailActivity> video = Robolectric.buildActivity(DetailActivity.class, detail.getIntent()).setup();
        ShadowWebView web = shadowOf((WebView) page(video.get(), 0, 1).findViewById(R.id.webView));
        video.pause();
        // Pausing the screen must pause the WebView without destroying it. Only destroying the
        // activity destroys the WebView.
        assertTrue(web.wasOnPauseCalled() && !web.wasDestroyCalled());
        video.resume().pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());

        // Section 6 without "vocabulary": two pages. Section 8 with "listWords": a word list third.
        page(open(main, row(main.homeFragment, "Reading books on holiday")), 1, 2);
        // The page call above fails unless the section 6 episode has exactly two pages. The
        // section 8 episode must have three pages.
        detail = open(main, row(main.homeFragment, "Friends for life"));
        p = page(detail, 1, 3);
        assertTrue(text(p, R.id.section_label, "friends").startsWith("Some friends stay with us all our lives."));
        // The page's content must be laid out with a height above zero.
        assertTrue(p.findViewById(R.id.content).getHeight() > 0);
        words = page(detail, 2, 3).findViewById(R.id.recyclerView);
        assertEquals(3, words.getAdapter().getItemCount());
        assertEquals("friend", text(words.findViewHolderForAdapterPosition(0).itemView, R.id.title, "friend"));
    }

    @Test
    public void withoutStoragePermissionATapAsksForItInstead() {
        MainActivity main = startHome();
        // denyPermissions overrides the grant that AppTestSupport makes before each test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(main.homeFragment, "Coffee culture around the world").performClick();
        // Drains every recorded start. Each intent must have no explicit component, so none of the
        // app's screens was started.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) assertNull(i.getComponent());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
