-- The annotation tables named in galnoria.properties, empty.
CREATE TABLE IF NOT EXISTS refgene_hg18_housekeeping (
    name varchar(255) NOT NULL,
    name2 varchar(255) NOT NULL,
    chrom varchar(255) NOT NULL,
    strand char(1) NOT NULL,
    txStart int NOT NULL,
    txEnd int NOT NULL,
    cdsStart int NOT NULL,
    cdsEnd int NOT NULL,
    exonCount int NOT NULL,
    exonStarts text NOT NULL,
    exonEnds text NOT NULL
);

CREATE TABLE IF NOT EXISTS sno_mirna_hg18_housekeeping (
    name varchar(255) NOT NULL,
    chrom varchar(255) NOT NULL,
    strand char(1) NOT NULL,
    chromStart int NOT NULL,
    chromEnd int NOT NULL,
    thickStart int NOT NULL,
    thickEnd int NOT NULL
);
