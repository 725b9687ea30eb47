/*
 * Runs Play as a separate JVM twice with one temporary user home, so whatever the first run stores
 * under that home is read by the second; each run's output must report the run count and the
 * volume.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;

/** Jobs: the run count rises by one per start, and the volume level is still there after a restart. */
public class RestartTest {
   private static String run(File home, String... args) throws Exception {
      String[] command = new String[args.length + 5];
      command[0] = System.getProperty("java.home") + "/bin/java";
      command[1] = "-Duser.home=" + home;
      command[2] = "-cp";
      command[3] = System.getProperty("java.class.path");
      command[4] = "Play";
      System.arraycopy(args, 0, command, 5, args.length);
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      // The \\A delimiter reads the whole output as one token.
      String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
      // A non-zero exit fails with the child's output as the message.
      assertEquals(out, 0, process.waitFor());
      return out;
   }

   @Test
   public void countAndVolumeSurviveARestart() throws Exception {
      File home = Files.createTempDirectory("rms").toFile();
      assertTrue(run(home, "sound").contains("runs=1 volume=2"));
      assertTrue(run(home).contains("runs=2 volume=3"));
   }
}
