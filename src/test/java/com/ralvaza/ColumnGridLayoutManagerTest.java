/*
 * Checks through Robolectric that the grid layout manager keeps its span count of 2 in portrait
 * and gives 4 in landscape. Both tests build the same grid at twice the screen width and differ
 * only in their configuration qualifier.
 */
package com.ralvaza;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * @return the span count that a grid of 2 spans, twice as wide as the screen, takes once laid out
     */
    private static int spanCountOfAWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        // The grid is twice the screen width. So in landscape, 2 spans of half a screen each make
        // room for 4 columns across it.
        activity.setContentView(grid, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(activity),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper lets the pending layout pass run, so getSpanCount reads the count
        // after layout and not the one given to the constructor.
        Host.idle();
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitKeepsTheSpanCount() {
        assertEquals(2, spanCountOfAWideGrid());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeTakesTheColumnWidthNearestTheScreenWidthPerSpan() {
        // Screen width / 2 is nearest the grid's width / 4
        assertEquals(4, spanCountOfAWideGrid());
    }
}
