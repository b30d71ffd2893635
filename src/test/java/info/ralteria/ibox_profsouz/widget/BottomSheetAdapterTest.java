/*
 * Checks that BottomSheetAdapter renders each BottomSheet as one TextView row. The row's text is
 * the item's title and its left compound drawable is the very Drawable the item holds. One test
 * lets a ListView lay the rows out. The other calls getView directly to check that a recycled row
 * is reused and only its text and left drawable change.
 */
package info.ralteria.ibox_profsouz.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;
import android.widget.TextView;

import info.ralteria.ibox_profsouz.R;
import info.ralteria.ibox_profsouz.Screen;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetAdapterTest {
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own activity, drawables
     * and adapter.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Drawable card = ContextCompat.getDrawable(activity, R.drawable.img_card_inserting);
    private final Drawable sad = ContextCompat.getDrawable(activity, R.drawable.img_sad);
    private final BottomSheetAdapter adapter = new BottomSheetAdapter(activity, Arrays.asList(
        new BottomSheetAdapter.BottomSheet(card, "Card"), new BottomSheetAdapter.BottomSheet(sad, "Cancel")));

    @Test
    public void listShowsOneRowPerItemWithItsIconAtTheLeft() {
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // The ListView creates its rows during layout, so the test waits until both exist.
        Screen.until(() -> list.getChildCount() == 2);
        TextView first = (TextView) list.getChildAt(0), second = (TextView) list.getChildAt(1);
        assertEquals("Card", first.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, and assertSame requires the item's
        // own Drawable object rather than an equal one.
        assertSame(card, first.getCompoundDrawables()[0]);
        assertEquals("Cancel", second.getText().toString());
        assertSame(sad, second.getCompoundDrawables()[0]);
    }

    @Test
    public void recycledRowTakesTheNewItemAndKeepsItsOtherDrawables() {
        ListView parent = new ListView(activity);
        // A null convertView makes the adapter create a new row.
        TextView row = (TextView) adapter.getView(0, null, parent);
        Drawable top = ContextCompat.getDrawable(activity, R.drawable.img_thumbs_up);
        // Adds a top drawable the adapter never sets, to see whether recycling keeps it.
        row.setCompoundDrawablesWithIntrinsicBounds(row.getCompoundDrawables()[0], top, null, null);

        // Passing the row back as convertView must return that same view, now filled with item 1.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("Cancel", row.getText().toString());
        assertSame(sad, row.getCompoundDrawables()[0]);
        assertSame(top, row.getCompoundDrawables()[1]);
    }
}
