/*
 * Keeps a list of realized players, built from resources in load order, and at most one current
 * player. play stops the current one, picks another by its load index, applies the stored volume
 * to it and starts it. pause and resume act on the current player and keep it, stop also forgets
 * it, and close releases every player. Most media calls sit in try blocks that drop exceptions, so
 * playback just stays off.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music over javax.microedition.media. Any failure, such as a machine without a sound device,
 * leaves the game silent.
 */
public final class AudioPlayer {
   private static Vector players = new Vector();
   /**
    * The player that pause, resume and setVolume act on; null when nothing is chosen.
    */
   private static Player current = null;
   /**
    * Kept so that play can apply the last level to each newly chosen player.
    */
   private static int volume = 100;

   /**
    * Type 1 is MIDI; loops -1 repeats for ever.
    */
   public static void load(String name, int type, int loops) {
      try {
         // The bytes come through Engine.readResource, so a preloaded raw file is reused. Any type
         // other than 1 is treated as WAV.
         Player player = Manager.createPlayer(new ByteArrayInputStream(Engine.readResource(name)), type == 1 ? "audio/midi" : "audio/x-wav");
         player.realize();
         player.setLoopCount(loops);
         // A failed load adds no player, so the indices of later loads move down by one.
         players.addElement(player);
      } catch (Exception e) {
      }
   }

   public static void setVolume(int percent) {
      volume = percent;
      try {
         if (current != null) {
            ((VolumeControl)current.getControl("VolumeControl")).setLevel(percent);
         }
      } catch (Exception e) {
      }
   }

   public static void play(int index) {
      // Runs before the range check, so an index past the end leaves the game silent.
      stop();
      if (index < players.size()) {
         current = (Player)players.elementAt(index);
         setVolume(volume);
         resume();
      }
   }

   public static void stop() {
      pause();
      current = null;
   }

   public static void pause() {
      try {
         if (current != null) {
            current.stop();
         }
      } catch (Exception e) {
      }
   }

   public static void resume() {
      try {
         if (current != null) {
            current.start();
         }
      } catch (Exception e) {
      }
   }

   public static void close() {
      stop();
      for (int index = 0; index < players.size(); ++index) {
         ((Player)players.elementAt(index)).close();
      }
      // After this, play finds no players until load is called again.
      players.removeAllElements();
   }
}
