/*
 * Stores a start and stop coordinate. width is stop minus start, so 100 and 250 give 150, and it
 * is negative if stop is below start. equal requires both bounds to match exactly.
 */
package GalnoRia;

public class locus_range {
    long x1;
    long x2;
    
    locus_range(long start, long stop) {
        x1 = start;
        x2 = stop;
    }

    public long width() {
        return (x2-x1);
    }
    
    //compares the bounds of two locus_range
    public boolean equal(locus_range lr) {
        if ( (x1==lr.x1) && (x2==lr.x2) ) return true;
        else return false;
    }
    
}
