/*
 * Full-screen game canvas that passes visibility changes and key events to the current GameScene
 * and lets it paint. Each key and paint call holds the scene's own lock, which is the lock the
 * scene's update runs under, so input and drawing don't interleave with a frame. Commands are not
 * supported here: createCommand returns null and removeCommand2 does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class FullScreenCanvas extends GameCanvas implements MenuHost
{
  public int cheatCode = 0;
  public GameScene scene = null;

  public FullScreenCanvas()
  {
    // Passing false keeps key events delivered through keyPressed and keyReleased rather than
    // suppressing them for polling.
    super(false);

    setFullScreenMode(true);
  }

  public final void showScreen(
    final Scene scene,
    final boolean onTop)
  {
    // Only GameScene instances may be passed; any other Scene type throws ClassCastException.
    this.scene = (GameScene) scene;
  }

  public final void showNotify()
  {
    if (scene != null)
      scene.resume();
  }

  public final void hideNotify()
  {
    if (scene != null)
      scene.pause();
  }

  public final Command createCommand(
    final String label,
    final int type,
    final int priority)
  {
    return null;
  }

  public final void removeCommand2(
    final Command command)
  {
  }

  public final void keyPressed(
    final int keyCode)
  {
    { /* SECRET CODE */

      if (KEY_NUM9 >= keyCode)
      {
        if (keyCode >= KEY_NUM0)
        {
          // Each digit key is appended as one hex nibble, and the mask keeps only the last six
          // digits, so a matching run of digits is found whatever was pressed before it.
          cheatCode <<= 4;
          cheatCode += (keyCode - KEY_NUM0) & 0xF;
          
          final int cc = (cheatCode & ((1 << (3 * 8)) - 1));

          if (cc == (0x22 * 0x10000) + (0x03 * 0x100) + 0x66)
          {
            repaint();
            serviceRepaints();
          }
        }
      }
    }

    if (scene != null)
    {
      synchronized(scene)
      {
        scene.onKeyPressed(keyCode);
      }
    }
  }

  public final void keyReleased(
    final int keyCode)
  {
    if (scene != null)
    {
      synchronized(scene)
      {
        scene.onKeyReleased(keyCode);
      }
    }
  }

  public final void paint(
    final Graphics g)
  {
    { /* SECRET CODE */
      final int cc = (cheatCode & ((1 << (3 * 8)) - 1));

      // While the code matches, the splash replaces the scene on every repaint until another digit
      // breaks the match.
      if (cc ==  (0x22 * 0x10000) + (0x03 * 0x100) + 0x66)
      {
        Scene.drawSplash(g, getWidth(), getHeight());
        return;
      }
    }

    if (scene != null)
    {
      synchronized(scene)
      {
        g.setClip(0, 0, getWidth(), getHeight());
        scene.render(g);
      }
    }
  }
}
