/*
 * Runs the in-game scene of a shooter built on Scene. onEnter() restores progress from a record
 * store, and onStart() loads sprites, text and the current level's wave data. Each frame, update()
 * moves a starfield of particles, the wave, the player and the shot list, then ticks only the
 * topmost overlay. render() draws the background, targets, shots, player and HUD, then every
 * overlay from bottom to top. Overlays (menus, message boxes, rank screen) sit in a Vector used as
 * a stack, and dialogs report back through onDialogClosed() with a kind code. The int state and
 * overlayOpen decide which blocks run, and saveSettings() writes the same record slots that
 * onEnter() reads.
 */
package unnamed;

import fb.CWNPMIDlet;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene
{
	public CWNPMIDlet midlet=null;
	// Game state machine — each value guards a block of logic in update() and render().
	public static short stateLogo=0;
	public static short stateMenu=1;
	public static short statePlaying=2;
	public static short stateGameOver=3;
	public static short stateLevelClear=4;
	public static short stateScoreboard=5;
	public static short stateFadeOut=6;
	public static short stateFadeIn=7;
	public static short statePaused=8;
	/**
	 * Starts at stateLogo, so the first onStart() seeds the particles, restores the saved bombs
	 * and shields, and pushes the first menu.
	 */
	public int state=stateLogo;
	/**
	 * While true, update() skips the wave, player, shots and transitions, but the top overlay
	 * still ticks. pause() and onStart() set it; resumeGame() and restartGame() clear it.
	 */
	public boolean overlayOpen=false;
	// Menu command; removed and set to null while the pause menu is open.
	public Command menuCommand=null;
	public boolean soundOn=true;
	public int screenWidth=0, screenHeight=0;
	public Random random=new Random();
		// Player stats.
	public int score=0;
	public int displayedScore=0;	// animated counter that ramps up to score
	public int bestScore=0;
	public int lives=3;
	public LocalizedText text=null;

	public PlayerShip player=null;

	public int angleStepsPerColumn=0x10;
	/**
	 * The five particle arrays run in parallel, indexed 0..particleCount-1, and are allocated
	 * together by initParticles().
	 */
	public int []particleAge=null;
	public int []particleX=null;
	public int []particleY=null;
	public int []particleSpeed=null;
	public int []particleAngle=null;
	public int particleCount=0;
	// Divisor applied to the particle displacement each frame.
	public int speedDivisor=50;

	// Level background image.
	public Image bgImage=null;
	public SpriteSheet blastSprite=null;
	public SpriteSheet numberFont=null;   // idx 0-9  digits, 10 life pip, 11 shield pip, 12 bomb pip
	public SpriteSheet fireSprite=null;
	public SpriteSheet bonusSprite=null;
	public SpriteSheet shieldSprite=null;
	public SpriteSheet menuSprite=null;   // UI frame panel tile
	public SpriteSheet alienSprite=null;  // 5-column animation strip
	public SpriteSheet backdropSprite=null;
	public SpriteSheet bossSprite=null;
	public Wave wave=null;
	public Vector bullets=null;
	/**
	 * shotCount counts live shots with negative speed: the fire methods raise it and update()
	 * lowers it when such a shot goes idle. scrollX runs between screenWidth and 0 during level
	 * transitions.
	 */
	public int shotCount=0, scrollX=0;
	public FrameSprite bgLayer=null;
	public int levelIndex=0;
	public int stage=0;      // 0-2 are normal stages; stage bossStage is the boss stage
	public static int bossStage=3;
	public int waveStep=0;   // sub-level counter within a stage; 3 waves per normal stage
	/**
	 * Holds 0 or 1 and is persisted by saveSettings(); when non-zero, onStart() opens the in-game
	 * menu instead of the main menu.
	 */
	public int gameInProgress=0;
	public int firstRun=0;
	/**
	 * Loaded from the record store and handed to the player only while state is stateLogo, so they
	 * restore a saved game once.
	 */
	public int savedShield=0, savedBombs=0;
	public Vector overlays=null;
	// Bitmap font passed to LocalizedText.
	public SpriteSheet letterSprite=null;
	// Character cell table passed to LocalizedText together with letterSprite.
	public short[][]glyphTable=null;
	// Composite character table passed to LocalizedText.
	public short[][][]compositeGlyphs=null;
	public String playerName="";
	public int playerRank=0;
	public short onlineStatus=0;

	public HttpPoster network=null;
	public MessageBox waitDialog=null;
	public String serverUrl="http://scores.example/fb/hs";
	public int[][][] backdropFrames=null;
	public int[][][] backdropLayout=null;
	// Gradient band colours of the level-transition backdrop.
	public int[][]backdropColors=null;

	/**
	 * frameDelay is a field of Scene. The player, text and sprites are created later, in
	 * onStart().
	 */
	public GameScreen(CWNPMIDlet a)
	{
		midlet=a;
		frameDelay=65;
		angleStepsPerColumn=0x10;
	}
	
	/**
	 * Only EXIT-type commands react; the menu command is created with Command.EXIT, so pressing it
	 * opens the pause menu.
	 */
	public final void onCommand(int type)
	{
		if(type==Command.EXIT)pause();
	}
	
	/**
	 * Reads record slots 1 to 12, the same slots saveSettings() writes. Lives fall back to 3
	 * unless a game was in progress. The stored sound flag is used only once slot 9 shows an
	 * earlier save.
	 */
	public final void onEnter()
	{
		RecordStoreCache a=new RecordStoreCache("FB_Settings",16);
		firstRun=a.readInt(9);
		levelIndex=a.readInt(1);
		stage=a.readInt(2);
		waveStep=a.readInt(3);
		gameInProgress=a.readInt(6);
		score=a.readInt(5);
		displayedScore=score;
		bestScore=a.readInt(4);
		lives=a.readInt(7);
		if(gameInProgress==0)lives=3;
		if(firstRun==0)soundOn=true;
		savedShield=a.readInt(8);
		savedBombs=a.readInt(11);
		if(firstRun!=0)soundOn=a.readInt(10)!=0;
		playerName=a.readString(12);
		// A stored name that begins with NUL or a space counts as no name.
		if(playerName.charAt(0)=='\0' || playerName.charAt(0)==' ')playerName="";
		if(midlet.state!=2)System.gc();
	}
	
	public final void onExit()
	{
		saveSettings();
	}
	
	/**
	 * Every write sits in one try block, so a failure stops the remaining writes silently.
	 */
	private final void saveSettings()
	{
		RecordStoreCache a=new RecordStoreCache("FB_Settings",16);
		try
		{
			// Slot 9 set to 1 makes the next onEnter() honour the stored sound setting.
			a.writeInt(9,1);
			// gameInProgress is stored as 0 at game over or in the menu and as 1 otherwise.
			// onEnter() and onStart() read it as "resume into play".
			gameInProgress=1;
			if(state==stateGameOver || state==stateMenu)gameInProgress=0;
			a.writeInt(6,gameInProgress);
			// Between a level clear and the end of the fade-out, levelIndex has not yet been
			// incremented. Storing levelIndex+1 makes a resumed game start on the next level.
			if(state==stateLevelClear || state==stateFadeOut || state==stateFadeIn || state==stateScoreboard)a.writeInt(1,levelIndex+1);else a.writeInt(1,levelIndex);
			a.writeInt(2,stage);
			a.writeInt(3,waveStep);
			a.writeInt(4,bestScore);
			a.writeInt(5,score);
			a.writeInt(7,lives);
			if(player!=null)
			{
				a.writeInt(8,player.shieldCount);
				a.writeInt(11,player.bombCount);
			}else {a.writeInt(8,0);a.writeInt(11,0);}
			if(soundOn)a.writeInt(10,1);else a.writeInt(10,0);
			a.writeString(12,playerName);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * The boss stage loads the boss strip and drops the alien sheet; other stages do the reverse,
	 * so only one is held at a time.
	 */
	public void loadStage()
	{
		if(stage==bossStage)
		{
			alienSprite=null;
			if(bossSprite==null)bossSprite=createSprite();
			if(bossSprite!=null)
			{
				bossSprite.loadGrid("/BossCadrs.png",5,1);  // 5 columns, 1 row
			}
		}else
		{
			bossSprite=null;
			if(alienSprite==null)alienSprite=createSprite();
			if(alienSprite!=null)
			{
				alienSprite.loadGrid("/Alien1.png",5,1);
			}
		}
		if(wave==null)wave=new Wave(this);
		// Wave files cycle by levelIndex%6, so levelIndex 7 loads /P1.bin. Normal stages pass
		// 2*(waveStep+1): waveSteps 0, 1 and 2 give 2, 4 and 6.
		if(wave!=null)
			if(stage==bossStage)wave.loadWave("/P"+(levelIndex%6)+".bin",levelIndex);
			else wave.loadTimedWave("/P"+(levelIndex%6)+".bin",2*(waveStep+1),levelIndex);
	}
	
	public SpriteSheet createSprite()
	{
		return new SpriteSheet();
	}
	
	/**
	 * Kind codes match the MessageBoxes built in this class. Kind 0 (life lost) restarts play
	 * through onStart(). Kind 1 (level intro) loads the next background and fly-in path. Kind 2
	 * (game over) goes through pause() to the main menu. Kinds 3 and 12 reopen the menu with an
	 * item preselected. Kind 8 closes the wait dialog. Other kinds, such as 9 for errors, only
	 * trigger gc.
	 */
	public final void onDialogClosed(int kind)
	{
		switch(kind)
		{
		case 0:
			onStart();
			state=statePlaying;
			if(player!=null)player.state=1;
			break;
		case 1:
			try
			{
				// Uses levelIndex+1 because levelIndex is only incremented once the fade-out
				// finishes in update().
				bgImage=Image.createImage("/Fon"+(levelIndex+1)+".png");
			}
			catch(Exception e)
			{
			}
			if(player.state!=5)player.loadPath("/FlyIn01.bin");
			break;
		case 2:
			pause();
			break;
		case 3:
			openScreen(4,4);
			break;
		case 12:
			openScreen(4,1);
			break;
		case 8:
			closeDialog();
			break;
		}
		System.gc();
	}
	
	/**
	 * Removes the given actor from the overlay stack by identity, wherever it sits in the stack.
	 */
	public final void removeOverlay(Actor a)
	{
		overlays.removeElement(a);
		System.gc();
	}
	
	/**
	 * The background image is cleared and reloaded on every call. Each sprite sheet loads only
	 * while its field is null, so clearing a field (as loadBackground() does for blastSprite)
	 * makes the next onStart() reload it.
	 */
	public void loadImages()
	{
		bgImage=null;
		if(bgImage==null)try{bgImage=Image.createImage("/Fon"+levelIndex+".png");}catch(Exception ex){}
		if(blastSprite==null)
		{
			blastSprite=createSprite();
			blastSprite.loadGrid("/BlastCadrs_idx.png",4,2);
		}
		if(numberFont==null)
		{
			numberFont=createSprite();
			numberFont.loadGrid("/numfont.png",14,1);
		}
		if(fireSprite==null)
		{
			fireSprite=createSprite();
			fireSprite.loadGrid("/fire.png",4,2);
		}
		if(bonusSprite==null)
		{
			bonusSprite=createSprite();
			bonusSprite.loadGrid("/Bonuses.png",4,1);
		}
		if(shieldSprite==null)
		{
			shieldSprite=createSprite();
			shieldSprite.loadGrid("/Shield.png",1,1);
		}
		if(menuSprite==null)
		{
			menuSprite=createSprite();
			menuSprite.loadGrid("/Menu.png",1,1);
		}
		// backdropFrames[0] is handed to backdropSprite.loadFrames() in loadBackground().
		backdropFrames=new int[][][]
		{
			{
				new int[]{0,0,85,18},
				new int[]{0,19,45,31},
				new int[]{46,18,20,16},
				new int[]{67,18,16,15}
			}
		};
		// drawBackdrop() reads each entry as x offset, y offset and frame index.
		backdropLayout=new int[][][]
		{
			{
				new int[]{0,27,0},
				new int[]{0,45,1},
				new int[]{59,56,2},
				new int[]{74,29,3}
			}
		};
		// The four colours fill the four horizontal bands drawn by drawBackdrop().
		backdropColors=new int[][]
		{
			new int[]{0x4D7B93,0x54859F,0x5D96B3,0x65A5C5}
		}; 
	}
	
	/**
	 * Serves both the first entry and every restart: after a lost life, at a level change and from
	 * restartGame(). It resets the player and rebuilds the overlay stack from scratch, discarding
	 * any overlay still on it.
	 */
	public final void onStart()
	{
		if(canvas!=null) 
		{
			screenWidth=canvas.getWidth();
			screenHeight=canvas.getHeight();
		}
		if(player==null)player=new PlayerShip(this);
		if(player!=null)
		{
			System.out.println(">>m_oActor.Init");
			player.reset();
			System.out.println("<<m_oActor.Init");
			if(state==stateLogo){player.bombCount=savedBombs;player.shieldCount=savedShield;}
		}
		// 0x40 means 64 particles are seeded, once, on the logo pass.
		if(state==stateLogo)initParticles(0x40);
		loadImages();
		loadStage();
		if(bullets==null)bullets=new Vector();
		scrollX=screenWidth;
		overlays=new Vector();
		// The text renderer is built once, from an 11×6 letter grid and the glyph tables, together
		// with the device locale.
		if(text==null)
		{
			if(letterSprite==null)
			{
				Image a=null;
				try{a=Image.createImage("/letters.png");}catch(Exception e){}
				if(a!=null)
				{
					letterSprite=createSprite();
					letterSprite.setGrid(a,11,6);
				}
			}
			if(glyphTable==null)buildGlyphTables();
			if(text==null)
				text=new LocalizedText(System.getProperty("microedition.locale"),letterSprite,glyphTable,compositeGlyphs,"/UTF.txt");
		}
		if(state==stateLogo)
		{
			MenuScreen a;
			// Menu mode 1 is the in-game menu, used to resume a saved game; mode 0 is the main
			// menu.
			if(gameInProgress!=0){state=statePlaying;a=new MenuScreen(this,text,1);}
			else{state=stateMenu;a=new MenuScreen(this,text,0);}
			overlayOpen=true;
			overlays.addElement(a);
			midlet.playSound(4);
		}
		displayedScore=score;
		// Needs text already built, because the poster takes its locale.
		if(network==null)network=new HttpPoster(serverUrl,text.locale);
	}
	
	/**
	 * nextInt() can be negative, so after %255 the angle lies in -254..254; a multiple of 0x40 is
	 * first moved by 10. Speed is |random|%25, with 0 to 2 replaced by 25, so it lies in 3..25.
	 * The start point is the screen centre pushed out by 25-speed along the angle, so a speed-25
	 * particle starts at the centre and a speed-3 one starts 22 units out.
	 */
	public final void spawnParticle(int idx)
	{
		int angle = random.nextInt();
		if(angle%0x40==0)angle+=10;
		angle%=255;
		int speed=FixedTrig.abs(random.nextInt());
		speed%=25;
		if(speed<=2)speed=25;
		particleAge[idx]=0;
		particleX[idx]=screenWidth/2;
		particleY[idx]=screenHeight/2;
		particleSpeed[idx]=speed;
		particleAngle[idx]=angle;
		particleX[idx]+= FixedTrig.mulSin(25-particleSpeed[idx], particleAngle[idx]); 
		particleY[idx]+= FixedTrig.mulCos(25-particleSpeed[idx], particleAngle[idx]); 
	}
	
	public final void initParticles(int a)
	{
		particleCount=a;
		particleAge=new int[particleCount];
		particleX=new int[particleCount];
		particleY=new int[particleCount];
		particleSpeed=new int[particleCount];
		particleAngle=new int[particleCount];
		for(int i=0;i<particleCount;i++)spawnParticle(i);
	}
	
	public final void openOnlineScreen()
	{
		RankScreen b=new RankScreen(this,network);
		overlays.addElement(b);
	}
	
	public final void openInstructions()
	{
		MessageBox b=new MessageBox(this,text.getEncoded(LocalizedText.STR_INSTRUCTIONS),text.getEncoded(LocalizedText.STR_INSTRUCTIONS_TEXT),12);
		overlays.addElement(b);
	}
	
	public final void openAbout()
	{
		MessageBox b=new MessageBox(this,text.getEncoded(LocalizedText.STR_ABOUT),text.getEncoded(LocalizedText.STR_ABOUT_TEXT),3);
		overlays.addElement(b);
	}
	
	/**
	 * Kind 4 pushes a menu (in-game mode unless in stateMenu) with item index preselected. Kind 5
	 * pushes the rank screen. Any other kind does nothing.
	 */
	public final void openScreen(int kind,int index)
	{
		if(kind==4)
		{
			MenuScreen c;
			if(state!=stateMenu)c=new MenuScreen(this,text,1);
			else c=new MenuScreen(this,text,0);
			if(c.menuList!=null)c.menuList.selected=index;
			overlays.addElement(c);
		}else if(kind==5){RankScreen b=new RankScreen(this,network);overlays.addElement(b);}
	}
	
	/**
	 * Recreates the menu command that pause() removed and lets update() run gameplay again.
	 */
	public final void resumeGame()
	{
		midlet.stopTrack(4);
		if(menuCommand==null)menuCommand=host.createCommand(text.getString(LocalizedText.STR_MENU),Command.EXIT,1);
		overlayOpen=false;
	}
	
	/**
	 * resetProgress() runs first so bestScore takes the finished score. state is set to playing
	 * only after onStart(), which leaves onStart() to read the state it was called from.
	 */
	public final void restartGame()
	{
		midlet.stopTrack(4);
		resetProgress();
		levelIndex=0;
		stage=0;
		shotCount=0;
		overlayOpen=false;
		scrollX=screenWidth;
		bgLayer=null;
		backdropSprite=null;
		if(bullets!=null)bullets.removeAllElements();
		onStart();
		state=statePlaying;
		if(menuCommand==null)menuCommand=host.createCommand(text.getString(LocalizedText.STR_MENU),Command.EXIT,1);
	}
	
	public final void exitGame(){midlet.stopTrack(4);midlet.quit();}
	
	/**
	 * Acts only when no overlay is open. From game over it switches to the main menu and resets
	 * progress. In stateMenu it pushes nothing. Any other state gets the in-game menu. The menu
	 * command is removed only when a menu was actually pushed.
	 */
	public final void pause()
	{
		midlet.playSound(4);
		if(!overlayOpen)
		{
			synchronized(this)
			{
				MenuScreen b=null;
				if(state==stateGameOver){state=stateMenu;b=new MenuScreen(this,text,0);resetProgress();overlayOpen=true;}
				else if(state!=stateMenu){b=new MenuScreen(this,text,1);overlayOpen=true;}
				if(b!=null && host!=null)
				{
					overlays.addElement(b);
					host.removeCommand2(menuCommand);
					menuCommand=null;
				}
			}
		}
	}
	
	public final void resume()
	{
		super.resume();
	}
	
	/**
	 * Age grows by speed every frame and the offset is scaled by age, so particles speed up as
	 * they fly out. A particle is respawned at the centre once it reaches or passes any edge.
	 */
	public final void moveParticles()
	{
		for(int i=0;i<particleCount;i++)
		{
			particleAge[i]+=particleSpeed[i];
			particleX[i]+=FixedTrig.mulSin(particleAge[i],particleAngle[i])/speedDivisor;
			particleY[i]+=FixedTrig.mulCos(particleAge[i],particleAngle[i])/speedDivisor;
			if(particleX[i]>=screenWidth || particleX[i]<=0 || particleY[i]>=screenHeight || particleY[i]<=0)
				spawnParticle(i);
		}
	}
	
	/**
	 * lives starts at 3 and game over needs lives<0, so the fourth loss ends the game: 0 goes to
	 * -1. The MessageBox kinds 2 and 0 come back through onDialogClosed().
	 */
	public final void loseLife()
	{
		lives--;
		if(lives<0)
		{
			state=stateGameOver;
			MessageBox a=new MessageBox(this,text.getEncoded(LocalizedText.STR_GAME_OVER),text.getEncoded(LocalizedText.STR_YOUR_SCORE_IS),2);
			overlays.addElement(a);
		}else
		{
			state=statePaused;
			MessageBox a=new MessageBox(this,text.getEncoded(LocalizedText.STR_MISOPERATION),text.getEncoded(LocalizedText.STR_SPACE_SHIP_LOST),0);
			overlays.addElement(a);
		}
	}
	
	public final void resetProgress()
	{
		if(bestScore<score)bestScore=score;
		score=0;
		displayedScore=0;

		lives=3;
		stage=0;
		waveStep=0;
		savedBombs=0;
		savedShield=0;
		if(player!=null){player.bombCount=0;player.shieldCount=0;}
	}
	
	/**
	 * The string id is STR_GALAXY_M31 plus levelIndex%6, so six consecutive ids repeat every six
	 * levels. Kind 1 returns to onDialogClosed() case 1.
	 */
	public final void openLevelIntro()
	{
		state=stateScoreboard;
		MessageBox a=new MessageBox(this,text.getEncoded(LocalizedText.STR_LEVEL_COMPLETE),text.getEncoded(LocalizedText.STR_GALAXY_M31+levelIndex%6),1);
		overlays.addElement(a);
	}
	
	/**
	 * The bullets!=null guard makes this run once per level clear, because it sets bullets to
	 * null. update() keeps calling it while in stateLevelClear, and onStart() recreates bullets
	 * and wave for the next level.
	 */
	public void loadBackground()
	{
		if(bullets!=null)
		{
			midlet.playSound(4);
			bullets.removeAllElements();
			bullets=null;
			wave=null;
			blastSprite=null;
			scrollX=screenWidth;
			bgLayer=new FrameSprite("/Back0.bin");
			bgLayer.loadSprite("/Back0.png",4,1);
			backdropSprite=createSprite();
			backdropSprite.loadFrames("/H0.png",backdropFrames[0]);
		}
	}
	
	public boolean update()
	{
		final int SCORE_STEP=10;  // per-frame increment for the animated score ramp
		// If score jumps by 300, the counter climbs 10 per frame and catches up in 30 frames; a
		// lower score is copied at once.
		if(displayedScore<score)
		{
			displayedScore+=SCORE_STEP;
			if(displayedScore>score)displayedScore=score;
		}else if(displayedScore>score)
			displayedScore=score;
		moveParticles();
		if(!overlayOpen)
		{
			if(state==statePlaying && wave!=null)wave.update();
			if(player!=null)player.update();
			if(state==statePlaying || state==statePaused || state==stateGameOver || state==stateMenu)
				if(bullets!=null)
				{
					for(int b=0;b<bullets.size();b++)
					{
						ShotEffect a=(ShotEffect)bullets.elementAt(b);
						if(a!=null)
						{
							a.advance();
							if(a.state==ShotEffect.STATE_IDLE)
							{if(a.speed<0)shotCount--;bullets.removeElementAt(b--);}else if(a.state==ShotEffect.STATE_DONE)
							{
								// A finished shot ends the stage at once, and break skips the
								// remaining shots for this frame.
								bullets.removeElementAt(b);
								advanceStage();
								break;
							}
						}
					}
				}
			if(state==stateLevelClear){try{loadBackground();}catch(Exception e){}}
			if(state==stateFadeIn)
			{
				// The backdrop slides in 8 px per frame: with a 176 px wide screen, scrollX
				// reaches 0 after 22 frames, and the next frame clamps it and starts the fly-in
				// path.
				if(scrollX>0)scrollX-=8;else{scrollX=0;
					if(player.state!=5)player.loadPath("/FlyIn00.bin");}
			}
			if(state==stateFadeOut)
			{
				// Once scrollX reaches screenWidth, levelIndex is incremented before onStart(), so
				// loadImages() and loadStage() pick up the new level's files.
				if(scrollX<screenWidth)scrollX+=8;
				else
				{
					midlet.stopTrack(4);
					scrollX=screenWidth;
					bgLayer=null;
					backdropSprite=null;
					levelIndex++;
					onStart();
					state=statePlaying;
				}
			}
		} 
		// Only the topmost overlay ticks; the ones beneath stay frozen but are still drawn by
		// render().
		if(overlays.size()>0)
		{
			Actor a=(Actor)overlays.elementAt(overlays.size()-1);
			a.tick();
		}
		return true;
	}
	// Sub-level/stage logic: waveStep counts within a stage (3 waves = 1 stage);
	// stage counts within a level. Level clear after all normal stages plus boss, then resets to 0.
	public final void advanceStage()
	{
		// Runs only outside statePaused and stateGameOver. A level takes 10 calls: waveStep 1, 2,
		// 3 moves to the next stage, three times, for stages 0 to 2; one call on the boss stage
		// then pushes stage to 4. stage>=4 corresponds to bossStage+1.
		if(state!=statePaused && state!=stateGameOver)
		{
			waveStep++;
			if(waveStep>=3 || stage==bossStage){waveStep=0;stage++;}
			if(stage>=4)
			{
				stage=0;
				player.state=3;
				state=stateLevelClear;
			}else loadStage();
		}
	}

	public final void spawnPickup()
	{
		ShotEffect a=new ShotEffect(this,blastSprite,fireSprite);
		// This discarded value still advances the generator, which shifts the next draws.
		random.nextInt();
		// The pickup starts 8 units out along the player's angle at speed 2, then gets a random
		// icon 0..3.
		a.startFlight(8,player.angle,2,0);
		int px=FixedTrig.abs(random.nextInt());
		px%=4;
		a.state=ShotEffect.STATE_HOMING;
		a.iconIndex=px;
		bullets.addElement(a);
	}
	
	/**
	 * Returns true only when a flying shot or a ray-style trail is stopped; a collected pickup is
	 * consumed but does not set hit.
	 */
	public final boolean checkCollision(int tx,int ty,int bw,int bh,int direction)
	{
		boolean hit=false;
		if(bullets!=null)
			for(int b=0;b<bullets.size();b++)
			{
				ShotEffect a=(ShotEffect)bullets.elementAt(b);
				// The shot counts only if its speed has the same sign as direction and its screen
				// point lies inside the box of half-size bw×bh around (tx,ty).
				if(a!=null && (a.state==ShotEffect.STATE_HOMING || a.state==ShotEffect.STATE_FLIGHT) && a.speed*direction>0 && tx-bw<a.screenX && tx+bw>a.screenX && ty-bh<a.screenY && ty+bh>a.screenY)
				{
					if(a.state==ShotEffect.STATE_HOMING)
					{
						// Icon 3 scores 3*(100+2*(levelIndex/6)), so levelIndex 12 gives 312, and
						// sets invulnerable to 0x3c (60). Icon 1 adds 1+levelIndex/6 shields.
						if(a.iconIndex==3){score+=a.iconIndex*(100+2*(levelIndex/6));
							player.invulnerable=0x3c;}
						else if(a.iconIndex==1){player.shieldCount+=1+levelIndex/6;}
						else if(a.iconIndex==0)
						{
							if(lives<3){lives++;player.cooldown=0x3c;}
							else
								score+=a.iconIndex*(100+2*(levelIndex/6));
						}
						else if(a.iconIndex==2){if(levelIndex>5)
							player.bombCount+=10+4*((levelIndex-5)/6);else player.bombCount+=10;
						}
						a.state=ShotEffect.STATE_DONE;
						midlet.playSound(2);
					}
					if(a.state==ShotEffect.STATE_FLIGHT){a.stop(true);hit=true;}
				}else if(a.state==ShotEffect.STATE_TRAIL && a.frame>=1 && direction<0)
				{
					int x=tx-screenWidth/2;
					int y=ty-screenHeight/2;
					int distance=FixedTrig.abs(y);
					boolean ok=false;
					// The ray length is chosen so that its x reaches the target's x, using |x/sin|
					// in fixed point; when sin is 0 the length falls back to |y|.
					if(FixedTrig.sin(-a.angle)!=0)distance=FixedTrig.abs(FixedTrig.toFixed(x)/ FixedTrig.sin(-a.angle));
					int rayY=FixedTrig.mulCos(distance, -a.angle);
					int rayX=FixedTrig.mulSin(distance,-a.angle);
					// The point on the ray is (sin, cos) scaled by distance. It hits if it falls inside
					// the target box.
					if(rayY<y+bh && rayY>y-bh && rayX<x+bw && rayX> x-bw)ok=true;
					if(ok){a.screenX=x+screenWidth/2;a.screenY=y+screenHeight/2;
						a.stop(true);
						hit=true;
					}
				}
			}
		return hit;
	}

	/**
	 * Targets on the boss stage are drawn before the shots, so the shots appear over the boss;
	 * normal targets are drawn after the shots.
	 */
	public final void render(Graphics a)
	{
		if(state!=stateLogo)
		{
			a.setClip(0,0,screenWidth,screenHeight);
			drawSceneBackground(a);
			if(state==statePlaying && stage==bossStage)
			{
				if(wave!=null)wave.drawTargets(a);
			}
			if(state==statePlaying || state==statePaused || state==stateGameOver || state==stateMenu)if(bullets!=null)
				for(int i=0;i<bullets.size();i++)
				{
					ShotEffect b=(ShotEffect)bullets.elementAt(i);
					if(b!=null)b.drawEffect(a);
				}
			if(state==statePlaying && stage!=bossStage)
			{
				if(wave!=null)wave.drawTargets(a);
			}
			if(player!=null)player.draw(a);
			a.setClip(0,0,screenWidth,screenHeight);
			if(player!=null)
			{
				if(player.bombCount>0)
				{
					// numberFont cells 12 and 11 are the bomb and shield pips; a count is drawn
					// only while it is above 0.
					numberFont.drawCell(a,5,screenHeight-14,0xC,0);
					drawNumber(a,player.bombCount,13,screenHeight-14,false);
				}
				if(player.shieldCount>0)
				{
					numberFont.drawCell(a,5,screenHeight-25,0xB,0);
					drawNumber(a,player.shieldCount,13,screenHeight-25,false);}
			}
			drawNumber(a,displayedScore,2,2,true);
			// One life pip is drawn for each life, 8 px apart, leftward from 10 px inside the
			// right edge.
			for(int i=0;i<lives;i++)numberFont.drawCell(a,screenWidth-8*i-10,2,10,0);
			if(!overlayOpen)numberFont.drawCell(a,screenWidth-5-6,screenHeight-5-9,0xD,0);
		}else
		{
			try
			{
				a.setColor(0);
				a.fillRect(0,0,220,200);
				Image logo;
				if((logo=Image.createImage("/Logo.png"))!=null)
					a.drawImage(logo,a.getClipWidth()/2,a.getClipHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
			}catch(Exception e){a.drawString("Starting...",a.getClipWidth()/2,a.getClipHeight()/2,Graphics.HCENTER|Graphics.TOP);}
		}
		if(overlays!=null && overlays.size()>0)for(int i=0;i<overlays.size();i++)
		{
			Actor b=(Actor)overlays.elementAt(i);
			if(b!=null)b.draw(a,screenWidth,screenHeight);
		}
	}
	
	/**
	 * Walks the powers of ten from 10^9 down. Without leadingZero, 205 skips the leading zeros and
	 * draws 2, 0, 5, while 0 still draws one 0 at the units place. With leadingZero, 10^9 to 10^7
	 * are still suppressed, so 205 draws the seven digits 0000205.
	 */
	public final void drawNumber(Graphics g,int a,int startX,int y,boolean leadingZero)
	{
		if(numberFont!=null)
		{
			int pos=startX;
			int digit=1000000000;
			int digitVal;
			int largestPower=0;
			int val=a;
			for(int i=9;i>=0;i--)
			{
				digitVal=val/digit;
				if(leadingZero || digitVal!=0 || largestPower>0 || (digit==1 && digitVal==0))
				{
					largestPower+=digitVal*digit;
					if(largestPower>0 || digit<10000000 && digitVal==0)
					{
						numberFont.drawCell(g,pos,y,digitVal,0);
						pos+=numberFont.cellWidth+1;
					}
					val-=digitVal*digit;
				}
				digit/=10;
			}
		}
	}
	
	/**
	 * Tiles cell 0 over the box, with one extra row and column, shifted 5 px right and clipped to
	 * the box. The clip is then widened 2 px above and 8 px below for the border strips. The
	 * return value is always 10.
	 */
	public int drawPanel(Graphics a,int x,int y,int w,int h)
	{
		if(menuSprite!=null)
		{
			a.setClip(x,y,w,h);
			int tileW=0,tileH=0;
			tileW=menuSprite.cellWidth;
			tileH=menuSprite.cellHeight;
			int tilesX=w/menuSprite.cellWidth;
			int tilesY=h/menuSprite.cellHeight;
			for(int yi=0;yi<tilesY+1;yi++)
				for(int xi=0;xi<tilesX+1;xi++)
					menuSprite.drawCell(a,x+xi*tileW+5,y+yi*tileH,0,0);
			// Top border strip
			a.setClip(x,y-2,w,h+8);
			a.setColor(0x2000);
			a.fillRect(x,y-2,w,tileH);
			a.setColor(0x5400);
			a.drawRoundRect(x+2,y,w-4,tileH-5,2,2);
			// Bottom border strip
			a.setColor(0x2000);
			a.fillRect(x,y+h-6,w,9);
			a.setColor(0x5400);
			a.drawRoundRect(x+2,y+h-4,w,4,2,2);
		}
		return 10;
	}
	
	/**
	 * When form is false the box is black with a green outline; when true it is filled green. In
	 * both cases the text is centred horizontally, 3 px below the top.
	 */
	public final void drawTextBox(Graphics a,int x,int y,int w,int h,byte[]b,boolean form)
	{
		if(b!=null && text!=null)
		{
			if(!form)
			{
				a.setColor(0);
				a.fillRect(x,y,w,h);
				a.setColor(0xFF00);
				a.drawRect(x,y,w,h);
				text.drawBytes(a,b,-1,-1,x+w/2,y+2+1,Graphics.HCENTER);
			}else
			{
				{
					a.setColor(0xFF00);
					a.fillRect(x,y,w+1,h+1);
					text.drawBytes(a,b,-1,-1,x+w/2,y+2+1,Graphics.HCENTER);
				}
			}
		}
	}
	
	/**
	 * x and y are offsets from the screen centre, and the cell is centred on that point;
	 * drawBoss() works the same way.
	 */
	public final void drawAlien(Graphics a,int x,int y,int idx)
	{
		if(alienSprite!=null)alienSprite.drawCell(a,screenWidth/2+x-(alienSprite.cellWidth/2),screenHeight/2+y- (alienSprite.cellHeight/2),idx,0);
	}
	
	public void drawBonuses(Graphics g,int x,int y,int f)
	{if(bonusSprite!=null)bonusSprite.drawCell(g,x,y,f,0);}
	
	public void drawBoss(Graphics g,int x,int y,int f)
	{
		if(bossSprite!=null)
		{
			int ox=screenWidth/2+x-(bossSprite.cellWidth/2);
			int oy=screenHeight/2+y-(bossSprite.cellHeight/2);
			bossSprite.drawCell(g,ox,oy,f,0);
		}
	}
	
	public void drawFire(Graphics g,int x,int y,int f,int sprite)
	{if(fireSprite!=null)fireSprite.drawCell(g,x,y,f,0);}
	
	public void drawBackdrop(Graphics a)
	{
		int sizex=0;
		// The backdrop art is 128 px high; centre it vertically on screen.
		int coordy=(screenHeight-128)/2;
		a.setColor(0,0,0);
		// Every fill runs from scrollX to the right edge, so as scrollX falls toward 0 the
		// backdrop slides in from the right.
		a.fillRect(scrollX,0,screenWidth-scrollX,screenHeight);
		a.setColor(backdropColors[0][0]);
		a.fillRect(scrollX,coordy,screenWidth-scrollX,24);
		a.setColor(backdropColors[0][1]);
		a.fillRect(scrollX,coordy+24,screenWidth-scrollX,8);
		a.setColor(backdropColors[0][2]);
		a.fillRect(scrollX,coordy+32,screenWidth-scrollX,8);
		a.setColor(backdropColors[0][3]);
		a.fillRect(scrollX,coordy+40,screenWidth-scrollX,88);
		if(bgLayer!=null)bgLayer.draw(a,scrollX,coordy,0,0,screenWidth,screenHeight);
		int tgty=0,tgtx=0;
		// The first layout entry is tiled every 85 px across the visible part.
		sizex=85;
		if(backdropSprite!=null && 0<backdropLayout.length)for(tgtx=scrollX;tgtx<screenWidth;tgtx+=sizex)backdropSprite.drawFrame(a,tgtx+backdropLayout[0][0][0],coordy+backdropLayout[0][0][1],backdropLayout[0][0][2]);
		if(backdropSprite!=null && 0<backdropLayout.length)for(tgty=1;tgty<backdropLayout[0].length;tgty++)
		{
			backdropSprite.drawFrame(a,scrollX+backdropLayout[0][tgty][0],coordy+backdropLayout[0][tgty][1],backdropLayout[0][tgty][2]);
		}
	}

	private final void drawSceneBackground(Graphics a)
	{
		// left = scrollX-screenWidth slides the level image and particles out to the left as the
		// backdrop comes in: at scrollX=screenWidth they are fully visible, at 0 fully off.
		int left=scrollX-screenWidth;
		int right=screenWidth;
		a.setColor(0);
		a.fillRect(left,0,right,screenHeight);

		if(bgImage!=null)
		{
			a.drawImage(bgImage,left,0,Graphics.LEFT|Graphics.TOP);
		}

		if(scrollX>0)
			for(int i=0;i<particleCount;i++)
			{
				// Brightness grows with age and is capped at 255. Red is speed*10, capped at that
				// brightness. With width 176 and age 88, c is 127: speed 25 gives grey
				// (127,127,127), and speed 5 gives (50,127,127).
				int c=particleAge[i]*255/screenWidth;
				int s=particleSpeed[i]*10;
				if(c>255)c=255;
				if(s>c)s=c;
				a.setColor(s,c,c);
				a.fillRect(left+particleX[i],particleY[i],1,1);
			}
		if(state==stateScoreboard || state==stateFadeIn || state==stateFadeOut)
		{
			try{drawBackdrop(a);}catch(Exception e){System.out.println(e.toString());e.printStackTrace();}
		}
	}
	
	public final void onKeyPressed(int keyCode)
	{
		int key=0;
		// Right soft key (-7/-22) goes to the top overlay, or opens the pause menu if there is none.
		if(keyCode==-7 || keyCode==-22)
		{
			if(overlays!=null && overlays.size()==0)pause();else ((Actor)overlays.elementAt(overlays.size()-1)).update(0,keyCode);
		}else if((keyCode==-6 || keyCode==-21) && overlays!=null && overlays.size()>0)
			((Actor)overlays.elementAt(overlays.size()-1)).update(0,keyCode);
		// The game action is looked up only after the logo. Soft keys already went to the overlay
		// above with action 0, so they are excluded again below.
		if(state!=stateLogo && canvas!=null)key=canvas.getGameAction(keyCode);
		if(overlays!=null && overlays.size()>0)
		{
			if(!(keyCode==-7 || keyCode==-22 || keyCode==-6 || keyCode== -21))((Actor)overlays.elementAt(overlays.size()-1)).update(key,keyCode);
		}else if(state==statePlaying && player!=null)player.onKeyPressed(key);
	}
	
	public final void fireShot(int distance,int angle,int speed,int sprite)
	{
		// At most 3 inward-moving shots can exist at once. Outward-moving shots are never limited, and
		// from level 12 on they move 1 step faster.
		if(bullets!=null && (shotCount<3 || speed>0))
		{
			ShotEffect a=new ShotEffect(this,blastSprite,fireSprite);
			int bonus=0;
			// Level index 12 and above adds 1 to outward speeds.
			if(speed>0 && levelIndex>11)bonus=1;
			a.startFlight(distance,angle,speed+bonus,sprite);
			if(speed<0)shotCount++;
			bullets.addElement(a);
		}
	}
	
	public final void fireAimedShot(int distance,int angle,int speed)
	{
		if(bullets!=null)
		{
			// Aimed shots with speed<0 share shotCount but allow up to 5.
			if(shotCount<5 || speed>0)
			{
				ShotEffect b;
				(b=new ShotEffect(this,blastSprite,fireSprite)).startTrail(distance,angle,speed);
				if(speed<0)shotCount++;
				bullets.addElement(b);
			}
		}
	}
	
	public final void onKeyReleased(int a)
	{
		
		// Releases reach the player only while playing; overlays never see them.
		if(state==statePlaying){a=canvas.getGameAction(a);
			if(player!=null)player.onKeyReleased(a);
		}
	}
	
	/**
	 * Opens the resource through the DataInputStream class object, so the path is looked up from
	 * the resource root. The first 4 bytes are a little-endian count: 0x10, 0x01, 0, 0 gives 272.
	 * Then count pairs of bytes follow.
	 */
	public static final byte[][]readResourceTable(String path)
	{
		byte[][]table=null;
		try
		{
			byte[]data=new byte[4];
			int[]dataInt=new int[4];
			byte[]itemData=new byte[1];
			int itemCount=0;
			Class jl;
			InputStream in=null;
			if((jl=Class.forName("java.io.DataInputStream"))!=null)in=jl.getResourceAsStream(path);
			if(in!=null)
			{
				if(in.read(data)==4)
					for(int i=0;i<4;i++)
					{
						dataInt[i]=data[i];
						if(dataInt[i]<0)dataInt[i]=256+dataInt[i];
						// Recomputed on each pass, so only the last pass, with all four bytes
						// unsigned, gives the count. A short header leaves it at 0, which yields
						// an empty table.
						itemCount=(dataInt[3]<<24)|(dataInt[2]<<16)|(dataInt[1]<<8)|dataInt[0];
					}
				table=new byte[itemCount][2];
				for(int i=0;i<itemCount;i++)for(int j=0;j<2;j++)
				{
					// On a short read, break leaves only the current pair; later entries stay 0.
					// Any exception makes the method return null.
					if(in.read(itemData)==1)table[i][j]=itemData[0];else break;
				}
				in.close();
				return table;
			}
		}catch(Exception e){}
		return table;
	}

	// Builds the two character tables that are handed to LocalizedText.
	private final void buildGlyphTables()
	{
		short[][][]compositeGlyphs=new short[][][]
		{
			new short[][]{new short[]{53,0,0,6},new short[]{37,3,-7},new short[]{37,6,-7}},
			new short[][]{new short[]{57,0,0},new short[]{45,1,-3}},
			new short[][]{new short[]{75,0,0},new short[]{9,6,0}},
			new short[][]{new short[]{1,0,0},new short[]{46,0,-7}},
			new short[][]{new short[]{3,0,0},new short[]{45,0,-7}},
			new short[][]{new short[]{5,0,0},new short[]{46,0,-7}},
			new short[][]{new short[]{7,0,0},new short[]{47,0,8}},
			new short[][]{new short[]{9,0,0},new short[]{46,0,-7}},
			new short[][]{new short[]{11,0,0},new short[]{47,0,8}},
			new short[][]{new short[]{12,0,0},new short[]{47,0,8}},
			new short[][]{new short[]{14,0,0},new short[]{47,0,8}},
			new short[][]{new short[]{19,0,0},new short[]{45,0,-9}},
			new short[][]{new short[]{21,0,0},new short[]{46,0,-9}},
			new short[][]{new short[]{26,0,0},new short[]{45,0,-9}},
			new short[][]{new short[]{1,0,0},new short[]{92,0,8}},
			new short[][]{new short[]{5,0,0},new short[]{92,0,8}},
			new short[][]{new short[]{5,0,0},new short[]{37,3,-9}},
			new short[][]{new short[]{9,0,0},new short[]{92,0,8}},
			new short[][]{new short[]{21,0,0},new short[]{92,0,8}},
			new short[][]{new short[]{73,0,0},new short[]{99,6,0}},
			new short[][]{new short[]{15,2,0},new short[]{98,0,0}}
		};
		short[][]glyphTable=new short[][]
		{
			new short[3],new short[]{0,1,6},new short[]{0,2,6},new short[]{0,3,6},new short[]{0,4,6},new short[]{0,5,6},new short[]{0,6,6},new short[]{0,7,6},new short[]{0,8,6},new short[]{0,9,2},
			new short[]{0,10,6},new short[]{1,0,6},new short[]{1,1,6},new short[]{1,2,6},new short[]{1,3,6},new short[]{1,4,6},new short[]{1,5,6},new short[]{1,6,6},new short[]{1,7,6},new short[]{1,8,6},
			new short[]{1,9,6},new short[]{1,10,6},new short[]{2,0,6},new short[]{2,1,6},new short[]{2,2,6},new short[]{2,3,6},new short[]{2,4,6},new short[]{2,5,3},new short[]{2,6,6},new short[]{2,7,6},
			new short[]{2,8,6},new short[]{2,9,6},new short[]{2,10,6},new short[]{3,0,6},new short[]{3,1,6},new short[]{3,2,6},new short[]{3,3,6},new short[]{3,4,2},new short[]{3,5,2},new short[]{3,6,2},
			new short[]{3,7,6},new short[]{3,8,0},new short[3],new short[]{3,9,6},new short[]{3,10,6},new short[]{4,0,5},new short[]{4,1,6},new short[]{4,2,3},new short[]{0,1,6},new short[]{4,3,6},
			new short[]{0,2,6},new short[]{4,4,6},new short[]{4,5,6},new short[]{0,5,6},new short[]{-1,0,6},new short[]{4,6,6},new short[]{2,7,6},new short[]{4,7,6},new short[]{-1,1,6},new short[]{1,0,6},
			new short[]{4,8,6},new short[]{1,2,6},new short[]{0,8,6},new short[]{1,4,6},new short[]{4,9,6},new short[]{1,5,6},new short[]{0,3,6},new short[]{1,9,6},new short[]{2,3,6},new short[]{4,10,6},
			new short[]{2,2,6},new short[]{5,0,6},new short[]{5,1,6},new short[]{5,2,6},new short[]{-1,19,7},new short[]{5,3,6},new short[]{-1,2,8},new short[]{5,3,6},new short[]{5,4,6},new short[]{-1,20,8},
			new short[]{5,6,6},new short[]{-1,4,6},new short[]{-1,5,6},new short[]{-1,6,6},new short[]{-1,7,6},new short[]{-1,8,6},new short[]{-1,9,6},new short[]{-1,10,6},new short[]{-1,11,6},new short[]{-1,12,6},
			new short[]{-1,13,6},new short[]{-1,14,6},new short[]{5,7,6},new short[]{-1,15,6},new short[]{-1,16,6},new short[]{-1,17,6},new short[]{-1,18,6},new short[]{-1,19,6},new short[]{5,5,6},new short[]{5,8,6}
		};
		// The local arrays shadow the fields of the same name. onStart() calls this only while
		// glyphTable is null.
		this.compositeGlyphs=compositeGlyphs;
		this.glyphTable=glyphTable;
	}
	
	/**
	 * One shared instance is reset and pushed on each call. Its kind 8 makes onDialogClosed() call
	 * closeDialog().
	 */
	public final void openWaitDialog()
	{
		if(waitDialog==null){
			waitDialog=new MessageBox(this,text.getEncoded(LocalizedText.STR_DATA_EXCHANGE),text.getEncoded(LocalizedText.STR_PLEASE_WAIT),8);
		}
		waitDialog.reset();
		overlays.addElement(waitDialog);
	}
	
	/**
	 * The shared wait dialog is flagged as closing before removal. Setting it to null makes
	 * openWaitDialog() create a fresh one.
	 */
	public final void closeDialog(){if(waitDialog!=null){waitDialog.closing=true;overlays.removeElement(waitDialog);waitDialog=null;}}
	
	public final void showMessageById(int id){showMessage(text.getEncoded(id));}
	
	/**
	 * Any wait dialog is removed first. A null message, or one whose first byte is 0, is replaced
	 * by the connection-error text, and the box uses kind 9.
	 */
	public final void showMessage(byte[]msg)
	{
		closeDialog();
		byte[] data=null;
		if(msg!=null && msg[0]!=0)data=msg;else data=text.getEncoded(LocalizedText.STR_CONNECTION_ERROR);
		MessageBox b=new MessageBox(this,text.getEncoded(LocalizedText.STR_ERROR),data,9);
		overlays.addElement(b);
	}

}
