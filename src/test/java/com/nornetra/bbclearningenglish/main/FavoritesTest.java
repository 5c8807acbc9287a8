/*
 * Checks that the favourite toggle on a home row and the toggle in the player both flip one stored
 * entry, and that the Favorites screen lists, opens and deletes that entry. assertFavorite checks
 * three things at once: the "f_favorites" preference, the icon drawable and its tint. The test
 * runs in order: the star on the home row, then the player's button, then the Favorites screen.
 * Each step starts from the state the one before it left behind.
 */
package com.nornetra.bbclearningenglish.main;

import static com.nornetra.bbclearningenglish.main.DetailActivityTest.*;
import static com.nornetra.bbclearningenglish.main.DownloadTest.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestSupport {

    /** The stored state, the icon and its colour agree. */
    private static void assertFavorite(boolean on, View button) {
        // The entry is keyed by the COFFEE value inside the "f_favorites" preference set, so the
        // home star and the player button are read through the same key.
        assertEquals(on, AppUtils.hasPreference(button.getContext(), "f_favorites", COFFEE));
        assertEquals(on ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp, icon(button));
        // This comparison relies on PorterDuffColorFilter equality, which covers both colour and
        // mode. The tint must therefore be exactly red with SRC_ATOP when on, and exactly the
        // other colour when off.
        assertEquals(new PorterDuffColorFilter(Color.parseColor(on ? "#ff0000" : "#827f93"), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) button).getColorFilter());
    }

    @Test
    public void starsToggleTheFavoriteAndTheFavoritesScreenListsOpensAndRemoves() {
        MainActivity main = startHome();
        View star = row(main.homeFragment, COFFEE).findViewById(R.id.btnStar);
        // The entry starts absent, so the single click below must be what turns it on.
        assertFavorite(false, star);
        star.performClick();
        assertFavorite(true, star);

        open(main, row(main.homeFragment, COFFEE));
        // The player's favourite button is reached through the application's audioPlayerView
        // rather than through the activity. Clicking it twice shows it can both remove and restore
        // the entry, and leaves it on for the Favorites screen.
        View button = ((ParseApplication) main.getApplication()).audioPlayerView.favoriteButton;
        assertFavorite(true, button);
        button.performClick();
        assertFavorite(false, button);
        button.performClick();
        assertFavorite(true, button);

        navigate(main, R.id.nav_favorites);
        assertEquals("Favorites", main.getSupportActionBar().getTitle().toString());
        // Row 0 of the Favorites list is the one entry saved above.
        View row = savedList(main, 1).getChildAt(0);
        assertEquals(COFFEE, open(main, row).getSupportActionBar().getSubtitle().toString());
        row.findViewById(R.id.imageButtonDetele).performClick();
        // Delete asks first. Only the positive button clears the preference and empties the list,
        // as the two checks below show.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, AppUtils.hasPreference(main, "f_favorites", COFFEE));
        assertEquals(0, savedList(main, 0).getAdapter().getCount());
    }
}
