/*
 * Player ship that orbits the screen centre, turning in 8-step increments on key presses, and
 * draws its sprite, shield, flames and status effects. state selects the behaviour. In state 1 it
 * orbits and checks hits, in 3 it spins back to angle 0, and in 4 it moves on a quarter arc around
 * the bottom-right corner. In 2 nothing is drawn or moved and keys are ignored, in 5 it follows a
 * path read from a resource, and in 6 it holds the path's end. update runs tickTimers first, which
 * re-sends held keys to onKeyPressed; draw then shows what update left.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayerShip {

	public int screenX = 0;
	public int screenY = 0;
	public int centerX = 0;
	public int centerY = 0;
	/**
	 * Angle in 256 steps per turn. Key handling keeps it within -255..255, and draw folds
	 * negatives into 0..255.
	 */
	public int angle = 0;
	public int radius = 28;

	private GameScreen game = null;
	public volatile int[] keyHold = new int[4];
	public int holdFrames = 1;
	public int animFrame = 0;
 
	public SpriteSheet sprite = null;
	public SpriteSheet altSprite = null;
	public SpriteSheet pathSprite = null;

	public int state = 1;
	public static int slotCount = 4;

	public int shieldCount = 0;
	public boolean flash = false;
	public int bombCount = 0;
	public int cooldown = 0;
	public int invulnerable = 0;

	public byte[][] path = null;
	public int pathLength = 0;
	public int pathIndex = 0;
	/**
	 * loadFrames receives these four rows; states 5 and 6 draw frames 0 to 3 of the resulting
	 * sheet.
	 */
	public int[][] spriteOffsets = new int[][]{{0, 0, 40, 20}, {0, 20, 25, 8}, {40, 0, 8, 11}, {40, 11, 5, 8}};
	/**
	 * Cycles 0..3 each update. drawEffect shows an effect only when frame equals its type, so the
	 * four effects take turns, each on one update in four.
	 */
	public int frame = 0;
	public int offsetIndex = 0;
	/**
	 * Pairs of radial offset and angle offset that drawEffect steps through, one per update, to
	 * jitter the effect cell near the orbit.
	 */
	public int[][] offsets = new int[][]{{-6, -8}, {-5, -6}, {-4, -5}, {-4, -1}, {-4, 4}, {-5, 3}, {-6, 8}, {0, 0}, {-14, 1}};

	public PlayerShip(GameScreen game) {
		this.game = game;
	}

	/**
	 * Puts the ship on a circle 10 px inside half the width, with angle 0 at the bottom. The
	 * second sheet holds frames for the second half turn. If it fails to load, the main sheet is
	 * cut with 64 instead of 32 over angleStepsPerColumn.
	 */
	public final void reset() {
		int columns;
		this.angle = 0;
		this.centerX = this.game.screenWidth / 2;
		this.centerY = this.game.screenHeight / 2;
		this.radius = this.game.screenWidth / 2 - 10;
		this.screenX = this.centerX + FixedTrig.mulSin(this.radius, this.angle);
		this.screenY = this.centerY + FixedTrig.mulCos(this.radius, this.angle);
		this.state = 1;
		this.pathSprite = null;
		// Sheets load once and are kept across resets; loadPath nulls them so the next reset loads
		// them again.
		if (this.altSprite == null) {
			this.altSprite = this.game.createSprite();
			columns = 32 / this.game.angleStepsPerColumn;
			this.altSprite.loadGrid("/Proto_cadrs_M.png", columns, 4);
			if (this.altSprite.image == null) {
				this.altSprite = null;
			}
		}

		if (this.sprite == null) {
			this.sprite = this.game.createSprite();
			if (this.altSprite != null) {
				columns = 32 / this.game.angleStepsPerColumn;
				this.sprite.loadGrid("/Proto_cadrs.png", columns, 4);
			} else {
				columns = 64 / this.game.angleStepsPerColumn;
				this.sprite.loadGrid("/Proto_cadrs.png", columns, 4);
			}
		}

	}

	public final void loadPath(String resource) {
		// Path mode is set before reading, so state is 5 even if the table fails to load.
		this.state = 5;
		this.path = GameScreen.readResourceTable(resource);
		if (this.path != null) {
			this.pathLength = this.path.length;
			this.pathIndex = 0;
			this.sprite = null;
			this.altSprite = null;
			this.pathSprite = new SpriteSheet();
			if (this.pathSprite != null) {
				this.pathSprite.loadFrames("/Proto2.png", this.spriteOffsets);
			}
		}

	}

	public final void spawnShots() {
		// Four shots at radius screenWidth/2 - 6, at 4 and 8 steps to either side of the ship's
		// angle.
		int[][] shotTable = new int[][]{{this.game.screenWidth / 2 - 6, this.angle + 4}, {this.game.screenWidth / 2 - 6, this.angle - 4}, {this.game.screenWidth / 2 - 6, this.angle + 8}, {this.game.screenWidth / 2 - 6, this.angle - 8}};

		for (int i = 0; i < shotTable.length; ++i) {
			ShotEffect shot = new ShotEffect(this.game,
					this.game.blastSprite, this.game.fireSprite);
			// rotateX(0, r, a) is -mulSin(r, a) and rotateY(0, r, a) is mulCos(r, a), the same
			// point update computes for the ship with -angle. Each shot therefore lies 4 px
			// further out than the ship along its own angle.
			shot.screenX = FixedTrig.rotateX(0, shotTable[i][0],
					shotTable[i][1]);
			shot.screenY = FixedTrig.rotateY(0, shotTable[i][0],
					shotTable[i][1]);
			shot.screenX = this.centerX - 5 + shot.screenX;
			shot.screenY = this.centerY - 5 + shot.screenY;
			this.game.bullets.addElement(shot);
			shot.stop(true);
		}

	}

	public final void draw(Graphics g) {
		int col;
		int row;
		if ((this.state == 1 || this.state == 3 || this.state == 4)
				&& g != null) {
			if (this.sprite != null) {
				// Normalizes angle in place, turning -8 into 248, so update sees the folded value
				// afterwards.
				if (this.angle < 0) {
					this.angle = 256 + this.angle % 256;
				}

				// Each sheet row spans 32 steps, one column per angleStepsPerColumn steps: angle 40 with
				// angleStepsPerColumn 2 is column 4, row 1. The second half turn reverses the rows and
				// mirrors the columns.
				if (this.angle < 128) {
					col = this.angle % 32 / this.game.angleStepsPerColumn;
					row = this.angle / 32;
					this.sprite.drawCell(g, this.screenX - 20,
							this.screenY - 20, col, row);
				} else {
					// With angleStepsPerColumn 2, angle 130 gives column 1, row 3. Mirrored, that
					// is column 14 of the 16-column second sheet, or 30 of the 32-column main
					// sheet.
					col = (this.angle - 128) % 32 / this.game.angleStepsPerColumn;
					row = 3 - (this.angle - 128) / 32;
					if (this.altSprite != null) {
						col = this.altSprite.columns - 1 - col;
						this.altSprite.drawCell(g, this.screenX - 20,
								this.screenY - 20, col, row);
					} else {
						col = this.sprite.columns - 1 - col;
						this.sprite.drawCell(g, this.screenX - 20,
								this.screenY - 20, col, row);
					}
				}
			}

			// Each hit takes one from shieldCount instead of the ship. flash
			// lasts a single drawn frame.
			if (this.shieldCount > 0) {
				// draw leaves this clip on g, so everything drawn after it in this call, effects
				// and flames included, falls inside the 41 by 41 square.
				g.setClip(this.screenX - 21, this.screenY - 21, 41, 41);
				if (this.flash) {
					g.setColor(16777215);
				} else {
					g.setColor(7835809);
				}
				g.drawArc(this.screenX - 21, this.screenY - 21, 40, 40, 0,
						360);
				g.drawArc(this.screenX - 12, this.screenY - 16, 20, 30, 90,
						45);
				g.drawArc(this.screenX - 13, this.screenY - 16, 20, 31, 90,
						45);
				if (this.flash) {
					this.flash = false;
					if (this.game.shieldSprite != null) {
						this.game.shieldSprite.drawCell(g, this.screenX
								- 21 + 4, this.screenY - 21
								+ 7, 0, 0);
					}
				}
				this.drawEffect(g, 1);
			}

			if (this.bombCount > 0) {
				this.drawEffect(g, 2);
			}

			if (this.cooldown > 0) {
				this.drawEffect(g, 0);
			}

			if (this.invulnerable > 0) {
				this.drawEffect(g, 3);
			}
		}

		if ((this.state == 1 || this.state == 3)
				&& this.game.fireSprite != null) {
			// animFrame cycles 0, 1, 2 each draw, and flames are drawn only for 0 and 1, so they
			// vanish one draw in three.
			++this.animFrame;
			if (this.animFrame > 2) {
				this.animFrame = 0;
			}

			int leftSlotX = this.game.screenWidth / 2 - 6;
			int rightSlotX = this.game.screenWidth / 2 - 6;
			// Flames sit where the first two shots of spawnShots would, 4 steps either side of the
			// ship.
			int leftX = FixedTrig.rotateX(0, leftSlotX, this.angle + 4);
			int leftY = FixedTrig.rotateY(0, leftSlotX, this.angle + 4);
			int rightX = FixedTrig.rotateX(0, rightSlotX, this.angle - 4);
			int rightY = FixedTrig.rotateY(0, rightSlotX, this.angle - 4);
			if (this.animFrame < 2) {
				this.game.fireSprite.drawCell(g, this.centerX + leftX - 5,
						this.centerY + leftY - 5, this.animFrame, 0);
				this.game.fireSprite.drawCell(g, this.centerX + rightX - 5,
						this.centerY + rightY - 5, this.animFrame, 0);
			}
		}

		if (this.state == 5 || this.state == 6) {
			// col is reused as the top of a 128 px tall band centred vertically; screenHeight 160
			// gives 16.
			col = (this.game.screenHeight - 128) / 2;

			this.pathSprite.drawFrame(g, this.screenX,
					this.game.screenHeight / 2 + 20, 1);
			this.pathSprite.drawFrame(g, this.screenX, col + this.screenY,
					0);
			// Frames 2 and 3 appear over the last 8 path points and keep showing once state is 6,
			// since pathIndex then stays at the end.
			if (this.pathIndex >= this.pathLength - 8
					&& (this.game.state == GameScreen.stateFadeIn || this.state == 6) 
					) {
				this.pathSprite.drawFrame(g, this.screenX + 18, col
						+ this.screenY + 13, 2);
				this.pathSprite.drawFrame(g, this.screenX + 1, col
						+ this.screenY + 16, 3);
			}
		}

	}

	public final void drawEffect(Graphics g, int type) {
		if (this.game.fireSprite != null) {
			int radialOffset = this.offsets[this.offsetIndex][0];
			int effectAngle = this.angle
					+ this.offsets[this.offsetIndex][1];
			int rotX = FixedTrig.rotateX(0, this.game.screenWidth / 2
					+ radialOffset, effectAngle);
			int rotY = FixedTrig.rotateY(0, this.game.screenWidth / 2
					+ radialOffset, effectAngle);
			int x = this.centerX - 5 + rotX;
			int y = this.centerY - 5 + rotY;
			// Types 0 to 3 map to fireSprite cells (2,0), (2,1), (3,0) and (3,1). draw passes 0
			// for cooldown, 1 for shield, 2 for bombs and 3 for invulnerable.
			if (this.frame == type) {
				if (type == 0) {
					this.game.fireSprite.drawCell(g, x, y, 2, 0);
				} else if (type == 1) {
					this.game.fireSprite.drawCell(g, x, y, 2, 1);
				} else if (type == 2) {
					this.game.fireSprite.drawCell(g, x, y, 3, 0);
				} else if (type == 3) {
					this.game.fireSprite.drawCell(g, x, y, 3, 1);
				}
			}

		}
	}

	public final boolean update() {
		this.tickTimers();
		if (this.state == 1) {
			// LEFT adds 8 to angle, so eight presses from 0 reach 64, and sin(-64) puts the ship
			// at centerX - radius, the left of the circle.
			this.screenX = this.centerX
					+ FixedTrig.mulSin(this.radius, -this.angle);
			this.screenY = this.centerY
					+ FixedTrig.mulCos(this.radius, -this.angle);
			if (this.shieldCount > 0) {
				if (this.game.checkCollision(this.screenX,
						this.screenY, 8, 8, 1)) {
					this.flash = true;
					--this.shieldCount;
				}
			} else if (this.game.checkCollision(this.screenX,
					this.screenY, 8, 8, 1)) {
				this.state = 2;
				this.spawnShots();

				// All repeat slots go to -1 so no held key keeps repeating after the hit.
				for (int i = 0; i < this.keyHold.length; ++i) {
					this.keyHold[i] = -1;
				}

				this.game.loseLife();
			}
		}

		// The state checks run in sequence, so a change made by one branch runs the next branch in
		// the same update: state 3 turning into 4 places the ship on the corner arc at once.
		if (this.state == 3) {
			this.screenX = this.centerX
					+ FixedTrig.mulSin(this.radius, -this.angle);
			this.screenY = this.centerY
					+ FixedTrig.mulCos(this.radius, -this.angle);
			// Spins back 8 steps per update. From 200 it takes 24 updates to reach 8, and one more
			// snaps to 0 and switches to state 4.
			if (this.angle > 8) {
				this.angle -= 8;
			} else if (this.angle < -8) {
				this.angle += 8;
			} else {
				this.angle = 0;
				this.centerX = this.game.screenWidth;
				this.centerY = this.game.screenHeight;
				this.state = 4;
			}
		}

		if (this.state == 4) {
			// Around the bottom-right corner, angle 0 is radius px left of it and 64 is radius px
			// above it. The update after 64 is placed sets state 2 and starts the game's fade-in.
			this.screenX = this.centerX
					- FixedTrig.mulCos(this.radius, this.angle);
			this.screenY = this.centerY
					- FixedTrig.mulSin(this.radius, this.angle);
			if (this.angle < 64) {
				this.angle += 8;
			} else {
				this.state = 2;
				this.game.state = GameScreen.stateFadeIn;
			}
		}

		if (this.state == 5) {
			if (this.pathIndex < this.pathLength - 1) {
				// The pre-increment makes the first update use row 1. Signed byte rows are shifted
				// by screenWidth/2 - 8 and by 38.
				++this.pathIndex;
				this.screenX = this.path[this.pathIndex][0]
						+ this.game.screenWidth / 2 - 8;
				this.screenY = this.path[this.pathIndex][1] + 38;
			} else {
				this.state = 6;
				if (this.game.state == GameScreen.stateFadeIn) {
					this.game.openLevelIntro();
				} else if (this.game.state == GameScreen.stateScoreboard) {
					this.game.state = GameScreen.stateFadeOut;
				}
			}
		}

		++this.frame;
		if (this.frame >= 4) {
			this.frame = 0;
		}

		++this.offsetIndex;
		if (this.offsetIndex >= this.offsets.length) {
			this.offsetIndex = 0;
		}

		if (this.cooldown > 0) {
			--this.cooldown;
		}

		if (this.invulnerable > 0) {
			--this.invulnerable;
		}

		return true;
	}

	public final void onKeyPressed(int keyCode) {
		// State 2 ignores keys; states other than 1 and 2 only clear the repeat slots.
		if (this.state != 2) {
			if (this.state == 1) {
				switch (keyCode) {
				case Canvas.UP:
					this.keyHold[2] = this.holdFrames;
					return;
				case Canvas.LEFT:
					this.keyHold[0] = this.holdFrames;
					this.keyHold[1] = -1;
					this.angle += 8;
					// The remainder keeps the sign, so angle stays within -255..255; RIGHT from 0
					// gives -8.
					this.angle %= 256;
					return;
				case Canvas.RIGHT:
					this.keyHold[1] = this.holdFrames;
					this.keyHold[0] = -1;
					this.angle -= 8;
					this.angle %= 256;
					return;
				case Canvas.DOWN:
					this.keyHold[3] = this.holdFrames;
					return;
				case Canvas.FIRE:
					if (this.bombCount > 0) {
						this.game.fireAimedShot(this.radius - 6,
								this.angle, -2);
						--this.bombCount;
						return;
					}
					this.game.fireShot(this.radius - 6,
							this.angle, -4, 0);
					return;
				default:
					return;
				}
			} else {
				for (int i = 0; i < this.keyHold.length; ++i) {
					this.keyHold[i] = -1;
				}

			}
		}
	}

	public final void onKeyReleased(int keyCode) {
		switch (keyCode) {
		case Canvas.UP:
			this.keyHold[2] = -1;
			return;
		// LEFT also clears slot 1 by falling through to the end. RIGHT clears only slot 1.
		case Canvas.LEFT:
			this.keyHold[0] = -1;
			break;
		case Canvas.RIGHT:
			break;
		// DOWN falls through to default and returns without touching slot 1.
		case Canvas.DOWN:
			this.keyHold[3] = -1;
		default:
			return;
		}

		this.keyHold[1] = -1;
	}

	public final void tickTimers() {
		// Auto-repeat. Slots 0..3 serve LEFT, RIGHT, UP and DOWN. When a count reaches 0 the press is
		// re-sent, which reloads holdFrames, so a held key repeats every holdFrames updates. A
		// value of -1 means released.
		if (this.keyHold[0] > 0) {
			// With holdFrames 1, a held LEFT turns 8 steps every update, a full turn in 32
			// updates.
			--this.keyHold[0];
			if (this.keyHold[0] <= 0) {
				this.onKeyPressed(Canvas.LEFT);
			}
		}

		if (this.keyHold[1] > 0) {
			--this.keyHold[1];
			if (this.keyHold[1] <= 0) {
				this.onKeyPressed(Canvas.RIGHT);
			}
		}

		if (this.keyHold[2] > 0) {
			--this.keyHold[2];
			if (this.keyHold[2] <= 0) {
				this.onKeyPressed(Canvas.UP);
			}
		}

		if (this.keyHold[3] > 0) {
			--this.keyHold[3];
			if (this.keyHold[3] <= 0) {
				this.onKeyPressed(Canvas.DOWN);
			}
		}

	}
}
