/*
 * Drives a SignatureView laid out at 300 by 150 pixels with touch strokes and checks when it
 * counts as empty, the size and PNG encoding of the bitmap it gives, and the color of its pen. The
 * constructor runs once for each test, so every test starts on a new activity and view.
 */
package ibox.pro.sdk.external.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import info.ralteria.ibox_profsouz.Screen;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureViewTest {
    private final SignatureView view;

    public SignatureViewTest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SignatureView(activity);
        FrameLayout frame = new FrameLayout(activity);
        // Screen.until below runs the main looper until the layout pass has given the view this
        // width; the bitmap checks expect 300 by 150.
        frame.addView(view, new FrameLayout.LayoutParams(300, 150));
        activity.setContentView(frame);
        Screen.until(() -> view.getWidth() == 300);
    }

    /** A finger put down at the first point, moved through the others and lifted. */
    private void stroke(float... xy) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Only the first point is ACTION_DOWN; event times grow by 20 ms per point since i
            // steps by two, so five points move at 0, 20, 40, 60 and 80 ms and lift at 100 ms.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    @Test
    public void strokeDrawsASignatureThatErases() {
        stroke(20, 20, 80, 60, 140, 40, 200, 100, 260, 120);
        assertFalse(view.isEmpty());
        Bitmap bitmap = view.getBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        byte[] png = view.getBitmapByteArray();
        // The first four bytes of any PNG file: 0x89 followed by the letters P, N and G.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // Decoding the bytes back gives the view's full width, so the PNG holds the whole bitmap.
        assertEquals(300, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        view.erase();
        assertTrue(view.isEmpty());
    }

    @Test
    public void onlyAStrokeThroughFourPointsCountsAndEachStrokeStartsAfresh() {
        // A three-point stroke still leaves the view empty, a four-point one does not, and after
        // erase a new four-point stroke counts on its own.
        stroke(20, 20, 80, 60, 140, 40);
        assertTrue(view.isEmpty());
        stroke(20, 20, 80, 60, 140, 40, 200, 100);
        assertFalse(view.isEmpty());
        view.erase();
        stroke(30, 120, 90, 80, 150, 110, 210, 60);
        assertFalse(view.isEmpty());
    }

    @Test
    public void colorSetAfterConstructionColorsThePen() throws ReflectiveOperationException {
        view.setColor(Color.RED);
        // Robolectric's default graphics draw no pixels, so the pen that draws the strokes is read.
        Field pen = SignatureView.class.getDeclaredField("mPaintPen");
        pen.setAccessible(true);
        assertEquals(Color.RED, ((Paint) pen.get(view)).getColor());
    }
}
