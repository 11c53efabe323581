package unnamed;

import javax.microedition.lcdui.Command;

/** Interface for delegating menu commands to the container of the menu. */
public interface MenuHost {
	/** Displays the given scene, passing the hold flag along. */
	void showScreen(Scene panel, boolean hold);
	
	/** Creates a command with the given label, type and priority. */
	Command createCommand(String label, int type, int priority);
	
	/** Removes the given command. */
	void removeCommand2(Command c);
}
