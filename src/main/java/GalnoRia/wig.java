/*
 * Holds one wiggle data point: a named, stranded range on a chromosome with a numeric value and a
 * color string.
 */
package GalnoRia;

public class wig {
        String name;
        String chr;
        String strand;
        locus_range loci;
        double value;
        String color;
        
        public wig(String name, String chr, String strand, long chromStart, long chromEnd, double value, String color) {
            this.loci = new locus_range(chromStart, chromEnd);
            this.name = name;
            this.chr = chr;
            this.strand = strand;
            this.value = value;
            this.color = color;
        }
        
        public wig(String name, String chr, String strand, locus_range loci, double value, String color) {
            // Builds a new locus_range from the given bounds, so later changes to the caller's
            // object do not reach this wig.
            this.loci = new locus_range (loci.x1, loci.x2);
            this.name = name;
            this.chr = chr;
            this.strand = strand;
            this.value = value;
            this.color = color;
        }
}
