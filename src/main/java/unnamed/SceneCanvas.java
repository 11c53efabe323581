/*
 * Canvas that hosts any Scene: it passes visibility changes, key events and soft-key commands to
 * the scene and lets it paint, holding the scene's lock around each key and paint call. Commands
 * made through createCommand are added to this canvas, and showScreen registers the canvas as its
 * own command listener so their presses reach the scene. Digit keys build a rolling code that,
 * when it matches, replaces normal painting with the splash screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SceneCanvas extends Canvas implements MenuHost, CommandListener
{
  public int cheatCode = 0;

  private Scene scene = null;

  public final void commandAction(
    final Command command,
    final Displayable d)
  {
    // Only the command type reaches the scene, so two commands of the same type look alike to it;
    // scene must already be set by showScreen.
    this.scene.onCommand(command.getCommandType());
  }

  public final Command createCommand(
    final String label,
    final int type,
    final int priority)
  {
    final Command result = new Command(label, type, priority);
    
    this.addCommand(result);
    
    return result;
  }

  public final void removeCommand2(
    final Command command)
  {
    if (command != null)
      this.removeCommand(command);
  }

  public final void showScreen(
    final Scene scene,
    final boolean onTop)
  {
    this.scene = scene;
    this.setCommandListener(this);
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

  public final void keyPressed(
    final int keyCode)
  {
    { /* SECRET CODE */

      if (KEY_NUM9 >= keyCode)
      {
        if (keyCode >= KEY_NUM0)
        {
          // Each digit becomes one hex nibble, and the mask below keeps only the last six digits,
          // so earlier presses don't prevent a match.
          cheatCode <<= 4;
          cheatCode += (keyCode - KEY_NUM0) & 0xF;
          
          final int cc = (cheatCode & ((1 << (3 * 8)) - 1));

          if (cc == (0x22 * 0x10000) + (0x03 * 0x100) + 0x66)
          {
            // Forces an immediate repaint so the splash appears as soon as the code is complete.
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
        // The clip is reset to the whole canvas so the scene always starts from a full drawing
        // area.
        g.setClip(0, 0, getWidth(), getHeight());
        scene.render(g);
      }
    }
  }
}
