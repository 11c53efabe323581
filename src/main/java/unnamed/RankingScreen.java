/*
 * Shows a page of high-score rows fetched from a server and pages through them. The first tick
 * posts a request built by fetchRanks. onSuccess passes the reply to applyRanks, which refills the
 * ScrollTable with an optional Previous row, one row per entry and a Next row. Selecting Previous
 * or Next sets startRank and scrollMode and fetches again. applyRanks uses scrollMode to place the
 * selection, and onSuccess then resets it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RankingScreen extends Actor implements HttpCallback {

	public HttpPoster		requester		= null;
	public boolean			needsFetch		= false;

	/**
	 * Start rank of the page now shown, copied from startRank by applyRanks. 0 means the first
	 * page, which has no Previous row.
	 */
	private int		ownRank			= 0;
	public ScrollTable		list			= null;

	// 0: normal, 1: next page requested, 2: previous page requested
	public short			scrollMode		= 0;

	/**
	 * Rank offset sent with the next request.
	 */
	public int				startRank		= 0;



	/**
	 * Example: a 176x208 screen gives a 166-wide panel with columns 35, 96 and 35, and 173 / 11 =
	 * 15 slots. needsFetch makes the first tick call send the request.
	 */
	public RankingScreen(GameScreen level, HttpPoster requester, int rank, int selected)  {
	    super(level);
	    this.requester = requester;
		needsFetch	   = true;


		int panelWidth, panelHeight;
		panelWidth	= level.screenWidth - 10;
		panelHeight = level.screenHeight - 35;

		int itemHeight = 11;
		int amountOfSlots = panelHeight / itemHeight;
		int[] widths = new int[] { 35, panelWidth - 35 - 35, 35 };
	    this.list = new ScrollTable(level, level.text, amountOfSlots, widths.length, widths, itemHeight, panelWidth, 5, 20);

		startRank = rank;
		this.list.selected = selected;
	}



	/**
	 * Asks for visibleRows - 1 entries starting at startRank, one value per line.
	 */
	public final void fetchRanks()	{
		try{
			EscapedWriter	msg = new EscapedWriter();

			msg.appendLine("Get10");
			msg.appendLine("FB_RANK");
			msg.appendLine("" + startRank);
			msg.appendLine( ""+ (this.list.visibleRows-1 ));
			msg.appendLine(level.text.locale);

	        level.openWaitDialog();

	        // the reply arrives through onSuccess / onFailure
	        String content = msg.getText();
			requester.post( content, this);
		}catch(Exception e){
			level.showMessage( level.text.getEncoded( LocalizedText.STR_SERVER_ERROR ));
		}
	}



	public final boolean tick() {
		// Cleared after the call, so the screen sends this request only once.
		if ( this.needsFetch )	{
			fetchRanks();
		    this.needsFetch = false;
		}

		return true;
	}



	/**
	 * Row 0 is the Previous row only when ownRank is not 0, and the last row is always Next.
	 * Example: with 15 visible rows, a page starting at 28 fetches the previous page from 14 or
	 * the next from 42; a start below 0 becomes 0.
	 */
	public final void scrollRanks()	{

		if(this.list.selected == 0 && this.ownRank != 0)	{
			this.startRank = this.ownRank - ( this.list.visibleRows -1 );
			if (this.startRank < 0)
				this.startRank = 0;

			this.scrollMode = 2;
			fetchRanks();
		}
		else if (this.list.selected == this.list.rows.size()-1)	{

			this.startRank = this.ownRank + ( this.list.visibleRows -1 );
			this.scrollMode = 1;
			fetchRanks();
		}

		else	{
			showEntry( list.selected);
		}
	}



	public final void showEntry(int selected)	{
			LocalizedText text = level.text;
			byte[][] data;

			// Details are shown only for rows whose rank, nick and score cells are all set, which
			// excludes the Previous and Next rows.
			if( selected >=0 && selected < this.list.rows.size() ) {
				data = (byte[][])this.list.rows.elementAt(selected);

				if(data != null)	{
					if(data[0] != null && data[1] != null && data[2] != null)
				    	 try{
				    		 String tmp = "NICK: " + text.decode(data[1]);
				    		 tmp += "\n";
				    		 tmp += "RANK: " + text.decode(data[0]);
				    		 tmp += "\n";
				    		 tmp += "SCORE: " + text.decode(data[2]);

				    		 MessageBox messageBox = new MessageBox(level, (text.getEncoded(LocalizedText.STR_USER_INFO)), text.encode(tmp), 11);
				    		 level.overlays.addElement(messageBox);
				    	 }catch(Exception ex)	{}
				}
			}
	}



	/**
	 * FIRE acts on the selected row, UP and DOWN move the selection, and the right soft key
	 * returns to screen 5.
	 */
	public final void update(int keyAction, int keyCode) {

		if ( keyAction == Canvas.FIRE  )
			scrollRanks();

		else if(keyAction == Canvas.UP)
			this.list.scrollUp();

		else if(keyAction == Canvas.DOWN)
			this.list.scrollDown();

		// right soft key: back to the menu
		else if ( keyCode != -6 && keyCode != -21 && ( keyCode == -7 || keyCode == -22 ) ) {
			level.removeOverlay( this );
			level.openScreen(5, 1);
		}
	}


	public final void draw(Graphics g, int layerWidth, int layerHeight)	{
		level.drawPanel(g, 0, 0, layerWidth, layerHeight);

		int headlineTopMargin = 3;
		int footerTopMargin = 2;
		int borderBottomMargin = 20;
		int	cornerMargin = 3;

        g.setClip( 0, 0, layerWidth, layerHeight );

        LocalizedText text;
        text = level.text;

		//	HEADER
		// ********
        text.drawStringId(g, LocalizedText.STR_HIGH_SCORES, layerWidth/2, headlineTopMargin, Graphics.HCENTER );
		this.list.draw( g, layerWidth, layerHeight);

		//	FOOTER
		// ********
		level.numberFont.drawCell( g, layerWidth - borderBottomMargin - cornerMargin - 3, layerHeight - borderBottomMargin + footerTopMargin, 13, 0);
		// The Back label sits at the bottom right, 20 pixels above the bottom edge.
		text.drawStringId(g, LocalizedText.STR_BACK, layerWidth - borderBottomMargin - cornerMargin, layerHeight - borderBottomMargin, Graphics.HCENTER );
	}



	/**
	 * Reads a count line, then for each entry a name line, a zero-based rank and a score, and
	 * formats rank + 1 and the score as text cells. A read error stops the filling and shows the
	 * server error text.
	 */
	private final void applyRanks(LineReader reader) {
		try	{
			LocalizedText text = level.text;
			int count;
			int i;

			this.list.clear();
			this.ownRank = this.startRank;

			if ( reader != null ) {
				i = 0;
				// number of entries that follow
				count = reader.readInt();
				String playerName;

				if(this.ownRank != 0)	{
					int row = this.list.addRow( null );
					this.list.setCell(row, 1, text.getEncoded( LocalizedText.STR_PREVIOUS ) );
				}

				for (i=0; i<count; i++) {
					playerName = reader.readLine();
					int lineInt = reader.readInt();
					lineInt++;		// ranks are shown starting at 1

					int score  = reader.readInt();

					String sNum = "" + lineInt;

					int row = this.list.addRow( text.encode( sNum ));
					this.list.setCell(row, 1, text.encode( playerName ));

					sNum = "" + score;
					this.list.setCell(row, 2, text.encode( sNum ));
				}

				int row = this.list.addRow( null );
				this.list.setCell(row, 1, text.getEncoded( LocalizedText.STR_NEXT ) );


				// After Next the view starts at the top. After Previous the selection goes to the
				// last row and the window ends there. Example: 17 rows with 15 visible give
				// firstVisible 2.
				if(this.scrollMode == 1)	{
					this.list.selected = 0;
					this.list.firstVisible = 0;
				}
				else if(this.scrollMode == 2)	{
					this.list.selected = this.list.rows.size()-1;
					this.list.firstVisible = this.list.rows.size() - this.list.visibleRows;
					if(this.list.firstVisible < 0)	{
						this.list.firstVisible = 0;
					}
				}
			}
		}
		catch( Exception ex )
		{
			level.showMessage( level.text.getEncoded( LocalizedText.STR_SERVER_ERROR ));
		}
	}


// Callback
   public final void onSuccess(String httpContent) {
		synchronized (level) {
			level.closeDialog();

			String lineString;
			LineReader reader = new LineReader(httpContent);
			lineString = reader.readLine();


			// Any other first line is ignored; scrollMode is reset after every reply.
			if ( ("Get10-OK").equals(lineString) )		{
				applyRanks(reader);
			}
			else if ( ("Error").equals(lineString) ){

				lineString = reader.readLine();

				if(lineString != null)	{
					level.showMessage( level.text.encode( lineString.toUpperCase() ) );
				}
				else
				{
					level.showMessage( level.text.getEncoded(LocalizedText.STR_SERVER_ERROR ) );
				}
			}
			scrollMode = 0;
		}
	}



	/**
	 * Shows the failure text in upper case and resets scrollMode.
	 */
	public final void onFailure( String msg ) {
		synchronized (level) {
			level.showMessage( level.text.encode(msg.toUpperCase()) );
			scrollMode = 0;
		}
	}


}
