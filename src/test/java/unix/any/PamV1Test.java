package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorRunner;
import com.ibm.jac.Message;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Linux path, through executeV2 as the host calls it. Each row is compared as its values
 * joined with "|".
 */
public class PamV1Test {
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();

   /** Hands the collector NAME=VALUE parameters as the host does and returns executeV2's result. */
   static Message[] execute(String... parameters) {
      PamV1 collector = new PamV1();
      for (String parameter : parameters) {
         CollectorRunner.handParameter(collector, parameter);
      }
      return collector.executeV2();
   }

   /** The data rows of a message, after its header row. */
   static List<String> rows(Message message) {
      List<String> rows = new ArrayList<>();
      for (Object row : message.getDataVector().subList(1, message.getDataVector().size())) {
         List<String> values = new ArrayList<>();
         for (Object value : (Object[]) row) {
            values.add(String.valueOf(value));
         }
         rows.add(String.join("|", values));
      }
      return rows;
   }

   static File write(File file, String text) throws IOException {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
      return file;
   }

   private File folder() throws IOException {
      return temp.getRoot().getCanonicalFile();
   }

   @Test
   public void directoryGivesRowsWithFlagsModuleAndArguments() throws IOException {
      File dir = folder();
      String svc = write(new File(dir, "svc"), "# comment\n"
              + "auth    required   pam_unix.so   nullok    try_first_pass\n"
              + "account requisite \\\n  pam_access.so\n"
              + "session optional pam_env.so\n"
              + "password sufficient pam_a.so\n"
              + "auth substack other\n"
              + "auth binding pam_b.so\n").getPath();
      String target = write(new File(dir, "target"), "auth required pam_deny.so\n").getPath();
      String link = Files.createSymbolicLink(new File(dir, "link").toPath(), new File(target).toPath()).toString();

      Message[] result = execute("FILES=" + dir, "FILES=" + new File(dir, "none"));

      List<String> rows = rows(result[0]);
      String svcNumber = rows.get(0).startsWith("1|1|" + svc + "|") ? "1" : "2";
      String linkNumber = svcNumber.equals("1") ? "2" : "1";
      String svcPrefix = svcNumber + "|%d|" + svc + "|" + svc + "|";
      assertEquals(new HashSet<>(Arrays.asList(
              String.format(svcPrefix, 1) + "1|0|0|0|1|0|0|0|0|0|0|pam_unix.so|nullok try_first_pass",
              String.format(svcPrefix, 2) + "0|1|0|0|0|1|0|0|0|0|0|pam_access.so|null",
              String.format(svcPrefix, 3) + "0|0|1|0|0|0|0|1|0|0|0|pam_env.so|null",
              String.format(svcPrefix, 4) + "0|0|0|1|0|0|1|0|0|0|0|pam_a.so|null",
              String.format(svcPrefix, 5) + "1|0|0|0|0|0|0|0|0|1|0|other|null",
              String.format(svcPrefix, 6) + "1|0|0|0|0|0|0|0|0|0|1|pam_b.so|null",
              linkNumber + "|1|" + link + "|" + target + "|1|0|0|0|1|0|0|0|0|0|0|pam_deny.so|null")),
              new HashSet<>(rows));
      assertEquals(7, rows.size());
      assertTrue(rows(result[1]).isEmpty());
   }

   @Test
   public void passwordQualityModulesGiveTheirArgumentsOrDefaults() throws IOException {
      File dir = folder();
      String svc = write(new File(dir, "passwd"),
              "password required /lib/x86/pam_cracklib.so retry=3 minlen=x reject_username\n"
              + "password requisite pam_cracklib.so\n"
              + "password required pam_pwquality.so minlen=12 dcredit=-1 ucredit=x\n").getPath();

      Message[] result = execute("FILES=" + svc);

      assertEquals(Arrays.asList("1|1|" + svc + "|3|9|1|1|1|1|1", "1|2|" + svc + "|1|9|1|1|1|1|0"), rows(result[2]));
      // No /etc/security/pwquality.conf here: missing values take 9 for minlen and 1 for the rest.
      assertEquals(Arrays.asList("1|3|" + svc + "|12|-1|1|1|1"), rows(result[3]));
      assertEquals(3, rows(result[0]).size());
   }

   @Test
   public void badLinesGoToTheSkippedLinesTable() throws IOException {
      String svc = write(new File(folder(), "svc"),
              "bogus required pam_unix.so\nauth maybe pam_unix.so\nauth required\nauth\n").getPath();

      Message[] result = execute("FILES=" + svc);

      assertTrue(rows(result[0]).isEmpty());
      assertEquals(Arrays.asList(
              svc + "|" + svc + "|1|bogus required pam_unix.so",
              svc + "|" + svc + "|2|auth maybe pam_unix.so",
              svc + "|" + svc + "|3|auth required",
              svc + "|" + svc + "|4|auth"), rows(result[1]));
   }

   @Test
   public void malformedUtf8IsReportedOnItsOwnLine() throws IOException {
      String svc = write(new File(folder(), "svc"), "auth required pam_unix.so\n"
              + "# caf\u00ff comment\n"
              + "account required pam_access.so\n"
              + "auth required pam_\u00ff.so\n"
              + "session required pam_env.so\n").getPath();

      Message[] result = execute("FILES=" + svc);

      assertEquals(Arrays.asList(svc + "|" + svc + "|4|auth required pam_?.so"), rows(result[1]));
      List<String> modules = new ArrayList<>();
      for (String row : rows(result[0])) {
         modules.add(row.split("\\|")[15]);
      }
      assertEquals(Arrays.asList("pam_unix.so", "pam_access.so", "pam_env.so"), modules);
   }

   @Test
   public void includesBringInTheLinesOfTheNamedFile() throws IOException {
      File dir = folder();
      String common = write(new File(dir, "common"), "auth required pam_unix.so\naccount required pam_deny.so\n").getPath();
      String svc = write(new File(dir, "svc"), "@include common\n@include missing\n").getPath();
      String control = write(new File(dir, "control"), "auth include common\n").getPath();

      Message[] result = execute("FILES=" + svc);

      assertEquals(Arrays.asList(
              "1|1|" + svc + "|" + common + "|1|0|0|0|1|0|0|0|0|0|0|pam_unix.so|null",
              "1|2|" + svc + "|" + common + "|0|1|0|0|1|0|0|0|0|0|0|pam_deny.so|null"), rows(result[0]));
      assertEquals(Arrays.asList(svc + "|" + svc + "|0|missing"), rows(result[1]));

      result = execute("FILES=" + control, "EXPAND_INCLUDE_CTRL=True");

      assertEquals(Arrays.asList(
              "1|1|" + control + "|" + control + "|1|0|0|0|0|0|0|0|1|0|0|common|null",
              "1|1|" + control + "|" + common + "|1|0|0|0|1|0|0|0|0|0|0|pam_unix.so|null"), rows(result[0]));
   }

   @Test
   public void runsFromAFolderWithoutLogSettings() throws Exception {
      // A fresh host, whose working folder holds no scripts/unix.any.PamV1/config/Log4j.properties.
      Field log = PamV1.class.getDeclaredField("log");
      log.setAccessible(true);
      log.set(null, null);
      String workingFolder = System.getProperty("user.dir");
      System.setProperty("user.dir", folder().getPath());
      try {
         String svc = write(new File(folder(), "svc"), "auth required pam_unix.so\n").getPath();

         assertEquals(1, rows(execute("FILES=" + svc)[0]).size());
      } finally {
         System.setProperty("user.dir", workingFolder);
      }
   }

   @Test
   public void filesDefaultsToEtcPamD() {
      List<String> rows = rows(execute()[0]);

      assertFalse(rows.isEmpty());
      for (String row : rows) {
         assertTrue(row, row.split("\\|")[2].startsWith("/etc/pam.d/"));
      }
   }

   @Test
   public void parameterValuesOutsideTheRulesReturnAnErrorInsteadOfTables() {
      Message[] result = execute("EXPAND_INCLUDE_CTRL=maybe");

      assertEquals(1, result.length);
      assertEquals("ERROR", result[0].getName());
      String text = Arrays.toString((Object[]) result[0].getDataVector().get(0));
      assertTrue(text, text.contains("EXPAND_INCLUDE_CTRL") && text.contains("maybe"));

      result = execute("EXPAND_INCLUDE_CTRL=true", "EXPAND_INCLUDE_CTRL=false");

      assertEquals("ERROR", result[0].getName());
      text = Arrays.toString((Object[]) result[0].getDataVector().get(0));
      assertTrue(text, text.contains("EXPAND_INCLUDE_CTRL") && text.contains("false"));
   }
}
