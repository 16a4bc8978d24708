/*
 * Holds two doubles, one for the plus strand and one for the minus strand; the plusStrand argument
 * is stored in the field plueStrand.
 */
package GalnoRia;

class y_max {
    double plueStrand;
    double minusStrand;
    
    y_max(double plusStrand, double minusStrand) {
        this.plueStrand = plusStrand;
        this.minusStrand = minusStrand;
    }
}
