package unix.any;

import static org.junit.Assert.assertEquals;
import static unix.any.PamV1Test.execute;
import static unix.any.PamV1Test.rows;
import static unix.any.PamV1Test.write;

import com.ibm.jac.Message;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AIX/HP-UX/Solaris path: the build runs this class in a JVM started with -Dos.name=AIX.
 */
public class PamV1AixTest {
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();

   @Test
   public void pamConfLinesCarryTheirOwnService() throws IOException {
      assertEquals("AIX", System.getProperty("os.name"));
      File conf = write(temp.newFile("pam.conf"), "login auth required /usr/lib/security/pam_unix.so debug\n"
              + "other session sufficient pam_pwquality.so minlen=10\n"
              + "other account required\n");
      String path = conf.getCanonicalPath();

      Message[] result = execute("FILES=" + conf, "FILES=" + new File(temp.getRoot(), "none"));

      assertEquals(Arrays.asList(
              "1|1|login|null|1|0|0|0|1|0|0|0|0|0|0|/usr/lib/security/pam_unix.so|debug",
              "1|2|other|null|0|0|1|0|0|0|1|0|0|0|0|pam_pwquality.so|minlen=10"), rows(result[0]));
      assertEquals(Arrays.asList("other|" + path + "|3|other account required"), rows(result[1]));
      assertEquals(Arrays.asList("1|2|other|10|1|1|1|1"), rows(result[3]));
   }
}
