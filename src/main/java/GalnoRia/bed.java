/*
 * Holds one BED feature record. Each constructor tags the record in type by how many fields it was
 * given: "bed12", "bed9" or "bed6". The start and end are kept together in a locus_range, widened
 * from int to long. Fields a shorter constructor does not set keep Java defaults, null for strings
 * and 0 for ints. The no-argument constructor sets nothing, so even type stays null.
 */
package GalnoRia;

public class bed {
        String type;
        String chr;
        /**
         * Start and end coordinates, read as loci.x1 and loci.x2.
         */
        locus_range loci;
        String name;
        int score;
        String strand;
        int thickStart;
        int thickStop;
        String itemRgb;
        int blockCount;
        String blockSizes;
        String blockStarts;
        
        public bed(String chr, int chromStart, int chromEnd, String name, int score, String strand, int thickStart, int thickEnd, String itemRgb, int blockCount, String blockSizes, String blockStarts) {
            this.type = "bed12";
            this.chr = chr;
            this.loci = new locus_range ( chromStart, chromEnd );
            this.name = name;
            this.score = score;
            this.strand = strand;
            this.thickStart = thickStart;
            // The thickEnd argument is stored under the field name thickStop.
            this.thickStop = thickEnd;
            this.itemRgb = itemRgb;
            this.blockCount = blockCount;
            // Block sizes and starts stay as the raw strings passed in; blockCount is stored
            // separately and is not checked against them.
            this.blockSizes = blockSizes;
            this.blockStarts = blockStarts;
        }
        
        public bed(String chr, int chromStart, int chromEnd, String name, int score, String strand, int thickStart, int thickEnd, String itemRgb) {
            this.type = "bed9";
            this.chr = chr;
            this.loci = new locus_range ( chromStart, chromEnd );
            this.name = name;
            this.score = score;
            this.strand = strand;
            this.thickStart = thickStart;
            this.thickStop = thickEnd;
            this.itemRgb = itemRgb;
        }
        
        /**
         * With this constructor thickStart, thickStop and blockCount stay 0, and itemRgb,
         * blockSizes and blockStarts stay null.
         */
        public bed(String chr, int chromStart, int chromEnd, String name, int score, String strand) {
            this.type = "bed6";
            this.chr = chr;
            this.loci = new locus_range ( chromStart, chromEnd );
            this.name = name;
            this.score = score;
            this.strand = strand;
        }
        
        public bed() {
            
        }
}
