/*
 * Drives the ratings screen end to end. A stored rating from another user shows on the rated
 * user's profile, and a tap on its star bar opens the FeedbackFragment list. There the signed-in
 * user's own rating is added, changed and deleted. Each step checks the header's average and
 * count, the list's row count and the store's record together.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.settings.feedback.FeedbackFragment;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileFragment;

import org.junit.Test;

import server.Store;

/** Another user's ratings, opened from their profile, and giving, changing and deleting one's own. */
public class FeedbackTest extends AppTestBase {

    @Test
    public void ownRatingIsGivenChangedAndDeletedWithTheTotalFollowing() throws Exception {
        Store.User me = signIn("Rater");
        Store.User rated = store.addUser("Rated");
        Store.Rating early = new Store.Rating();
        early.id = store.nextId("rating");
        early.userId = rated.id;
        early.feedbackUser = store.addUser("Early").id;
        early.feedback = 4;
        early.note = "Great help";
        // One seeded rating of 4 gives the profile a star total of 4 and the list one rating to
        // start with.
        store.ratings.add(early);
        MainActivity main = openMain();
        // A message with what 2 and the rated user's id as arg1, sent to the activity's handler,
        // brings up the ProfileFragment read on the next line.
        main.handler.obtainMessage(2, rated.id, 0).sendToTarget();
        ProfileFragment profile = shown(main, ProfileFragment.class);
        RatingBar stars = profile.getView().findViewById(R.id.rating_total);
        waitFor("the profile's rating", () -> stars.getRating() == 4f);
        waitForReplies();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, two pixels in, make a tap on the total star bar,
        // which opens the ratings page.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 2, 0));

        FeedbackFragment page = shown(main, FeedbackFragment.class);
        RecyclerView rows = page.getView().findViewById(R.id.recycler_view);
        // The adapter holds one row more than there are ratings: with one rating it counts 2, and
        // that rating sits at position 1.
        waitFor("the ratings", () -> rows.getAdapter().getItemCount() == 2);
        total(page, "4.0", "1");
        // Idling the main looper lets the list lay out, so a view holder exists for position 1
        // before its note is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView note = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_note);
        assertEquals("Great help", note.getText().toString());

        RatingBar mine = page.getView().findViewById(R.id.rating_personal);
        mine.setRating(2);
        ((EditText) page.getView().findViewById(R.id.edit_note)).setText("Late");
        page.getView().findViewById(R.id.btn_update).performClick();
        // Adding a 2 next to the seeded 4 gives (4 + 2) / 2 = 3.0 over 2 ratings, and a third row.
        total(page, "3.0", "2");
        assertEquals(3, rows.getAdapter().getItemCount());

        mine.setRating(5);
        page.getView().findViewById(R.id.btn_update).performClick();
        // Rating again replaces the own entry: (4 + 5) / 2 = 4.5, still 2 ratings and 3 rows, and
        // the note field still holding Late is saved again.
        total(page, "4.5", "2");
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Late", mine(me, rated).note);

        page.getView().findViewById(R.id.img_delete).performClick();
        // Deleting leaves only the seeded 4, so the header returns to 4.0 over 1 and the store
        // keeps no rating from me to rated.
        total(page, "4.0", "1");
        assertEquals(2, rows.getAdapter().getItemCount());
        assertNull(mine(me, rated));
    }

    /** Waits for the header to show this average over this many ratings. */
    private static void total(FeedbackFragment page, String average, String count) {
        TextView rate = page.getView().findViewById(R.id.txt_total_rating);
        TextView users = page.getView().findViewById(R.id.txt_total_rating_user);
        // Both texts are checked in one condition, so the wait ends only when average and count
        // have both updated.
        waitFor("total " + average, () -> rate.getText().toString().equals(average)
                && users.getText().toString().equals(count));
    }

    private static Store.Rating mine(Store.User me, Store.User rated) {
        // Returns the first rating given by me to rated, or null when none exists.
        return store.ratings.stream().filter(r -> r.userId == rated.id && r.feedbackUser == me.id).findFirst().orElse(null);
    }
}
