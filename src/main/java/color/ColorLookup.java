/*
 * Maps a level from 1 to 7 to an Android color int through a static table filled once at class
 * load; lookups for any other level fall back to -1.
 */
package color;

import android.graphics.Color;
import android.util.SparseIntArray;

public abstract class ColorLookup {

    private static final SparseIntArray colorByLevel = new SparseIntArray(7);

    static {
        // Keys go in ascending order, which lets append add each entry at the end instead of
        // inserting into the sorted key array.
        colorByLevel.append(1, Color.GRAY);
        colorByLevel.append(2, Color.RED);
        colorByLevel.append(3, Color.YELLOW);
        colorByLevel.append(4, Color.YELLOW);
        colorByLevel.append(5, Color.GREEN);
        colorByLevel.append(6, Color.GREEN);
        colorByLevel.append(7, Color.GREEN);
    }

    // Returns -1 for levels without a color
    public static int colorForLevel(final int level) {
        return colorByLevel.get(level, -1);
    }
}
