/*
 * Plays MIDI tracks through MMAPI Players on MIDP 2 devices. On a first start it sizes players
 * from trackFiles, builds the canvas (FullScreenCanvas when it can be loaded) and a GameScene,
 * loads the players, and only then starts the scene thread. Track 4 is the looping theme, which
 * playSound starts directly. Any other track number is stored in the scene's pendingTrack, and the
 * scene thread later starts it through startTrack. playerUpdate, called back for every player,
 * frees players that stop, and it restarts the theme when playSound had to stop a running track
 * first.
 */
package fb;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScene;
import unnamed.MenuHost;
import unnamed.SceneCanvas;

public class CWTMIDLetMIDP2 extends CWNPMIDlet implements PlayerListener
{

	public  CWTMIDLetMIDP2 ( )
	{
		// createCanvas resets this to 0 when it falls back to SceneCanvas.
		state=7;
	}
	
	public final void  startApp ( ) throws MIDletStateChangeException
	{
		Displayable d;
		d=Display.getDisplay(this).getCurrent();
		if ((d == null) && ( trackFiles!=null) &&( trackFiles.length>0))
		{
			// One slot per track file on a first start; loadSounds fills them, and a slot stays null
			// when its file is not found. A resume keeps the players.
			players=new Player[trackFiles.length];
		}
		if  (d == null)
		{
			releaseCanvas(canvas);
			canvas=createCanvas();
			// Must be a GameScene, because playSound casts scene to GameScene to set pendingTrack.
			scene=new GameScene(this);
			if ((scene !=null) && (canvas !=null))
			{
				Display.getDisplay(this).setCurrent(canvas);
				scene.attach(canvas,(MenuHost)canvas);
				// The players must exist before the scene thread's onStart plays the theme.
				loadSounds();
				scene.startThread();
			}
		}
		else
		{
			Display.getDisplay(this).setCurrent(d);
		}
	}
	public final Canvas  createCanvas ( )
	{
		Canvas sC=null;
		try
		{
			// If FullScreenCanvas cannot be loaded or instantiated, SceneCanvas is used instead and
			// state is set to 0.
			sC = (Canvas) ((Class.forName("unnamed.FullScreenCanvas")).newInstance());
		}
		catch (Exception ex)
		{
			sC=new SceneCanvas();
			state=0;
		}
		return sC;
		
	}
	
	/**
	 * Each file is opened as a jar resource and wrapped in an audio/midi Player with this object
	 * as listener. An exception ends the whole loop, so the later slots stay null.
	 */
	public final void loadSounds ( )
	{
		if ((players==null) || (trackFiles==null))
		{
			return;
		}
		try
		{
			for (int i=0; i<players.length; i++)
			{
				
				Class cls;
				InputStream is=null;
				// any system class serves as an anchor for loading resources from the jar root
				cls=Class.forName("java.io.DataInputStream");
				if (cls !=null)
				{
					is=cls.getResourceAsStream(trackFiles [ (i)]);
				}
				if (is !=null)
				{
					players [(i)]=Manager.createPlayer(is,"audio/midi");
					players [(i)].addPlayerListener(this);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Track 4 is started with a loop count of 20, or deferred when a track is running. That direct
	 * start does not set currentTrack. Other numbers only go into pendingTrack. Exceptions, such
	 * as a null slot, are ignored.
	 */
	public final void playSound (int trackNumber )
	{
		if ((scene==null) || (scene.soundOn==false))
		{
			return;
		}
		try
		{
			if (trackNumber==4)
			{
				if (currentTrack !=-1)
				{
					// the theme is started again from playerUpdate once the current track has stopped
					stopTrack(currentTrack);
					pendingLoop=true;
					return;
				}
				players [(trackNumber)].setLoopCount(20);
				players [(trackNumber)].start();
				return;
			}
			(( GameScene)scene).pendingTrack=trackNumber;
			return;
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Synchronized like startTrack and playerUpdate, so the scene thread and player callbacks do
	 * not interleave their updates of currentTrack.
	 */
	public final synchronized void stopTrack (int trackNumber )
	{
		stopPlayer(trackNumber);
	}
	
	private final void  stopPlayer (int trackNumber )
	{
		// Bad indexes or a missing array are ignored. A null slot throws inside the try, which
		// leaves currentTrack unchanged.
		if (( players==null) ||( trackNumber<0) ||( trackNumber>=players.length))
		{
			return;
		}
		try
		{
			players [(trackNumber)].stop();
			currentTrack=-1;
		}
		catch (Exception e)
		{
		}
	}
	public final synchronized void startTrack (int trackNumber )
	{
		startPlayer(trackNumber);
	}
	private final void startPlayer (int trackNumber )
	{
		if (( players==null) ||( trackNumber<0) ||( trackNumber>=players.length))
		{
			return;
		}
		try
		{
			players [(trackNumber)].start();
			currentTrack=trackNumber;
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Event strings are compared by identity with the PlayerListener constants.
	 */
	public final synchronized void playerUpdate (Player player , String event , Object eventData )
	{
		if (event==PlayerListener.STOPPED || event==PlayerListener.END_OF_MEDIA ||event==PlayerListener.STOPPED_AT_TIME)
		{
			boolean bEnd=true;
			if (players !=null)
			{
				// players[4] is the theme: reaching the end of its media does not deallocate it,
				// but STOPPED still does.
				if (players [4]==player)
				{
					if (event==PlayerListener.END_OF_MEDIA)
					{
						bEnd=false;
					}
				}
			}
			if ((player !=null) && (bEnd==true))
			{
				try
				{
					player.deallocate();
					// Reset no matter which player stopped.
					currentTrack=-1;
				}
				catch (Exception e)
				{
				}
			}
			// Checked on every stop event. pendingLoop is set only by playSound(4) after it has
			// stopped a running track.
			if (pendingLoop)
			{
				try
				{
					pendingLoop=false;
					players [4 ].setLoopCount(20);
					players [4 ].start();
				}
				catch (Exception except)
				{
				}
			}
		}
	}
	public final void vibrate ( )
	{
		Display d;
		d=Display.getDisplay(this);
		if (d !=null)
		{
			if (scene !=null)
			{
				if (scene.soundOn)
				{
					d.vibrate(100);
				}
			}
		}
		// Track 3 is requested even when no vibration happened; playSound does its own soundOn
		// check.
		playSound(3);
	}
	/**
	 * The array index is the track number used by playSound, startTrack and stopTrack.
	 */
	public String[] trackFiles= {"/alarm.mid","/fight.mid","/gold.mid","/blast.mid","/theme_mob.mid"};
	public Player[] players=null;
	public int currentTrack=-1;
	public boolean pendingLoop=false;
	
}
