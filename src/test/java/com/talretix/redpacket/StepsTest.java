/*
 * Checks the pictures of OrderStepFragment's step rows by pixel. It lays the fragment's root out
 * at 720 by 3000 px and draws each row to a bitmap. It then compares the pixel at the centre of
 * each step's icon with the centre pixel of the done, current and coming icons drawn alone.
 * GraphicsMode NATIVE is needed for the canvas to produce real pixels.
 */
package com.talretix.redpacket;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.talretix.redpacket.fragment.OrderStepFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The order steps fragment, hosted by an activity, draws its seven step rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepsTest {

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Draws the icon alone at 16 by 16 px and takes its centre pixel as a fingerprint. The row
     * assertions compare against this pixel.
     */
    private static int centre(Activity activity, int icon) {
        Drawable drawable = ContextCompat.getDrawable(activity, icon);
        drawable.setBounds(0, 0, 16, 16);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, 8);
    }

    /** The colour at the centre of step i's icon, of a row of n steps. */
    private static int icon(Bitmap row, int n, int i, float density) {
        // Splits the row into n equal cells and samples the middle of cell i, 16 dp from the top.
        // For example, a 720 px row of 6 steps gives 120 px cells. Step 2 is sampled at x = 300,
        // and at y = 16 when the density is 1.
        float cell = row.getWidth() / (float) n;
        return row.getPixel((int) (cell * i + cell / 2), (int) (16 * density));
    }

    @Test
    public void sevenStepRowsShowDoneCurrentAndComingSteps() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new OrderStepFragment()).commitNow();
        View first = host.findViewById(R.id.step_view0);
        // Measures and lays out the root by hand at 720 by 3000, so each row has a real size
        // before it is drawn to a bitmap.
        first.getRootView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        first.getRootView().layout(0, 0, 720, 3000);
        float density = host.getResources().getDisplayMetrics().density;
        int done = centre(host, R.mipmap.complted);
        int current = centre(host, R.mipmap.attention);
        int coming = centre(host, R.mipmap.default_icon);

        Bitmap row0 = draw(first);
        // In row 0 of six steps, step 1 is done, step 2 is current and step 5 is still to come.
        assertEquals(done, icon(row0, 6, 1, density));
        assertEquals(current, icon(row0, 6, 2, density));
        assertEquals(coming, icon(row0, 6, 5, density));
        Bitmap row1 = draw(host.findViewById(R.id.step_view1));
        // Row 1 holds a single step, and it is the current one.
        assertEquals(current, icon(row1, 1, 0, density));
        Bitmap row6 = draw(host.findViewById(R.id.step_view6));
        // Row 6 of six steps: done up to step 3, current at step 4, coming at step 5.
        assertEquals(done, icon(row6, 6, 3, density));
        assertEquals(current, icon(row6, 6, 4, density));
        assertEquals(coming, icon(row6, 6, 5, density));
    }
}
