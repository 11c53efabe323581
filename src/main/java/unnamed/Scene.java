/*
 * Base for a scene that drives itself on its own thread. startThread calls onEnter and starts run,
 * which calls onStart and then loops about every frameDelay milliseconds, calling update and
 * repainting the canvas whenever update returns true. attach, which always returns 0, links the
 * scene to a canvas and a MenuHost and has to come before startThread, because the loop exits at
 * once while canvas is null. update runs while holding the scene's monitor, the same lock the
 * canvases take for key handling and painting. stopThread clears thread and wakes the loop so it
 * ends.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Scene implements Runnable
{
  /**
   * Target frame length in milliseconds, shared by all scenes; 40 allows up to 25 frames per
   * second.
   */
  public static int frameDelay = 40;

  public Canvas canvas = null;
  public MenuHost host = null;
  public volatile Thread thread = null;
  public volatile boolean paused = false;

  public final long attach(
    final Canvas canvas,
    final MenuHost host)
  {
    this.canvas = canvas;
    this.host = host;

    if (this.host != null)
      this.host.showScreen(this, false);

    if (this.canvas != null)
    {    
      this.canvas.repaint();
      this.canvas.serviceRepaints();
    }

    return 0;
  }

  public abstract boolean update();

  public abstract void render(
    final Graphics g);

  public void onKeyReleased(
    final int keyCode)
  {
  }

  public void onKeyPressed(
    final int keyCode)
  {
  }

  public void onStart()
  {
  }

  public void run()
  {
    onStart();

    final Thread curThread = Thread.currentThread();

    long delta = 0;

    // The loop ends as soon as thread no longer refers to this thread, so an old thread exits even
    // if stopThread is followed by a new startThread.
    while (curThread == thread && canvas != null)
    {
      try
      {
        final long start = System.currentTimeMillis();
        boolean repaint = false;

        if (!paused)
        {
          // A hidden canvas pauses the scene, and only resume, which the canvases call from
          // showNotify, clears the flag again.
          if (canvas.isShown())
          {
            synchronized (this)
            {
              repaint = update();
            }
          }
          else
            paused = true;
  
          if (repaint && canvas.isShown())
          {
            canvas.repaint();
            canvas.serviceRepaints();
          }
        }

        delta = System.currentTimeMillis() - start;

        // Waiting on the monitor instead of sleeping lets the notify in stopThread cut the wait
        // short; for example, an update that takes 15 ms is followed by a 25 ms wait.
        if (delta < frameDelay)
        {
          synchronized (this)
          {
            wait(frameDelay - delta);
          }
        }
        else
        {
          synchronized (this)
          {
          }

          // An overrunning frame gets no wait, but yielding still lets other threads run before
          // the next update.
          Thread.yield();
        }
      }
      catch (Exception e)
      {
        System.out.println("CWScene2D.run() Exception " + e.toString());
        e.printStackTrace();
      }
    }
  }

  public final void startThread()
  {
    onEnter();
    thread = new Thread(this);
    thread.start();
  }

  public void onEnter()
  {
  }

  public void onExit()
  {
  }

  public void onCommand(
    final int id)
  {
  }

  public final synchronized void stopThread()
  {
    // Clearing thread ends the loop at its next check.
    thread = null;

    synchronized(this)
    {
      notify();
    }

    onExit();
  }

  public void pause()
  {
    synchronized(this)
    {
      paused = true;
    }
  }

  public void resume()
  {
    synchronized(this)
    {
      paused = false;
    }
  }

  public static final void drawSplash(
    final Graphics g,
    final int width,
    final int height)
  {
    // Fills the screen near-white, then draws each text line twice, 15 pixels apart: first in
    // black shifted one pixel right and down as a shadow, then in blue at the plain position.
    final int align = Graphics.HCENTER | Graphics.TOP;
    final int face = Font.FACE_PROPORTIONAL;
    final int style = Font.STYLE_PLAIN;
    final int size = Font.SIZE_SMALL;
    final Font font = Font.getFont(face, style, size);
    final int colorDs1 = 0xfefefe;
    final int colorDs2 = 0x000000;
    int colorS2 = 0x0000ff;
    final int marginX = 0;

    g.setColor((colorDs1 >> (0 * 8)) & 0xFF, (colorDs1 >> (1 * 8)) & 0xFF, (colorDs1 >> (2 * 8)) & 0xFF);
    g.fillRect(0, 0, width, height);

    g.setFont(font);
    g.setColor(((colorDs2) & 0xFF), ((colorDs2 >> (1 * 8)) & 0xFF), ((colorDs2 >> (2 * 8)) & 0xFF));

    int offX = marginX + width / 2;
    int offY = 0;

    // shadow pass, shifted by one pixel
    offY += 1;
    g.drawString("Developed by", offX + 1, offY, align);

    offY += 15;
    g.drawString("John Sample", offX + 1, offY, align);

    offY += 15;
    g.drawString("  contact@studio.example", offX + 1, offY, align);

    offY += 15;
    g.drawString("ACME GAMES\u00A9 2005", offX + 1, offY, align);

    g.setColor((colorS2 >> (2 * 8)) & 0xFF, (colorS2 >> (1 * 8)) & 0xFF, (colorS2) & 0xFF);

    offY = 0;

    g.drawString("Developed by", offX, offY, align);

    offY += 15;
    g.drawString("John Sample", offX, offY, align);

    offY += 15;
    g.drawString("  contact@studio.example", offX, offY, align);

    offY += 15;
    g.drawString("ACME GAMES\u00A9 2005", offX, offY, align);
  }
}
