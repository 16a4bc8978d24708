/*
 * Renders genome-browser tracks into an image: a translucent selection box, a coordinate header,
 * transcript and bed-style interval tracks, and wiggle bar graphs. Which of these is drawn depends
 * on the constructor called and its string arguments. Features are read over JDBC from
 * genome.conn, limited to genome.chr and the window genome.loci_start..loci_stop. loci2pos maps
 * them to pixel columns using genome.ratio and genome.LEFT_MARGIN. Every track renderer writes the
 * finished track height into the caller's pos_rect and appends RectText hover regions to the
 * caller's MouseOver list. The static pos_y is shared across instances: draw_header sets it, and
 * the interval renderers read it when they start.
 */
package GalnoRia;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Each instance is a single track picture. All drawing happens in the constructors, which dispose
 * their Graphics before returning, so the image is complete once constructed.
 */
public class myBufferedImage extends BufferedImage {

	/**
	 * Pixel sizes: WIDTH_LEFT_BOX is the gray tab at the left edge, WIG_HEIGHT is the full bar
	 * height on each side of a wiggle baseline, BED_HEIGHT is one row of stacked intervals, and
	 * INTERVAL_HEIGHT is the title row.
	 */
	int WIDTH_LEFT_BOX=7,WIG_HEIGHT=28,BED_HEIGHT=26,INTERVAL_HEIGHT=14;
	/**
	 * Caps applied before scaling wiggle heights: MAX_EXPR limits exponents in log scale, and
	 * MAX_READS limits values in linear scale.
	 */
	int MAX_EXPR=16,MAX_READS=65536;

	/**
	 * Shared by all instances; draw_header sets it to 30, the header's height.
	 */
	static int pos_y=0;

	/**
	 * Named flags passed to draw_wig and draw_bed, so calls read as tooltip on or off and
	 * translucent or opaque.
	 */
	final boolean hasToolTip=true,noToolTip=false,isTransparency=true,notTransparency=false;

	/**
	 * Selection overlay: fills rect at 50% alpha with light gray, then outlines it in red.
	 * drawRect covers width+1 by height+1 pixels.
	 */
	public myBufferedImage(int width, int height, int imageType,Rectangle rect){
		super(width,height,imageType);
		Graphics g=super.getGraphics();
		Graphics2D g2d=(Graphics2D)g;
		Composite translucent=AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		g2d.setComposite(translucent);

		g2d.setColor(Color.lightGray);
		
		g2d.fillRect(rect.x,rect.y,rect.width,rect.height);

		g2d.setColor(Color.RED);

		g2d.drawRect(rect.x, rect.y, rect.width, rect.height);
		g2d.dispose();
	}

	/**
	 * Built-in tracks: "header" draws the ruler, the fixed sno/miRNA table draws red intervals,
	 * and any other value is taken as a transcript table name. SQL errors propagate to the caller.
	 */
	public myBufferedImage(int width, int height, int imageType,String houseKeepTrack,Rectangle pos_rect,ArrayList MouseOver) throws SQLException{
		
		super(width,height,imageType);
		Graphics g=super.getGraphics();

		if(houseKeepTrack.equalsIgnoreCase("header")){
			draw_header(g,pos_rect);
		}else{
			if (houseKeepTrack.equalsIgnoreCase("sno_mirna_hg18_housekeeping")){
				show_miR(g,pos_rect,MouseOver);
			}else
				show_TXs(g,pos_rect,houseKeepTrack,MouseOver);
		}
		g.dispose();
	}

	/**
	 * Custom tracks are picked by trackType. A renderer that returns false has already shown an
	 * error dialog, so the Graphics is disposed and construction ends with pos_rect unchanged. An
	 * unmatched trackType draws nothing.
	 */
	public myBufferedImage(int width, int height, int imageType,String track_DB,String scaleType,String trackType,Rectangle pos_rect,ArrayList MouseOver){
		
		super(width,height,imageType);
		Graphics g=super.getGraphics();

		if (trackType.equals("bed"))
			if (!show_custom_bed(g,track_DB,pos_rect,MouseOver)) {g.dispose(); return;}

		if (trackType.equals("wiggle"))
			if (!show_custom_wiggle(g,track_DB,scaleType,pos_rect,MouseOver)) {g.dispose(); return;}

		if (trackType.equals("combinedwiggle"))
			if (!show_multi_wig(g,track_DB,scaleType,pos_rect,MouseOver)) {g.dispose(); return;}
		g.dispose();
	}

	private void draw_header(Graphics g,Rectangle pos_rect){

		if (genome.hasStrip)
			draw_strip(g);

		if (!genome.chr.isEmpty())
			draw_chr_loci(g);

		// The header occupies a fixed 30-pixel band across the canvas width, and pos_y records
		// that height for later tracks.
		pos_rect.x=1;
		pos_rect.y=1;
		pos_rect.width=genome.canvas_width;
		pos_rect.height=30;

		pos_y=30;
	}

	private void draw_strip(Graphics g){

		// Draws a background stripe every 15 pixels from the left margin, over the whole image
		// height.
		for (int i=genome.LEFT_MARGIN; i<getWidth(); i+=15){
			g.setColor(new Color(210,210,230));
			g.drawLine(i,0,i,getHeight());
		}
	}

	private void draw_chr_loci(Graphics g){

		g.setColor(Color.black);
		g.drawString(genome.chr,0,10);

		// Labels the four inner fifths of the window. Example: loci_start 1000 and loci_stop 6000
		// give interval 1000 and labels 2000 to 5000, each placed at
		// (pos-loci_start)*ratio+LEFT_MARGIN.
		int interval=(int) ((genome.loci_stop-genome.loci_start)/5);
		long pos;
		int panel_loci;
		for (int i=1; i<5; i++){
			pos=interval*i+genome.loci_start;
			String pos_str=String.format("|%d", pos);
			panel_loci = (int)((pos - genome.loci_start)* genome.ratio) + genome.LEFT_MARGIN;
			g.drawString(pos_str, panel_loci, 10);
		}
	}

	private String coreName(String DB_name){
		String result="",parts[];
		String[] files=DB_name.split(",");

		parts=files[0].split("_");
		result+=parts[0];
		// A trailing 'bed' or 'housekeeping' segment drops only the last segment; any other name
		// drops its last two. Example: 'abc_def_bed' becomes 'abc_def', and 'x_y_z_w' becomes
		// 'x_y'.
		if (parts[parts.length-1].equalsIgnoreCase("bed")||parts[parts.length-1].equalsIgnoreCase("housekeeping")){
			for (int j=1; j<parts.length-1; j++)
				result+="_"+parts[j];
		}else
			for (int j=1; j<parts.length-2; j++)
				result+="_"+parts[j];

		// The remaining comma-separated names get the same trimming and are rejoined with commas.
		for (int i=1; i<files.length; i++){
			result+=",";
			parts=files[i].split("_");
			result+=parts[0];
			if (parts[parts.length-1].equalsIgnoreCase("bed")||parts[parts.length-1].equalsIgnoreCase("housekeeping")){
				for (int j=1; j<parts.length-1; j++)
					result+="_"+parts[j];
			}else
				for (int j=1; j<parts.length-2; j++)
					result+="_"+parts[j];
		}
		return result;
	}

	/**
	 * Draws a centered legend: for each table, its trimmed name, a 10x10 swatch in the color of
	 * that table's first row, then ', '. One Statement serves the color query of every table.
	 */
	private void draw_title(Graphics g,String track_name,int offset) throws SQLException{
		String[] DB_name=track_name.split(",");
		Statement statement = genome.conn.createStatement();
		String SQL;
		ResultSet resultSet;
		String colors[]=new String[DB_name.length];

		for (int i=0; i<DB_name.length; i++){
			SQL="select color from "+DB_name[i]+" limit 1";
			resultSet=statement.executeQuery(SQL);
			if (resultSet.next()){
				colors[i]= resultSet.getString("color");
			}
		}
		statement.close();

		String[] pureNames=coreName(track_name).split(",");

		int length_title=g.getFontMetrics().stringWidth(coreName(track_name));

		// Centre of the plotting area, which runs from LEFT_MARGIN to the image width. The start
		// is shifted left by half the title width plus 10 pixels per swatch.
		int central_x=(int) ((getWidth()+genome.LEFT_MARGIN)/2.0);
		int start_pos=central_x-(length_title+10*DB_name.length)/2;
		String stop_mark;
		for (int i=0; i<pureNames.length; i++){
			g.setColor(Color.black); 
			g.drawString(pureNames[i],start_pos,offset);
			start_pos+=g.getFontMetrics().stringWidth(pureNames[i]);

			setColor(g,colors[i]);
			g.fillRect(start_pos, offset-10, 10,10);
			start_pos+=10;

			stop_mark=", ";
			g.drawString(stop_mark,start_pos,offset);
			start_pos+=g.getFontMetrics().stringWidth(stop_mark);
		}
	}

	/**
	 * Layout from top to bottom: title row, a WIG_HEIGHT band for plus-strand bars if the plus
	 * maximum is positive, the baseline, and a band below it for minus bars. Both strands of every
	 * table are drawn against one shared max_height, so bars from different tables are on the same
	 * scale.
	 */
	private boolean show_custom_wiggle(Graphics g,String track_name,String scaleType,Rectangle pos_rect,ArrayList<RectText> MouseOver){
		try{
			ResultSet resultSet;
			String SQL;

			int offset=0;

			g.setColor(Color.black);
			offset+=INTERVAL_HEIGHT;
			draw_title(g,track_name,offset);

			y_max max_height=max_wig_height(track_name);

			// offset becomes the baseline y: 14 alone, or 42 when a plus band is needed.
			if (max_height.plueStrand>0)
				offset+=WIG_HEIGHT;

			draw_line_wig(g,offset);

			String[] DB_name=track_name.split(",");

			for (int i=0; i<DB_name.length ; i++){
				String[] myStrand={"+","-"}; 
				for (int strand_no=0; strand_no<2; strand_no++){
					SQL = "select * from "+DB_name[i]+
							" where chrom=? and strand=? and chromStart <= "+ genome.loci_stop+
							" and chromEnd >= "+ genome.loci_start;

					// chrom and strand are bound as parameters; the window bounds are concatenated
					// as numbers.
					PreparedStatement query = genome.conn.prepareStatement(SQL);
					query.setString(1, genome.chr);
					query.setString(2, myStrand[strand_no]);

					resultSet = query.executeQuery();

					draw_one_wigTrack(i,resultSet,g,offset,max_height,scaleType,MouseOver);
					query.close();
				}
			}

			// The minus band sits below the baseline; the final offset is the track height.
			if (max_height.minusStrand>0)
				offset+=WIG_HEIGHT;

			g.setColor(Color.black);	
			int x_start=genome.LEFT_MARGIN-g.getFontMetrics().stringWidth(coreName(track_name));
			// The label is vertically centered on the track and right-aligned so that it ends at
			// LEFT_MARGIN.
			int y_start=offset/2+g.getFontMetrics().getHeight()/3;
			g.drawString(coreName(track_name),x_start,y_start);

			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(1, 1, WIDTH_LEFT_BOX, offset-3);
			g.setColor(Color.gray);
			g.drawRect(1, 1, WIDTH_LEFT_BOX, offset-3);

			pos_rect.x=1;
			pos_rect.y=1;			
			pos_rect.width=genome.canvas_width;
			pos_rect.height=offset;

			return true;
		}catch (SQLException ex){
			// Any SQL failure shows a modal dialog and reports false; pos_rect is only set on
			// success.
			JOptionPane.showConfirmDialog(null, "bed track: DB "+track_name+" access error", "ERROR", JOptionPane.DEFAULT_OPTION);
			return false;
		}
	}

	/**
	 * Rows that map to the same pixel range are merged, keeping the highest value, so dense data
	 * draws one bar per column span. A pending record is drawn when a row with a different range
	 * arrives and once more after the loop. The seed record goes to draw_wig on the first change,
	 * which draws it only if its loci.x1 is positive.
	 */
	private void draw_one_wigTrack(int table_no,ResultSet resultSet,Graphics g,int offset,y_max max_height,String scaleType,ArrayList<RectText> MouseOver) throws SQLException{

		String chr,strand,color;
		int start,stop;
		double value;
		wig previous_wig=new wig("","","+",0,0,0,"0,0,0");

		while (resultSet.next()){
			// Columns are read by position: 2 chrom, 3 strand, 4 start, 5 end, 6 value, 7 color;
			// column 1 is not read.
			chr= resultSet.getString(2);
			strand=resultSet.getString(3);
			start = resultSet.getInt(4); 
			stop= resultSet.getInt(5);
			value=resultSet.getDouble(6);
			color=resultSet.getString(7);
			locus_range lr=new locus_range(start-genome.loci_start, stop-genome.loci_start);
			loci2pos(lr);

			if (lr.equal(previous_wig.loci)){
				// same screen position: keep the highest value
				previous_wig.value=Math.max(previous_wig.value, value);
			}else{
				// The tooltip text is the bar's value.
				previous_wig.name=Double.toString(previous_wig.value);

				// The first table is opaque; later tables are drawn with alpha 125 so that
				// overlaps stay visible.
				if (table_no==0)
					draw_wig(g,previous_wig,offset,max_height,scaleType,hasToolTip,MouseOver,notTransparency);
				else
					draw_wig(g,previous_wig,offset,max_height,scaleType,hasToolTip,MouseOver,isTransparency);

				previous_wig.chr=chr;
				previous_wig.strand=strand;
				previous_wig.loci.x1=lr.x1;
				previous_wig.loci.x2=lr.x2;
				previous_wig.value=value;
				previous_wig.color=color;
			}

		}

		// Flushes the last pending bar; with no rows, this is the seed record.
		previous_wig.name=Double.toString(previous_wig.value);

		if (table_no==0)
			draw_wig(g,previous_wig,offset,max_height,scaleType,hasToolTip,MouseOver,notTransparency);
		else
			draw_wig(g,previous_wig,offset,max_height,scaleType,hasToolTip,MouseOver,isTransparency);

	}

	/**
	 * Reads a bed-style table with 6, 9, or more than 9 columns, deciding which from the column
	 * count in INFORMATION_SCHEMA, and stacks its intervals with draw_bed. The track height is the
	 * deepest row reached plus BED_HEIGHT; with no rows it is 14+26 = 40.
	 */
	private boolean show_custom_bed(Graphics g,String track_name,Rectangle pos_rect,ArrayList<RectText> MouseOver){
		try{
			ResultSet resultSet;
			String SQL;

			int track_start_pos_y=pos_y, offset=0;

			g.setColor(Color.black);
			g.drawString(coreName(track_name), (int) ((this.getWidth()+genome.LEFT_MARGIN-g.getFontMetrics().stringWidth(track_name))/2.0), offset+INTERVAL_HEIGHT);
			offset+=INTERVAL_HEIGHT;

			// Only the number of rows returned is used: more than 6 columns means a thick range
			// and color exist, and more than 9 means blocks exist.
			SQL="SELECT column_name,data_type FROM INFORMATION_SCHEMA.COLUMNS WHERE (TABLE_NAME = ?)";
			PreparedStatement columnQuery = genome.conn.prepareStatement(SQL);
			columnQuery.setString(1, track_name);
			resultSet=columnQuery.executeQuery();
			int numCols=0;

			while (resultSet.next())
				numCols++;
			columnQuery.close();

			SQL = "select * from "+track_name+
					" where chrom=? and chromStart <= "+ genome.loci_stop+
					" and chromEnd >= "+ genome.loci_start;

			resultSet = queryByChrom(SQL);


			int previous_txStop=0;
			int track_stop_pos_y=offset;

			bed b;
			while (resultSet.next()){ 
				String chr=resultSet.getString(1);
				int tx_start =resultSet.getInt(2); 
				int tx_stop = resultSet.getInt(3);
				int thick_start =tx_start; 
				int thick_stop = tx_stop;

				String name =resultSet.getString(4); 

				int score=resultSet.getInt(5);
				// Without a color column, the score sets a gray shade: score 1000 gives 255, and
				// score 500 gives 127.
				String gray_degree=Integer.toString((int) (score*0.255));
				String itemRgb=gray_degree+","+gray_degree+","+gray_degree; 

				String strand=resultSet.getString(6);

				if (numCols>6){
					thick_start=resultSet.getInt(7);
					thick_stop=resultSet.getInt(8);
					itemRgb=resultSet.getString(9); 
					// A bare '0' would make setColor fall back to white, so it is expanded to
					// black.
					if (itemRgb.equalsIgnoreCase("0"))
						itemRgb="0,0,0";

					if (numCols>9){ 

						int blockCount =resultSet.getInt(10); 
						String blockSizes =resultSet.getString(11); 
						String blockStarts =resultSet.getString(12);

						b=new bed(chr,tx_start,tx_stop,name,score,strand,thick_start,thick_stop,itemRgb,blockCount,blockSizes,blockStarts);	// bed12
					}else
						b=new bed(chr,tx_start,tx_stop,name,score,strand,thick_start,thick_stop,itemRgb);	// bed9
				}else
					b=new bed(chr,tx_start,tx_stop,name,score,strand,thick_start,thick_stop,itemRgb);

				// draw_bed returns the row y it used. previous_txStop keeps the furthest end seen
				// so far, which decides whether the next interval must drop a row.
				offset=draw_bed(g,previous_txStop,track_start_pos_y,offset,b,hasToolTip,MouseOver);

				if (previous_txStop<tx_stop)
					previous_txStop=tx_stop;
				if (track_stop_pos_y<offset)
					track_stop_pos_y=offset;
			}
			resultSet.close();

			// The height covers the full BED_HEIGHT of the lowest row.
			track_stop_pos_y+=BED_HEIGHT;
			offset=track_stop_pos_y;

			g.setColor(Color.black);	
			int x_start=genome.LEFT_MARGIN-g.getFontMetrics().stringWidth(coreName(track_name));
			int y_start=offset/2+g.getFontMetrics().getHeight()/3;
			g.drawString(coreName(track_name),x_start,y_start);

			g.setColor(Color.lightGray);			
			g.fillRect(1, 1, WIDTH_LEFT_BOX, offset-3);
			g.setColor(Color.gray);
			g.drawRect(1, 1, WIDTH_LEFT_BOX, offset-3);

			pos_rect.x=1;
			pos_rect.y=1;

			pos_rect.width=genome.canvas_width;
			pos_rect.height=offset;

			return true;
		}catch (SQLException ex){
			JOptionPane.showConfirmDialog(null, "bed track: DB "+track_name+" access error", "ERROR", JOptionPane.DEFAULT_OPTION);
			return false;
		}
	}

	/**
	 * Uses the same stacking as show_custom_bed for the fixed sno/miRNA table, drawn in red with
	 * score 960 and no blocks. The height is the largest offset+BED_HEIGHT, or 14 if no rows
	 * match; no left label is drawn.
	 */
	private void show_miR(Graphics g,Rectangle pos_rect,ArrayList<RectText> MouseOver) throws SQLException{

		ResultSet resultSet;
		String SQL;

		int track_start_pos_y=pos_y, offset=0;

		g.setColor(Color.black);
		g.drawString("sno-miR", (int) ((this.getWidth()+genome.LEFT_MARGIN-g.getFontMetrics().stringWidth("sno-miR"))/2.0), offset+INTERVAL_HEIGHT);
		offset+=INTERVAL_HEIGHT;

		SQL = "select name,strand,chromStart,chromEnd,thickStart,thickEnd from sno_mirna_hg18_housekeeping" +
				" where chrom=? and chromStart <= "+ genome.loci_stop+
				" and chromEnd >= "+ genome.loci_start;

		resultSet = queryByChrom(SQL);
		String tmp_chr=genome.chr,tmp_name,tmp_strand;
		int tmp_txStart,tmp_txStop,tmp_cdsStart,tmp_cdsStop,tmp_score;

		bed b;
		int previous_txStop=0;
		int track_stop_pos_y=offset;

		while (resultSet.next()) {
			tmp_name = resultSet.getString(1);
			tmp_strand = resultSet.getString(2);
			tmp_txStart = resultSet.getInt(3);
			tmp_txStop = resultSet.getInt(4);
			tmp_cdsStart = resultSet.getInt(5);
			tmp_cdsStop = resultSet.getInt(6);
			tmp_score= 960;

			b=new bed(tmp_chr,tmp_txStart,tmp_txStop,tmp_name,tmp_score,tmp_strand,tmp_cdsStart,tmp_cdsStop,"255,0,0");
			offset=draw_bed(g,previous_txStop,track_start_pos_y,offset,b,hasToolTip,MouseOver);

			if (previous_txStop<tmp_txStop)
				previous_txStop=tmp_txStop;
			if (track_stop_pos_y<offset+BED_HEIGHT)	
				track_stop_pos_y=offset+BED_HEIGHT;
		}
		resultSet.close();

		offset=track_stop_pos_y;

		g.setColor(Color.lightGray);
		g.fillRect(1, 1, WIDTH_LEFT_BOX, offset-3);

		g.setColor(Color.gray);
		g.drawRect(1, 1, WIDTH_LEFT_BOX, offset-3);

		pos_rect.x=1;
		pos_rect.y=1;

		pos_rect.width=genome.canvas_width;
		pos_rect.height=offset;
	}

	/**
	 * Converts transcript rows with exon lists to blocked bed records, so draw_bed splits them
	 * into thick and thin parts. Tables whose name begins with 'aceview' (case-insensitive) take
	 * the label from name; others take it from name2.
	 */
	private void show_TXs(Graphics g,Rectangle pos_rect,String TX_name,ArrayList<RectText> MouseOver) throws SQLException{

		ResultSet resultSet;
		String SQL;

		int track_start_pos_y=pos_y, offset=0;

		g.setColor(Color.black);
		g.drawString(coreName(TX_name), (int) ((this.getWidth()+genome.LEFT_MARGIN-g.getFontMetrics().stringWidth(TX_name))/2.0), offset+INTERVAL_HEIGHT);
		offset+=INTERVAL_HEIGHT;

		if (TX_name.substring(0, 7).equalsIgnoreCase("aceview"))
			SQL = "select name,strand,txStart,txEnd,cdsStart,cdsEnd,exonCount,exonStarts,exonEnds" +
					" from "+TX_name+" where chrom=? and txStart <= "+ genome.loci_stop+
					" and txEnd >= "+ genome.loci_start;
		else
			SQL = "select name2,strand,txStart,txEnd,cdsStart,cdsEnd,exonCount,exonStarts,exonEnds" +
					" from "+TX_name+" where chrom=? and txStart <= "+ genome.loci_stop+
					" and txEnd >= "+ genome.loci_start;

		resultSet = queryByChrom(SQL);
		String tmp_chr=genome.chr,tmp_name,tmp_strand;
		int tmp_txStart,tmp_txStop,tmp_cdsStart,tmp_cdsStop,tmp_numExon;
		String tmp_exonStarts,tmp_exonEnds,blockStarts,blockSizes;

		bed b;
		int previous_txStop=0;
		int track_stop_pos_y=offset;

		while (resultSet.next()) {
			tmp_name = resultSet.getString(1);
			tmp_strand = resultSet.getString(2);
			tmp_txStart = resultSet.getInt(3);
			tmp_txStop = resultSet.getInt(4);
			tmp_cdsStart = resultSet.getInt(5);
			tmp_cdsStop = resultSet.getInt(6);
			tmp_numExon = resultSet.getInt(7);

			tmp_exonStarts = resultSet.getString(8);
			// exonStarts and exonEnds are absolute comma lists; split discards the trailing empty
			// field.
			String[] starts=tmp_exonStarts.split(",");
			tmp_exonEnds = resultSet.getString(9);
			String[] ends=tmp_exonEnds.split(",");

			// Converts to block offsets relative to txStart. Example: txStart 1000, starts
			// '1000,1500,' and ends '1200,1800,' give blockStarts '0,500' and blockSizes
			// '200,300'.
			blockStarts=Integer.toString(Integer.parseInt(starts[0])-tmp_txStart);
			blockSizes=Integer.toString(Integer.parseInt(ends[0])-Integer.parseInt(starts[0]));

			// The loop runs to exonCount, so both lists must hold at least that many entries.
			for (int i=1;i<tmp_numExon;i++){	
				blockStarts+=","+Integer.toString(Integer.parseInt(starts[i])-tmp_txStart);
				blockSizes+=","+Integer.toString(Integer.parseInt(ends[i])-Integer.parseInt(starts[i]));
			}

			b=new bed(tmp_chr,tmp_txStart,tmp_txStop,tmp_name,960,tmp_strand,tmp_cdsStart,tmp_cdsStop,"0,0,0",tmp_numExon,blockSizes,blockStarts);

			offset=draw_bed(g,previous_txStop,track_start_pos_y,offset,b,hasToolTip,MouseOver);
			if (previous_txStop<tmp_txStop)
				previous_txStop=tmp_txStop;

			if (track_stop_pos_y<offset+BED_HEIGHT)		
				track_stop_pos_y=offset+BED_HEIGHT;
		}
		resultSet.close();

		offset=track_stop_pos_y;

		g.setColor(Color.lightGray);
		g.fillRect(1, 1, WIDTH_LEFT_BOX, offset-3);

		g.setColor(Color.gray);
		g.drawRect(1, 1, WIDTH_LEFT_BOX, offset-3);

		pos_rect.x=1;
		pos_rect.y=1;

		pos_rect.width=genome.canvas_width;
		pos_rect.height=offset;
	}

	/**
	 * Picks the row first. An interval starting less than 1000 bases and under 10 pixels after the
	 * furthest previous end drops one BED_HEIGHT row; this includes overlaps, where the gap is
	 * negative. Otherwise it returns to the first row at 7+14 = 21, and previous_txStop 0 always
	 * means the first row. It then draws the name, centre line and arrows, then the filled body,
	 * registering each filled rectangle as a tooltip.
	 */
	private int draw_bed(Graphics g,int previous_txStop,int track_start_pos_y,int offset,bed bed,boolean tooltip,ArrayList<RectText> MouseOver){
		if (previous_txStop!=0 && bed.loci.x1-previous_txStop<1000 && genome.ratio*(bed.loci.x1-previous_txStop)<10)
			offset+=BED_HEIGHT;
		else
			offset=INTERVAL_HEIGHT/2+INTERVAL_HEIGHT;

		draw_line_bed(g,offset+BED_HEIGHT/2,bed);
		setColor(g,bed.itemRgb);

		// Blocked records: pieces inside the thick range are 14 pixels tall and the rest are 8,
		// all centered on the row midline at offset+13.
		if (bed.type.equalsIgnoreCase("bed12")){
			int UTR_left=bed.thickStart-(int) bed.loci.x1;
			int UTR_right=bed.thickStop-(int) bed.loci.x1;

			locus_range lr;
			ArrayList<block> blocks=sepreate_block_on_UTR(bed);

			for (block b:blocks){
				// Block starts are relative to the feature start, so adding loci.x1 and
				// subtracting loci_start gives a window offset for loci2pos.
				int myStart=(int) (b.start+bed.loci.x1-genome.loci_start);
				lr=new locus_range(myStart,myStart+b.length);
				loci2pos(lr);
				// x1 is -1 when loci2pos finds the range outside the image.
				if (lr.x1>0){
					if (b.start>=UTR_left && b.start+b.length<=UTR_right){
						g.fillRect((int)lr.x1,offset+BED_HEIGHT/2-7,(int)lr.width(),14);

						if (tooltip){
							Rectangle rt=new Rectangle((int)lr.x1,offset+BED_HEIGHT/2-7,(int)lr.width(),14);
							RectText rectText=new RectText(rt,bed.name);
							MouseOver.add(rectText);
						}
					}else{
						g.fillRect((int)lr.x1,offset+BED_HEIGHT/2-4,(int)lr.width(),8);

						if (tooltip){
							Rectangle rt=new Rectangle((int)lr.x1,offset+BED_HEIGHT/2-4,(int)lr.width(),8);
							RectText rectText=new RectText(rt,bed.name);
							MouseOver.add(rectText);
						}
					}
				}
			}
		}else{
			// Unblocked records: one 14-pixel box covers the whole range, then white arrows are
			// drawn over it so the strand shows inside the box.
			int yy=offset+BED_HEIGHT/2-7;	
			int yy_width=14;
			locus_range lr=new locus_range(bed.loci.x1-genome.loci_start, bed.loci.x2-genome.loci_start);
			loci2pos(lr);

			if (lr.x1>0){
				g.fillRect((int)lr.x1,yy,(int)lr.width(),yy_width);

				if (tooltip){
					Rectangle rt=new Rectangle((int)lr.x1,yy,(int)lr.width(),yy_width);
					RectText rectText=new RectText(rt,bed.name);
					MouseOver.add(rectText);
				}
				g.setColor(Color.white);
				draw_arrow(g,offset+BED_HEIGHT/2,bed,(int) lr.x1,(int) lr.x2);
				setColor(g,bed.itemRgb);
			}
		}

		return offset;
	}

	/**
	 * Draws the name 8 pixels above the midline y, then a thin line across the whole feature in
	 * its color with strand arrows; this line is what shows between blocks.
	 */
	protected void draw_line_bed(Graphics g,int y,bed bed){
		g.setColor(Color.black);
		locus_range lr=new locus_range(bed.loci.x1-genome.loci_start, bed.loci.x2-genome.loci_start);
		loci2pos(lr);
		if (lr.x1>0){
			g.drawString(bed.name, (int) (lr.x1), y-8);
			setColor(g,bed.itemRgb);
			g.drawLine((int) lr.x1, y, (int) lr.x2, y);

			draw_arrow(g,y,bed,(int) lr.x1,(int) lr.x2);
		}
	}

	/**
	 * Draws chevrons every 10 pixels from start to stop, 3 pixels deep, pointing right for '+' and
	 * left for any other strand. Chevrons at or left of LEFT_MARGIN are skipped.
	 */
	private void draw_arrow(Graphics g,int y,bed bed,int start,int stop){

		if (bed.strand.equalsIgnoreCase("+"))
			for (int i=start; i<stop; i+=10){
				if (i>genome.LEFT_MARGIN){
					g.drawLine(i, y-3, i+3, y);
					g.drawLine(i, y+3, i+3, y);
				}
			}
		else
			for (int i=start; i<stop; i+=10){
				if (i>genome.LEFT_MARGIN){
					g.drawLine(i+3, y-3, i, y);
					g.drawLine(i+3, y+3, i, y);
				}
			}
	}

	/**
	 * Bar height is WIG_HEIGHT times the value relative to that strand's maximum. Log scale uses 2
	 * to the power of the capped difference: value 10 with max 12 gives 28*2^-2 = 7. Linear scale
	 * divides capped values: value 5 with max 20 gives 7. A 2-pixel cap marks the bar tip, and
	 * only the cap carries the tooltip.
	 */
	private void draw_wig(Graphics g,wig wig,int offset,y_max max_height,String scaleType,boolean tooltip,ArrayList<RectText> MouseOver,boolean transparency){

		// wig.color must be 'r,g,b'; transparency adds alpha 125.
		String[] colors=wig.color.split(",");
		Color edgeColor,color;
		if (transparency)
			color=new Color(Integer.parseInt(colors[0]),Integer.parseInt(colors[1]),Integer.parseInt(colors[2]),125);
		else
			color=new Color(Integer.parseInt(colors[0]),Integer.parseInt(colors[1]),Integer.parseInt(colors[2]));

		if (Integer.parseInt(colors[0])>Integer.parseInt(colors[1]) && Integer.parseInt(colors[0])>Integer.parseInt(colors[2]))
			edgeColor=Color.red;
		else if (Integer.parseInt(colors[1])>Integer.parseInt(colors[2]))
			edgeColor=Color.green;
		else
			edgeColor=Color.blue;

		g.setColor(color);

		if (wig.loci.x1>0){	// stay within the visible range
			y_max height=new y_max(0, 0);
			if (scaleType.equalsIgnoreCase("logscale")){
				height.plueStrand= WIG_HEIGHT*Math.pow(2,(Math.min(MAX_EXPR, wig.value)-Math.min(MAX_EXPR, max_height.plueStrand)));
				height.minusStrand=WIG_HEIGHT*Math.pow(2,(Math.min(MAX_EXPR, wig.value)-Math.min(MAX_EXPR, max_height.minusStrand)));
			}else{
				height.plueStrand=WIG_HEIGHT*Math.min(MAX_READS, wig.value)/Math.min(MAX_READS, max_height.plueStrand);
				height.minusStrand=WIG_HEIGHT*Math.min(MAX_READS, wig.value)/Math.min(MAX_READS, max_height.minusStrand);
			}

			// Plus bars rise from the baseline and minus bars hang from offset+1; heights are
			// truncated to whole pixels.
			if (wig.strand.equals("+"))
				g.fillRect((int) wig.loci.x1, offset-(int)height.plueStrand, (int)wig.loci.width(), (int) height.plueStrand );
			else
				g.fillRect((int) wig.loci.x1, offset+1, (int)wig.loci.width(), (int) height.minusStrand );

			if (wig.strand.equals("+")){
				g.fillRect((int) wig.loci.x1, offset-(int)height.plueStrand, (int)wig.loci.width(), 2);
				if (tooltip){
					Rectangle tooltip_rect=new Rectangle((int) wig.loci.x1, offset-(int)height.plueStrand, (int)wig.loci.width(), 2);
					MouseOver.add(new RectText(tooltip_rect,wig.name));
				}
			}else{
				g.fillRect((int) wig.loci.x1, offset+1+(int)height.minusStrand, (int)wig.loci.width(), 2);
				if (tooltip){
					Rectangle tooltip_rect=new Rectangle((int) wig.loci.x1, offset+1+(int)height.minusStrand, (int)wig.loci.width(), 2);
					MouseOver.add(new RectText(tooltip_rect,wig.name));
				}
			}
		}
	}

	private void draw_line_wig(Graphics g,int y){
		setColor(g,"0,0,0");
		g.drawLine(genome.LEFT_MARGIN, y, getWidth(), y);
	}

	/**
	 * Four aggregate queries per table give the scale shared by all tables. A negative plus-strand
	 * value counts toward the minus scale by its magnitude, and a negative minus-strand value
	 * counts toward the plus scale. Example: plus max 8, plus min -3 and minus max 5 give plus 8
	 * and minus 5. MAX or MIN over no rows is SQL NULL, which getDouble reads as 0, so an empty
	 * window leaves both at 0.
	 */
	y_max max_wig_height(String db_name) throws SQLException{

		ResultSet resultSet;
		String SQL;
		y_max result=new y_max(0, 0);

		String[] DB_files=db_name.split(",");
		for (int i=0; i<DB_files.length ; i++){
			SQL="select max(value) from "+DB_files[i]+" where strand = '+' and chrom=? and chromStart <= "+ genome.loci_stop+
					" and chromEnd >= "+genome.loci_start;
			resultSet = queryByChrom(SQL);
			if (resultSet.next()){
				if (result.plueStrand<resultSet.getDouble(1))
					result.plueStrand=resultSet.getDouble(1);
			}
			resultSet.close();

			SQL="select min(value) from "+DB_files[i]+" where strand = '+' and chrom=? and chromStart <= "+ genome.loci_stop+
					" and chromEnd >= "+genome.loci_start;
			resultSet = queryByChrom(SQL);
			if (resultSet.next()){
				double min_value=resultSet.getDouble(1);
				if (min_value<0){					
					if (result.minusStrand<Math.abs(min_value))
						result.minusStrand=Math.abs(min_value);
				}
			}
			resultSet.close();

			SQL="select max(value) from "+DB_files[i]+" where strand = '-' and chrom=? and chromStart <= "+ genome.loci_stop+
					" and chromEnd >= "+genome.loci_start;
			resultSet = queryByChrom(SQL);
			if (resultSet.next()){
				if (result.minusStrand<resultSet.getDouble(1))
					result.minusStrand=resultSet.getDouble(1);
			}
			resultSet.close();

			SQL="select min(value) from "+DB_files[i]+" where strand = '-' and chrom=? and chromStart <= "+ genome.loci_stop+
					" and chromEnd >= "+genome.loci_start;
			resultSet = queryByChrom(SQL);
			if (resultSet.next()){
				double min_value=resultSet.getDouble(1);
				if (min_value<0){					
					if (result.plueStrand<Math.abs(min_value))
						result.plueStrand=Math.abs(min_value);
				}
			}
			resultSet.close();
		}

		return result;
	}

	/**
	 * Takes the largest of all comma-separated values per strand; strands other than '+' count as
	 * minus. Because both maxima start at 0, negative values never raise either one.
	 */
	private y_max max_multiWig_height(String db_name) throws SQLException{

		ResultSet resultSet;
		String SQL;
		SQL="select multi_expr, strand from "+db_name+" where chrom=? and chromStart <= "+ genome.loci_stop+
				" and chromEnd >= "+ genome.loci_start;

		resultSet = queryByChrom(SQL);

		y_max result=new y_max(0, 0);

		String tmp_expr;
		int i;
		double tmp_value;
		String strand;
		while (resultSet.next()) {
			tmp_expr = resultSet.getString("multi_expr");
			String[] exprValues=tmp_expr.split(",");
			strand=resultSet.getString("strand");

			if (strand.equals("+")){
				for (i=0;i<exprValues.length;i++){
					tmp_value= Double.parseDouble(exprValues[i]);
					if (result.plueStrand< tmp_value)
						result.plueStrand= tmp_value;
				}
			}else{
				for (i=0;i<exprValues.length;i++){
					tmp_value= Double.parseDouble(exprValues[i]);
					if (result.minusStrand< tmp_value)
						result.minusStrand= tmp_value;
				}				
			}
		}
		resultSet.close();

		return result;	
	}

	/**
	 * Each row holds several values in multi_expr. Its interval is cut into equal sub-intervals,
	 * one bar per value, in palette colors. The whole row gets one tooltip listing every value,
	 * covering the full band above the baseline for '+' or below it otherwise; the sub-bars have
	 * none.
	 */
	private boolean show_multi_wig(Graphics g,String db_name,String scaleType,Rectangle pos_rect,ArrayList<RectText> MouseOver){
		try{
			ResultSet resultSet;
			String SQL;

			int offset=0;

			g.setColor(Color.black);
			g.drawString(coreName(db_name), (int)((this.getWidth()+genome.LEFT_MARGIN-g.getFontMetrics().stringWidth(coreName(db_name)))/2.0), offset+INTERVAL_HEIGHT);
			offset+=INTERVAL_HEIGHT;

			y_max max_height=max_multiWig_height(db_name);
			if (max_height.plueStrand>0)
				offset+=WIG_HEIGHT;

			draw_line_wig(g,offset);

			SQL="select name,strand,chromStart,chromEnd,multi_expr from "+db_name+" where chrom=? and chromStart <= "+ genome.loci_stop+
					" and chromEnd >= "+ genome.loci_start;

			resultSet = queryByChrom(SQL);

			String tmp_name,tmp_expr,tmp_strand;			
			int tmp_start,tmp_stop;

			while (resultSet.next()) {
				tmp_name = resultSet.getString("name");
				tmp_strand=resultSet.getString("strand");  

				tmp_start= resultSet.getInt("chromStart");
				tmp_stop= resultSet.getInt("chromEnd");
				tmp_expr = resultSet.getString("multi_expr");
				String[]exprs=tmp_expr.split(",");

				locus_range lr_mouseOver=new locus_range(tmp_start-genome.loci_start, tmp_stop-genome.loci_start);
				loci2pos(lr_mouseOver);

				g.setColor(Color.black);
				if (lr_mouseOver.x1>0){	// stay within the visible range
					if (tmp_strand.equals("+")){
						Rectangle tooltip_rect=new Rectangle((int) lr_mouseOver.x1, offset-WIG_HEIGHT, (int)lr_mouseOver.width(), WIG_HEIGHT);
						MouseOver.add(new RectText(tooltip_rect,tmp_name+"("+tmp_expr+")"));
					}else{
						Rectangle tooltip_rect=new Rectangle((int) lr_mouseOver.x1, offset, (int)lr_mouseOver.width(), WIG_HEIGHT);
						MouseOver.add(new RectText(tooltip_rect,tmp_name+"("+tmp_expr+")"));
					}
				}

				String[] color={"0,0,255","0,0,200","255,0,0","255,20,147","0,255,0","150,255,0"};
				wig wig;				
				// The sub-interval width is rounded up, so the last piece may pass chromEnd.
				// Example: 1000..1010 with 3 values gives width 4 and pieces 1000-1004, 1004-1008
				// and 1008-1012.
				int sub_interval=(int) Math.ceil(((double)tmp_stop-tmp_start)/exprs.length);
				double tmp_value;
				for (int i=0;i<exprs.length;i++){
					// The palette step spreads values over the six colors: 3 values use indices 0,
					// 2 and 4, and 2 values use 0 and 3. More than 6 values give step 0, so all
					// use the first color.
					int color_interval=color.length/exprs.length;
					tmp_value= Double.parseDouble(exprs[i]);
					locus_range lr_interval=new locus_range(tmp_start+sub_interval*i, tmp_start+sub_interval*(i+1));
					wig=new wig(tmp_name,genome.chr,tmp_strand,lr_interval,tmp_value,color[i*color_interval]);
					// Shifts to window-relative positions before loci2pos.
					wig.loci.x1=  wig.loci.x1- genome.loci_start;
					wig.loci.x2=  wig.loci.x2- genome.loci_start;
					loci2pos(wig.loci);

					draw_wig(g,wig,offset,max_height,scaleType,noToolTip,MouseOver,notTransparency);
				}
			}
			resultSet.close();

			if (max_height.minusStrand>0)
				offset+=WIG_HEIGHT;

			g.setColor(Color.black);	
			int x_start=genome.LEFT_MARGIN-g.getFontMetrics().stringWidth(coreName(db_name));
			int y_start=offset/2+g.getFontMetrics().getHeight()/3;
			g.drawString(coreName(db_name),x_start,y_start);

			g.setColor(Color.lightGray);			
			g.fillRect(1, 1, WIDTH_LEFT_BOX, offset-3);
			g.setColor(Color.gray);
			g.drawRect(1, 1, WIDTH_LEFT_BOX, offset-3);

			pos_rect.x=1;
			pos_rect.y=1;

			pos_rect.width=genome.canvas_width;
			pos_rect.height=offset;
			
			return true;
		}catch (SQLException ex){
			JOptionPane.showConfirmDialog(null, "bed track: DB "+db_name+" access error", "ERROR", JOptionPane.DEFAULT_OPTION);
			return false;
		}
	}

	/**
	 * The first '?' in the SQL is always bound to the current chromosome. Closing the result set
	 * closes its statement.
	 */
	private ResultSet queryByChrom(String SQL) throws SQLException{
		PreparedStatement query=genome.conn.prepareStatement(SQL);
		query.closeOnCompletion();
		query.setString(1, genome.chr);
		return query.executeQuery();
	}

	/**
	 * Parses 'r,g,b'; fewer than three fields give white.
	 */
	private void setColor(Graphics g,String Rgb){
		String[] RGB=Rgb.split(",");
		int R,G,B;
		if (RGB.length<3){
			R=255;
			G=255;
			B=255;
		}else {
			R=Integer.parseInt(RGB[0]);
			G=Integer.parseInt(RGB[1]);
			B=Integer.parseInt(RGB[2]);
		}

		g.setColor(new Color(R,G,B));
	}

	/**
	 * Splits each block at the thick-range edges (thickStart and thickStop relative to the feature
	 * start), so that draw_bed can size each piece by whether it lies inside the thick range.
	 * Example: block 0 with length 100 and thick range 30..200 gives (0,30) and (30,70); with
	 * thick range 30..60 it gives (0,30), (30,30) and (60,40). A block that crosses neither edge
	 * is kept whole.
	 */
	ArrayList<block> sepreate_block_on_UTR(bed bed){
		int UTR_left=bed.thickStart-(int) bed.loci.x1;
		int UTR_right=bed.thickStop-(int) bed.loci.x1;

		int[] length_block=new int[bed.blockCount];
		int[] start_block=new int[bed.blockCount];
		String parts[];

		// Sizes and starts are read for exactly blockCount entries each.
		parts=bed.blockSizes.split(",");
		for (int i=0; i<bed.blockCount; i++)
			length_block[i]=Integer.parseInt(parts[i]);

		parts=bed.blockStarts.split(",");
		for (int i=0; i<bed.blockCount; i++)
			start_block[i]=Integer.parseInt(parts[i]);

		ArrayList<block> blocks = new ArrayList<>();
		for (int i=0; i<bed.blockCount; i++){
			if (start_block[i]<UTR_left && UTR_left<start_block[i]+length_block[i]){
				if (start_block[i]+length_block[i]<UTR_right){
					blocks.add(new block(start_block[i],UTR_left-start_block[i]));
					blocks.add(new block(UTR_left,length_block[i]-(UTR_left-start_block[i])));
				}else{
					blocks.add(new block(start_block[i],UTR_left-start_block[i]));
					blocks.add(new block(UTR_left,UTR_right-UTR_left));
					blocks.add(new block(UTR_right,length_block[i]-(UTR_right-start_block[i])));
				}
			}else{
				if (start_block[i]<UTR_right && UTR_right<start_block[i]+length_block[i]){
					blocks.add(new block(start_block[i],UTR_right-start_block[i]));
					blocks.add(new block(UTR_right,length_block[i]-(UTR_right-start_block[i])));
				}else
					blocks.add(new block(start_block[i],length_block[i]));
			}			
		}
		return blocks;
	}

	/**
	 * Maps a window-relative base range to pixel columns in place. Each end is multiplied by
	 * ratio; the start is clamped to 0 and shifted by LEFT_MARGIN, and the end gets LEFT_MARGIN
	 * and is clamped to the image width. The result is at least 1 pixel wide. Example: ratio 0.01,
	 * LEFT_MARGIN 100, width 800 and range 5000..5050 give 150..151.
	 */
	private void loci2pos(locus_range range){
		long x1=range.x1;
		long x2=range.x2;

		long xx1=  (long) (x1*genome.ratio);	
		// A range starting past the width, tested before LEFT_MARGIN is added, or ending before 0,
		// sets x1 to -1, which callers treat as not visible.
		if (xx1>getWidth()){
			range.x1=-1;
			return;
		}

		xx1=Math.max(0, xx1)+ genome.LEFT_MARGIN;


		long xx2= (long) (x2*genome.ratio);
		if (xx2< 0){
			range.x1= -1;
			return;

		}

		xx2=Math.min(xx2+genome.LEFT_MARGIN,getWidth());
		range.x1=xx1;
		range.x2=Math.max(xx1+1, xx2);
	}
}
