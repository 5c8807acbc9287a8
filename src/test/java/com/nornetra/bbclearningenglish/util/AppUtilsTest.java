/*
 * Pins down AppUtils' text builders, its file-name and video-id extraction and its preference
 * storage, plus the types ParseRecord keeps when copying a ParseObject, all through fixed inputs
 * and expected strings. The preference checks use the Robolectric application's own stores, so
 * saving, checking and removing must run in that order.
 */
package com.nornetra.bbclearningenglish.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest extends AppTestSupport {

    @Test
    public void lessonTextRules() {
        // Five "word - EX: example" entries, numbered; the word is bolded wherever it occurs.
        assertEquals("1. <b>run</b><br/>I <b>run</b> and re<b>run</b>."
                        + "<br/><br/>2. <b>sun</b><br/>The <b>sun</b>.<br/><br/>3. <b>b</b><br/><b>b</b>"
                        + "<br/><br/>4. <b>c</b><br/><b>c</b><br/><br/>5. <b>d</b><br/><b>d</b><br/><br/>",
                AppUtils.buildHtmlExamples(" run - EX: I run and rerun.|sun - EX: The sun.|b - EX: b|c - EX: c|d - EX: d ", "u1|u2"));
        // Matched trimmed, wrapped untrimmed.
        assertEquals("a <b> cat </b> <b>sat</b>", AppUtils.highlightWords("a cat sat", " cat ~feline|sat~x"));
        // Markers 1. to 5. and the words bolded; only the first word gets breaks before it.
        assertEquals("<br/><br/><b>1.</b> a <br/><br/><b>cat</b> <br/><br/><b>2.</b> a <b>dog</b> 6.<br/><br/>",
                AppUtils.formatNumberedHtml("1. a cat 2. a dog 6.", "cat~x|dog~y"));
        // A part with no "~" still yields its first word.
        assertArrayEquals(new String[]{"apple", "dog", "plain"}, AppUtils.getFirstWords("apple~fruit|dog~animal|plain"));
        assertArrayEquals(new String[]{"fruit", "animal"}, AppUtils.getSecondWords("apple~fruit|dog~animal"));
        // "a~".split("~") drops the trailing empty part and leaves one element, so reading index 1
        // throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> AppUtils.getSecondWords("a~"));
        // Only an 11-character id from an http(s) address.
        for (String url : new String[]{"https://www.youtube.com/watch?v=ABCDEFGHIJK&t=1", "http://youtu.be/ABCDEFGHIJK",
                "https://www.youtube.com/embed/ABCDEFGHIJK?rel=0", "https://www.youtube.com/v/ABCDEFGHIJK"}) {
            // The address is the assertion message, so a failure names the address that broke.
            assertEquals(url, "ABCDEFGHIJK", AppUtils.extractYoutubeId(url));
        }
        // A null, a blank, an address with no scheme, a 5-character id and another host all give
        // an empty string.
        for (String url : new String[]{null, " ", "www.youtube.com/watch?v=ABCDEFGHIJK", "https://youtu.be/short", "https://example.com/x"}) {
            assertEquals(url, "", AppUtils.extractYoutubeId(url));
        }
    }

    @Test
    public void fileNamesAndStoredEntries() {
        // Only the extension changes: ep01.m4a becomes ep01.mp3.
        assertEquals("ep01.mp3", AppUtils.toMp3FileName("http://h.example/a/ep01.m4a"));
        // A dot only in a folder name, with none in the last segment, gives null.
        assertNull(AppUtils.toMp3FileName("http://h.example/a.b/ep01"));
        assertNull(AppUtils.toMp3FileName(null));

        Context context = RuntimeEnvironment.getApplication();
        // Each store name is a separate preference file, so the entry saved in f_favorites is not
        // seen in f_playlist.
        assertFalse(AppUtils.hasPreference(context, "f_favorites", "Money talks"));
        AppUtils.saveString(context, "f_favorites", "Money talks");
        assertTrue(AppUtils.hasPreference(context, "f_favorites", "Money talks"));
        assertFalse(AppUtils.hasPreference(context, "f_playlist", "Money talks"));
        assertEquals(Arrays.asList("Money talks"), AppUtils.getPreferenceKeys(context, "f_favorites"));
        AppUtils.removePreference(context, "f_favorites", "Money talks");
        assertFalse(AppUtils.hasPreference(context, "f_favorites", "Money talks"));
    }

    @Test
    public void parseRecordKeepsOnlyTheListedValueTypes() {
        ParseObject o = new ParseObject("Test");
        o.put("title", "Money talks");
        o.put("count", 3);
        o.put("flag", true);
        o.put("when", new Date(0));
        o.put("stamp", new Timestamp(0));
        o.put("list", Arrays.asList("a"));
        o.put("geo", new ParseGeoPoint(1, 2));
        // ParseRecord copies only some value types out of the ParseObject when it is built.
        ParseRecord record = new ParseRecord(o);

        assertEquals("Money talks", record.getString("title"));
        // Kept values that are not strings can't be read as one; dropped ones read as absent.
        for (String key : new String[]{"count", "flag", "when"}) {
            // count, flag and when are kept with their own types, so getString's cast fails on
            // them.
            assertThrows(key, ClassCastException.class, () -> record.getString(key));
        }
        for (String key : new String[]{"stamp", "list", "geo", "missing"}) {
            // stamp, list and geo are dropped, so they read as null, exactly like a key that was
            // never set.
            assertNull(key, record.getString(key));
        }
    }
}
