/*
 * Checks the review history screen against the test server. Reached from the main screen's reviews
 * button after a valid sign-in, it must list the user's reviews with the expected name, rate,
 * stars and hidden empty fields, and a tapped row must open its product. With a token the server
 * rejects, it must show the server's message and no rows.
 */
package com.torbevio.freerate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends AppHarness {

    /**
     * idle() after each build lets queued results run: the first for whatever the main screen
     * posted at startup, the second for the reviews request.
     */
    private static historyActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.main_button_reviews).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(historyActivity.class.getName(), intent.getComponent().getClassName());
        historyActivity history = Robolectric.buildActivity(historyActivity.class, intent).setup().get();
        idle();
        return history;
    }

    @Test
    public void listsTheUsersReviewsAndOpensTheProductOfATappedRow() throws Exception {
        signIn("boris@example.org", "boris-secret");
        historyActivity history = openFromMainScreen();

        ViewGroup rows = history.findViewById(R.id.history_rewiews);
        assertEquals(2, rows.getChildCount());
        View milk = rows.getChildAt(0);
        assertEquals("Молоко пастеризованное 3,2%", text(milk, R.id.product_name));
        assertEquals("(4/5)", text(milk, R.id.review_rate_text));
        // A rate of 4 lights stars 1 to 4 and leaves star 5 on star_default.
        assertEquals(R.drawable.star_active, shadowOf(((ImageView) milk.findViewById(R.id.review_star4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_default, shadowOf(((ImageView) milk.findViewById(R.id.review_star5)).getDrawable()).getCreatedFromResId());
        assertEquals("Быстро скисает", text(milk, R.id.review_minuses));
        assertEquals(View.GONE, milk.findViewById(R.id.review_pluses).getVisibility());
        assertEquals(View.GONE, milk.findViewById(R.id.review_review).getVisibility());
        assertEquals("Шоколад горький 70%", text(rows.getChildAt(1), R.id.product_name));

        rows.getChildAt(1).performClick();
        Intent product = shadowOf(history).getNextStartedActivity();
        assertEquals(ProductPage.class.getName(), product.getComponent().getClassName());
        assertEquals("4006381333931", product.getStringExtra("barcode"));
    }

    @Test
    public void tokenTheServerDoesNotKnowShowsTheError() {
        // Built without an intent and without signing in, so only the saved token decides the
        // reply.
        prefs().edit().putString("token", "expired").commit();
        historyActivity history = Robolectric.buildActivity(historyActivity.class).setup().get();
        idle();

        assertEquals("Сессия устарела, войдите заново", text(history, R.id.display_error));
        assertEquals(0, ((ViewGroup) history.findViewById(R.id.history_rewiews)).getChildCount());
    }
}
