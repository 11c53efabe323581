/*
 * Compile-time stand-in for JSR-135's javax.microedition.media.PlayerListener, which the MIDP 2.0
 * API jar lacks in part (no STOPPED_AT_TIME). It holds only the members the game uses; javac reads
 * it through -sourcepath with -implicit:none, so no class of it is built or packaged. At run time
 * the host's own PlayerListener serves.
 */
package javax.microedition.media;

public interface PlayerListener
{
  String STOPPED = "stopped";
  String END_OF_MEDIA = "endOfMedia";
  String STOPPED_AT_TIME = "stoppedAtTime";

  void playerUpdate(Player player, String event, Object eventData);
}
