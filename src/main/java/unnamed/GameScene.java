/*
 * Runs the game's frame loop and supplies its graphics: sprite sheets, per-theme backdrops,
 * bosses, bonuses, fire and menu panels. levelIndex % 6 picks one of six themes everywhere it is
 * used: the background image, the tile layer, the backdrop frames, layout and colours, and the
 * wave file. Each pass of run calls update under the scene's lock, repaints, starts any track that
 * playSound stored in pendingTrack during that pass, then waits out the rest of frameDelay.
 * animFrame flips between 0 and 1 on every update and chooses the animation row for bosses and
 * bonuses.
 */
package unnamed;

import fb.CWNPMIDlet;
import fb.CWTMIDLetMIDP2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameScreen
{  
  public GameScene(CWNPMIDlet _midlet) {
     super(_midlet);
     angleStepsPerColumn = 8;
  }
  
  /**
   * onStart runs on this thread before the first frame. The loop ends once thread no longer refers
   * to the running thread or canvas becomes null.
   */
  public final void run() {
     onStart();
     Thread runner = Thread.currentThread();
  
     while(runner == this.thread && this.canvas != null) {
        // Cleared before each frame, so only a track requested during this pass is started below.
        pendingTrack = -1;
        try {
           long ms = System.currentTimeMillis();
           boolean updated = false;
           if(!this.paused) {
              if(this.canvas.isShown()) {
                 synchronized(this) {
                    updated = this.update();
                 }
              } else {
                 // A hidden canvas pauses the scene, and nothing in this loop clears paused again.
                 this.paused = true;
              }
  
              if(updated && this.canvas.isShown()) {
                 this.canvas.repaint();
                 this.canvas.serviceRepaints();
              }
           }
  
           // The cast needs the MIDP 2 MIDlet; any exception, including ClassCastException, is
           // ignored.
           if(pendingTrack != -1) {
              try {
                 ((CWTMIDLetMIDP2)this.midlet).startTrack(pendingTrack);
              } catch (Exception ex) {
                 ;
              }
           }
  
           long elapsed;
           // For example, with frameDelay 50 and a 20 ms frame, the wait is 30 ms. wait must hold
           // this object's monitor, and a notify can end it early. An overrunning frame only
           // yields.
           if((elapsed = System.currentTimeMillis() - ms) < frameDelay) {
              synchronized(this) {
                 this.wait(frameDelay - elapsed);
              }
           } else {
              synchronized(this) {
                 ;
              }
  
              Thread.yield();
           }
        } catch (Exception ex) {
           // The error is printed and the loop goes on with the next frame.
           System.out.println("CWScene2D.run() Exception" + ex.toString());
        }
     }
  
  }
  
  public final SpriteSheet createSprite() {
     return new SpriteSheet2();
  }
  
  /**
   * bgImage is cleared and reloaded on every call, so a new level gets its theme image; levelIndex
   * 7 loads /Fon1.png. A failed load leaves it null. The sprite sheets load only while they are
   * null, and then they are kept.
   */
  public final void loadImages() {
     this.bgImage = null;
     if(this.bgImage == null) {
        try {
           this.bgImage = Image.createImage("/Fon" + this.levelIndex % 6 + ".png");
        } catch (Exception ex) {
           ;
        }
     }
  
     if(blastSprite == null) {
        blastSprite = this.createSprite();
        blastSprite.loadGrid("/BlastCadrs_idx.png", 4, 2);
     }
  
     if(numberFont == null) {
        numberFont = this.createSprite();
        numberFont.loadGrid("/numfont.png", 14, 1);
     }
  
     if(fireSprite == null) {
        fireSprite = this.createSprite();
        fireSprite.loadGrid("/fire.png", 7, 2);
     }
  
     if(bonusSprite == null) {
        bonusSprite = this.createSprite();
        bonusSprite.loadGrid("/Bonuses.png", 4, 2);
     }
  
     if(shieldSprite == null) {
        shieldSprite = this.createSprite();
        shieldSprite.loadGrid("/Shield.png", 1, 1);
     }
  
     if(menuSprite == null) {
        menuSprite = this.createSprite();
        menuSprite.loadGrid("/Menu.png", 4, 2);
     }
  
     // One frame list per theme, indexed by levelIndex % 6; the third value of each frame is used
     // as its width when centring in drawBackdrop.
     backdropFrames = new int[][][]{{{0, 0, 85, 35}, {0, 34, 26, 21}, {27, 34, 29, 15}, {58, 34, 27, 21}}, {{0, 0, 85, 35}, {0, 21, 59, 31}, {61, 21, 24, 12}}, {{0, 0, 85, 17}, {0, 17, 68, 18}, {68, 17, 17, 35}, {0, 35, 11, 14}, {11, 35, 19, 12}, {38, 31, 13, 25}}, {{0, 0, 85, 17}}, {{0, 0, 85, 14}, {0, 14, 38, 21}, {39, 14, 26, 15}}, {{0, 0, 85, 19}, {0, 19, 29, 52}, {29, 19, 21, 50}, {50, 19, 20, 26}, {0, 19, 29, 35}}};
     // per level theme: x, y and frame of each backdrop piece
     this.backdropLayout = new int[][][]{{{0, 28, 0}, {89, 82, 1}, {49, 99, 2}, {2, 95, 3}}, {{0, 43, 0}, {0, 60, 1}, {97, 56, 1}, {65, 93, 1}, {24, 91, 2}}, {{0, 50, 0}, {17, 55, 1}, {102, 55, 1}, {4, 51, 2}, {93, 96, 2}, {29, 72, 5}, {107, 80, 5}, {25, 89, 3}, {51, 114, 3}, {49, 99, 4}}, {{0, 81, 0}}, {{0, 57, 0}, {0, 88, 1}, {84, 93, 2}}, {{0, 53, 0}, {94, 72, 3}, {79, 31, 2}, {0, 30, 1}, {10, 92, 4}, {98, 31, 1}, {24, 27, 2}, {140, 78, 1}}};
     // Per theme, the four band colours of drawBackdrop, top to bottom, for bands 24, 8, 8 and
     // 88 pixels high.
     backdropColors = new int[][]{{16389264, 16720554, 16724923, 16729343}, {2042655, 4152127, 6591332, 9161867}, {16639612, 16638041, 16767795, 16765440}, {14674172, 13094880, 11712452, 9804453}, {16563450, 16351477, 16599031, 16711926}, {16771584, 16575819, 16380575, 16578770}};
  }
  
  /**
   * Does its work only while bullets is non-null and then nulls it, so later calls do nothing
   * until bullets is set again. Clearing wave lets loadStage build a new one, and clearing
   * blastSprite lets loadImages reload it. Setting scrollX to screenWidth gives drawBackdrop's
   * fills zero width at first.
   */
  public final void loadBackground() {
     if(bullets != null) {
        this.midlet.playSound(4);
        bullets.removeAllElements();
        bullets = null;
        wave = null;
        blastSprite = null;
        scrollX = this.screenWidth;
        int theme = this.levelIndex % 6;
        // Themes 1, 2 and 5 share the /Back1.bin map and use their own 3-by-1 image; themes 0, 3
        // and 4 have their own map and a 3-by-2 image. Theme 5, for example, loads Back1.bin with
        // Back5.png.
        if(theme != 0 && theme != 3 && theme != 4) {
           this.bgLayer = new TileLayer("/Back1.bin", this);
           this.bgLayer.loadSprite("/Back" + theme + ".png", 3, 1);
        } else {
           this.bgLayer = new TileLayer("/Back" + theme + ".bin", this);
           this.bgLayer.loadSprite("/Back" + theme + ".png", 3, 2);
        }
  
        backdropSprite = this.createSprite();
        // Needs backdropFrames, which loadImages fills, so loadImages must run first.
        backdropSprite.loadFrames("/H" + theme + ".png", backdropFrames[theme]);
     }
  }
  
  /**
   * A boss stage drops the alien sheet and loads the boss sheet; any other stage does the
   * opposite. The Wave object is reused while it is non-null.
   */
  public final void loadStage() {
     if(stage == bossStage) {
        alienSprite = null;
        if(bossSprite == null) {
           bossSprite = this.createSprite();
        }
  
        if(bossSprite != null) {
           bossSprite.loadGrid("/BossCadrs.png", 5, 2);
        }
     } else {
        bossSprite = null;
        if(alienSprite == null) {
           alienSprite = this.createSprite();
        }
  
        if(alienSprite != null) {
           alienSprite.loadGrid("/Alien1.png", 5, 1);
        }
     }
  
     if(wave == null) {
        wave = new Wave(this);
     }
  
     if(wave != null) {
        if(stage == bossStage) {
           wave.loadWave("/P" + this.levelIndex % 6 + ".bin", this.levelIndex);
        } else {
           // The count argument is 2 * (waveStep + 1): 2 on the first wave, 6 on the third.
           wave.loadTimedWave("/P" + this.levelIndex % 6 + ".bin", 2 * (this.waveStep + 1), this.levelIndex);
        }
     }
  
  }
  
  /**
   * animFrame goes 0, 1, 0, … before the inherited update runs.
   */
  public final boolean update() {
     ++animFrame;
     if(animFrame > 1) {
        animFrame = 0;
     }
  
     return super.update();
  }
  
  public final void drawBoss(Graphics _g, int _x, int _y, int _kind) {
     if(bossSprite != null) {
        // Centres the cell on the screen centre shifted by _x and _y. On a 176-by-208 screen with
        // a 40-by-30 cell and zero offsets, it is drawn at 68, 89.
        int x = this.screenWidth / 2 + _x - bossSprite.cellWidth / 2;
        int y = this.screenHeight / 2 + _y - bossSprite.cellHeight / 2;
        bossSprite.drawCell(_g, x, y, _kind, animFrame);
     }
  
  }
  
  public final void drawBonuses(Graphics _g, int _x, int _y, int _icon) {
     if(bonusSprite != null) {
        bonusSprite.drawCell(_g, _x, _y, _icon, animFrame);
     }
  
  }
  
  public final void drawFire(Graphics _g, int _x, int _y, int _frame, int _sprite) {
     if(fireSprite != null) {
        // Sprites 1 to 3 use columns 4 to 6 with _frame as the row; any other sprite uses column
        // _frame of row 0.
        if(_sprite == 1) {
           this.fireSprite.drawCell(_g, _x, _y, 4, _frame);
           return;
        }
  
        if(_sprite == 2) {
           this.fireSprite.drawCell(_g, _x, _y, 5, _frame);
           return;
        }
  
        if(_sprite == 3) {
           this.fireSprite.drawCell(_g, _x, _y, 6, _frame);
           return;
        }
  
        this.fireSprite.drawCell(_g, _x, _y, _frame, 0);
     }
  
  }
  
  /**
   * Paints from scrollX to the right edge. y centres a 128-pixel band made of 24, 8, 8 and 88
   * pixel stripes; a screen 208 high gives y = 40. Themes 0 and 1 tile their first piece under the
   * tile layer, and themes 2, 4 and 5 tile it over the layer. Theme 3 draws its centred piece both
   * under and over the layer.
   */
  public final void drawBackdrop(Graphics _g) {
     int theme = this.levelIndex % 6;
     int y = (this.screenHeight - 128) / 2;
     _g.setColor(0, 0, 0);
     _g.fillRect(this.scrollX, 0, this.screenWidth - this.scrollX, this.screenHeight);
     _g.setColor(this.backdropColors[theme][0]);
     _g.fillRect(this.scrollX, y, this.screenWidth - this.scrollX, 24);
     _g.setColor(this.backdropColors[theme][1]);
     _g.fillRect(this.scrollX, y + 24, this.screenWidth - this.scrollX, 8);
     _g.setColor(this.backdropColors[theme][2]);
     _g.fillRect(this.scrollX, y + 32, this.screenWidth - this.scrollX, 8);
     _g.setColor(this.backdropColors[theme][3]);
     _g.fillRect(this.scrollX, y + 40, this.screenWidth - this.scrollX, 88);
     if((theme == 0 || theme == 1) && this.backdropSprite != null && theme < this.backdropLayout.length) {
        // The first piece repeats every 85 pixels, the width of the first frame in backdropFrames.
        for(int xx = this.scrollX; xx < this.screenWidth; xx += 85) {
           this.backdropSprite.drawFrame(_g, xx + this.backdropLayout[theme][0][0], y + this.backdropLayout[theme][0][1], this.backdropLayout[theme][0][2]);
        }
     } else if(theme == 3 && this.backdropSprite != null && theme < this.backdropLayout.length) {
        int x = this.scrollX;
        _g.setColor(10927866);
        // Theme 3 also fills the lower 55 pixels of the band, plus a 26-by-44 block at the
        // player's screenX starting 84 pixels down.
        _g.fillRect(this.scrollX, y + 73, this.screenWidth - this.scrollX, 55);
        if(this.player != null) {
           _g.setColor(207758);
           _g.fillRect(this.player.screenX, y + 64 + 20, 26, 44);
        }
  
        // Centring example: screenWidth 176 and a frame width of 85 give scrollX + 88 - 42 =
        // scrollX + 46. This copy sits 14 pixels below the one drawn after the tile layer.
        this.backdropSprite.drawFrame(_g, x + this.backdropLayout[theme][0][0] + this.screenWidth / 2 - this.backdropFrames[theme][0][2] / 2, y + this.backdropLayout[theme][0][1] + 14, this.backdropLayout[theme][0][2]);
     }
  
     if(this.bgLayer != null) {
        this.bgLayer.draw(_g, this.scrollX, y, 0, 0, this.screenWidth, this.screenHeight);
     }
  
     if(theme == 3 && this.backdropSprite != null && theme < this.backdropLayout.length) {
        int x = this.scrollX;
        this.backdropSprite.drawFrame(_g, x + this.backdropLayout[theme][0][0] + this.screenWidth / 2 - this.backdropFrames[theme][0][2] / 2, y + this.backdropLayout[theme][0][1], this.backdropLayout[theme][0][2]);
     } else if((theme == 5 || theme == 4 || theme == 2) && this.backdropSprite != null && theme < this.backdropLayout.length) {
        for(int xx = this.scrollX; xx < this.screenWidth; xx += 85) {
           this.backdropSprite.drawFrame(_g, xx + this.backdropLayout[theme][0][0], y + this.backdropLayout[theme][0][1], this.backdropLayout[theme][0][2]);
        }
     }
  
     // Pieces from index 1 on are drawn once each at fixed offsets from scrollX, so they move with
     // the scroll.
     if(this.backdropSprite != null && theme < this.backdropLayout.length) {
        for(int i = 1; i < this.backdropLayout[theme].length; ++i) {
           this.backdropSprite.drawFrame(_g, this.scrollX + this.backdropLayout[theme][i][0], y + this.backdropLayout[theme][i][1], this.backdropLayout[theme][i][2]);
        }
  
     }
  }
  
  /**
   * Leaves the clip set to the panel rectangle. The fill draws cols + 1 by rows + 1 cells shifted
   * 5 pixels right, and the clip trims the overhang. With _w 100 and 16-pixel cells, cols is 6, so
   * 7 cells span 5 to 117 and are cut at 100. The edge, top and bottom cells are drawn over the
   * fill. Returns 40 whether or not menuSprite is loaded.
   */
  public final int drawPanel(Graphics _g, int _x, int _y, int _w, int _h) {
     if(menuSprite != null) {
        _g.setClip(_x, _y, _w, _h);
        int cellW = menuSprite.cellWidth;
        int cellH = menuSprite.cellHeight;
        int cols = _w / menuSprite.cellWidth;
        int rows = _h / menuSprite.cellHeight;
  
        int y;
        int x;
        for(y = 0; y < rows + 1; ++y) {
           for(x = 0; x < cols + 1; ++x) {
              menuSprite.drawCell(_g, _x + x * cellW + 5, _y + y * cellH, 0, 0);
           }
        }
  
        for(y = 0; y < rows + 1; ++y) {
           menuSprite.drawCell(_g, _x + 3, _y + y * cellH, 3, 0);
        }
  
        menuSprite.drawCell(_g, _x, _y, 2, 1);
        menuSprite.drawCell(_g, _x + cellW, _y, 1, 0);
  
        for(x = 2; x < cols + 1; ++x) {
           menuSprite.drawCell(_g, _x + x * cellW, _y, 2, 0);
        }
  
        // The centre cells at the top are drawn only when the panel is at least 68 pixels wide;
        // the bottom centre cell is always drawn.
        if(_w >= 68) {
           menuSprite.drawCell(_g, _x + _w / 2 - 8, _y, 3, 1);
        }
  
        if(_w >= 68) {
           menuSprite.drawCell(_g, _x + _w / 2 - 8, _y + 14, 3, 1);
        }
  
        menuSprite.drawCell(_g, _x, _y + _h - 14, 0, 1);
  
        for(x = 1; x < cols + 1; ++x) {
           menuSprite.drawCell(_g, _x + x * cellW, _y + _h - 14, 1, 1);
        }
  
        menuSprite.drawCell(_g, _x + _w / 2 - 8, _y + _h - 4, 3, 1);
        return 40;
     } else {
        return 40;
     }
  }
  
  /**
   * Written by CWTMIDLetMIDP2.playSound; -1 means no track is waiting.
   */
  public int pendingTrack = -1; 
  public int animFrame = 0;

}
