/*
 * Hosts a SceneCanvas and a GameScreen. On the first start it builds both, attaches the screen to
 * the canvas and starts the screen's thread; on a resume it only shows the current displayable
 * again. The screen's soundOn flag gates playSound, which maps indices 0 to 2 onto system alert
 * sounds. loadSounds, stopTrack and vibrate do nothing here, and the MIDP 2 subclass overrides
 * them. quit and destroyApp both stop the screen's thread and drop the screen.
 */
package fb;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.MenuHost;
import unnamed.SceneCanvas;

public class CWNPMIDlet extends MIDlet
{
	/**
	 * Only asks for garbage collection, and only for a non-null canvas when state is not 2; the
	 * canvas itself is not touched.
	 */
	public final void releaseCanvas(Canvas _canvas)
	{
		if (_canvas != null)
		{
			if (state != 2)
			{
				System.gc();
			}
		}
	}
	public Canvas createCanvas()
	{
		return new SceneCanvas();
	}
	public void loadSounds()
	{
	}
	/**
	 * Any index other than 0, 1 or 2 plays nothing.
	 */
	public void playSound(int _index)
	{
		if ((scene !=null) && (scene.soundOn))
		{
			if (_index==0)
			{
				(AlertType.ALARM).playSound(Display.getDisplay(this));
			}
			if (_index==1)
			{
				(AlertType.ERROR).playSound(Display.getDisplay(this));
			}
			if (_index==2)
			{
				(AlertType.INFO).playSound(Display.getDisplay(this));
			}
		}
	}
	public void stopTrack(int _index)
	{
	}
	public void vibrate()
	{
	}
	public final void quit()
	{
		if (scene != null)
		{
			scene.stopThread();
			scene=null;
			System.gc();
		}
		notifyDestroyed();
	}
	public void startApp() throws MIDletStateChangeException
	{
		Displayable d;
		d=Display.getDisplay(this).getCurrent();
		// No current displayable means nothing has been shown yet, so canvas and screen are built;
		// otherwise the earlier screen is restored.
		if (d == null)
		{
			releaseCanvas(canvas);
			canvas=createCanvas();
			scene=new GameScreen(this);
			if ((scene !=null) && (canvas !=null))
			{
				Display.getDisplay(this).setCurrent(canvas);
				// The canvas is cast to MenuHost, so createCanvas must return a canvas that
				// implements it or this throws ClassCastException.
				scene.attach(canvas,(MenuHost)canvas);
				scene.startThread();
				
				loadSounds();
			}
		}
		else
		{
			Display.getDisplay(this).setCurrent(d);
		}
	}
	public final void pauseApp()
	{
	}
	
	public final void destroyApp(boolean _destroyCond)
		throws MIDletStateChangeException
	{
		if (scene != null)
		{
			try
			{
				scene.stopThread();
				scene=null;
			}
			catch (Exception e){}
		}
	}
	
	/**
	 * Set to 7 by the MIDP 2 subclass and compared with 2 in releaseCanvas.
	 */
	public int state=0;
	public Canvas canvas=null;
	public GameScreen scene=null;
	
};
