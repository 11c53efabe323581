/*
 * Overlay showing the player's nick, rank, best score and online status above a vertical menu of
 * buttons. update moves the selection, and FIRE calls activate. activate either posts the best
 * score through level.network or replaces this overlay with a ranking, account or other screen.
 * The server's reply arrives through onSuccess or onFailure on the poster's thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Overlay offering submit, ranking and back when level.onlineStatus is 1, else account and back.
 * selected indexes options, whose length is the option count.
 */
public final class RankScreen extends Actor implements HttpCallback {

	public int[] options = null;
	public int selected = 0;
	public boolean extended = false;
	public HttpPoster poster = null;

	public RankScreen(GameScreen level, HttpPoster poster) {
		super(level);
		this.poster = poster;
		// Fixed at construction, so a later change of onlineStatus does not change this menu.
		this.extended = this.level.onlineStatus == 1;
		if (this.extended) {
			this.options = new int[3];
		} else {
			this.options = new int[2];
		}
	}

	public final boolean tick() {
		return true;
	}

	public final void update(int action, int keyCode) {
		// UP and LEFT move up and RIGHT and DOWN move down, wrapping at both ends. FIRE activates.
		switch (action) {
		case Canvas.UP:
		case Canvas.LEFT:
			--this.selected;
			if (this.selected <= -1) {
				this.selected = this.options.length - 1;
			}
			return;
		case Canvas.RIGHT:
		case Canvas.DOWN:
			++this.selected;
			if (this.selected >= this.options.length) {
				this.selected = 0;
			}
			return;
		case Canvas.FIRE:
			this.activate();
		default:
		}
	}

	public final void submitScore() {
		if (this.level.network != null) {
			try {
				EscapedWriter writer = new EscapedWriter();
				// The request is four lines: a command, a fixed tag, the best score and the text
				// locale.
				writer.appendLine("PostMy");
				writer.appendLine("FB_RANK");
				writer.appendLine(String.valueOf(this.level.bestScore));
				writer.appendLine(this.level.text.locale);
				// The wait dialog opens before posting, and onSuccess closes it when the reply
				// arrives.
				this.level.openWaitDialog();
				String data = writer.getText();
				this.level.network.post(data, this);
			} catch (Exception ex) {
				return;
			}
		}

	}

	public final void activate() {
		RankingScreen ranking;
		// Indexes follow the button order in draw: extended has submit, ranking and back;
		// otherwise account and back.
		if (this.extended) {
			switch (this.selected) {
			case 0:
				// The screen stays open until the reply replaces it.
				this.submitScore();
				return;
			case 1:
				// Each branch removes this overlay before adding or opening the next one.
				this.level.removeOverlay(this);
				ranking = new RankingScreen(this.level, this.poster, 0, 0);
				this.level.overlays.addElement(ranking);
				return;
			case 2:
				this.level.removeOverlay(this);
				this.level.openScreen(4, 2);
			default:
				return;
			}
		} else {
			switch (this.selected) {
			case 0:
				this.level.removeOverlay(this);
				short mode = 6;
				// Mode 7 when the player already has a name, 6 when it is empty.
				if (this.level.playerName.compareTo("") != 0) {
					mode = 7;
				}
				AccountScreen account = new AccountScreen(this.level,
						this.poster, mode, this.level.text.starCode);
				this.level.overlays.addElement(account);
				return;
			case 1:
				this.level.removeOverlay(this);
				this.level.openScreen(4, 2);
			default:
			}
		}
	}

	public final void draw(Graphics g, int width, int height) {
		this.level.drawPanel(g, 0, 0, width, height);
		g.setClip(0, 0, width, height);
		int boxX = 0;
		LocalizedText t = this.level.text;
		t.drawStringId(g, LocalizedText.STR_HIGH_SCORES, width / 2, 3, 1);
		// drawStringId's return value is used as the x where the value after each label starts.
		int labelX = t.drawStringId(g, LocalizedText.STR_NICK, 10, 20, 4);
		if (this.level.playerName != null
				&& this.level.playerName.length() != 0) {
			t.drawString(g, this.level.playerName, 0, -1, labelX, 20, 4);
		} else {
			t.drawStringId(g, LocalizedText.STR_NOT_REGISTERED, labelX, 20, 4);
		}

		labelX = t.drawStringId(g, LocalizedText.STR_RANK, 10, 30, 4);
		t.drawBytes(
				g,
				t.encode(String.valueOf(this.level.playerRank)),
				0, -1, labelX, 30, 4);
		labelX = t.drawStringId(g, LocalizedText.STR_OWN_RECORD, 10, 40, 4);
		t.drawBytes(
				g,
				t.encode(String.valueOf(this.level.bestScore)),
				0, -1, labelX, 40, 4);
		// The status text id is offset by onlineStatus.
		t.drawStringId(g, LocalizedText.STR_STATUS_OFFLINE
				+ this.level.onlineStatus, 10,
				50, 4);
		// Buttons are 80 by 12, 5 px from the right edge and 15 px apart from y 65. The one whose
		// index equals selected gets true as drawTextBox's last argument.
		boxX = width - 85;
		byte[] label = null;
		if (this.extended) {
			label = t.getEncoded(LocalizedText.STR_POST_MY_BEST);
			this.level.drawTextBox(g, boxX, 65, 80, 12, label,
					this.selected == 0);
			label = t.getEncoded(LocalizedText.STR_TOP_RATINGS);
			this.level.drawTextBox(g, boxX, 80, 80, 12, label,
					this.selected == 1);
			label = t.getEncoded(LocalizedText.STR_BACK);
			this.level.drawTextBox(g, boxX, 95, 80, 12, label,
					this.selected == 2);
		} else {
			label = t.getEncoded(LocalizedText.STR_GO_ONLINE);
			this.level.drawTextBox(g, boxX, 65, 80, 12, label,
					this.selected == 0);
			label = t.getEncoded(LocalizedText.STR_BACK);
			this.level.drawTextBox(g, boxX, 80, 80, 12, label,
					this.selected == 1);
		}

	}

	/**
	 * Runs on the poster's thread, hence the lock on level. The reply must start with the line
	 * PostMy-OK, followed by the top rate and own rate. playerRank becomes the place drawn on screen, so
	 * a rate of 0 shows place 1.
	 */
	public final void onSuccess(String result) {
		synchronized (this.level) {
			this.level.closeDialog();
			LineReader reader = new LineReader(result);
			if ("PostMy-OK".equals(reader.readLine()))
			{

				// The top rate is read before the own rate, and both go to the new RankingScreen.
				int topRate = reader.readInt();
				int myRate = reader.readInt();
				this.level.playerRank = myRate + 1;
				this.level.removeOverlay(this);
				RankingScreen ranking = new RankingScreen(
						this.level, this.poster, topRate,
						myRate);
				this.level.overlays.addElement(ranking);
			} else {
				this.level.showMessageById(LocalizedText.STR_SERVER_ERROR);
				System.out.print(result);

			}
		}
	}

	public final void onFailure(String error) {
		synchronized (this.level) {
			// A failure shows the same message as a rejected reply.
			this.level.showMessageById(LocalizedText.STR_SERVER_ERROR);
		}
	}
}
