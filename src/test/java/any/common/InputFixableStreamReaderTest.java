package any.common;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class InputFixableStreamReaderTest {
   @Test
   public void sequenceCutOffAtTheEndIsOneError() throws IOException {
      InputFixableStreamReader reader = new InputFixableStreamReader(
              new ByteArrayInputStream(new byte[] {'o', 'k', '\n', 'a', (byte) 0xE2, (byte) 0x82}), '?');
      BufferedReader lines = new BufferedReader(reader);

      assertEquals("ok", lines.readLine());
      assertEquals(0, reader.getNumberOfErrors());
      assertEquals("a?", lines.readLine());
      assertEquals(1, reader.getNumberOfErrors());
   }
}
