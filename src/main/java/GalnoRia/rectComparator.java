/*
 * Casts both arguments to Rectangle and returns 0 for every pair. A non-Rectangle argument throws
 * ClassCastException.
 */
package GalnoRia;

import java.awt.Rectangle;
import java.util.Comparator;

class rectComparator implements Comparator {

    @Override
    public int compare(Object O1, Object O2) {
        Rectangle rect1 = (Rectangle) O1;
        Rectangle rect2 = (Rectangle) O2;
        return 0;
    }
}
