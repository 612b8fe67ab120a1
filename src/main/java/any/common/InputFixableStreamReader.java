package any.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * Decodes UTF-8, putting the replacement character in place of each malformed or unmappable
 * sequence and counting each such sequence in getNumberOfErrors(). A read hands out no more than
 * the rest of the current line, up to and including its line end, so that a BufferedReader on top
 * cannot read ahead: the count covers exactly the lines returned so far.
 */
public class InputFixableStreamReader extends Reader {
   private final InputStream in;
   private final char replacement;
   private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
   private CharBuffer line = CharBuffer.allocate(0);
   private int numberOfErrors = 0;

   public InputFixableStreamReader(InputStream in, char replacement) {
      this.in = new BufferedInputStream(in);
      this.replacement = replacement;
   }

   public int getNumberOfErrors() {
      return numberOfErrors;
   }

   public int read(char[] cbuf, int off, int len) throws IOException {
      if (len == 0) {
         return 0;
      }
      if (!line.hasRemaining() && !decodeNextLine()) {
         return -1;
      }
      int count = Math.min(len, line.remaining());
      line.get(cbuf, off, count);
      return count;
   }

   /**
    * Decodes the bytes up to and including the next line end. A line end byte never occurs inside
    * a UTF-8 sequence, so each line decodes on its own. Returns false at the end of the input.
    */
   private boolean decodeNextLine() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
         bytes.write(b);
         if (b == '\n' || b == '\r') {
            break;
         }
      }
      if (bytes.size() == 0) {
         return false;
      }
      ByteBuffer input = ByteBuffer.wrap(bytes.toByteArray());
      // UTF-8 never gives more characters than bytes, and a bad sequence is at least one byte.
      line = CharBuffer.allocate(input.remaining());
      decoder.reset();
      for (CoderResult result = decoder.decode(input, line, true); result.isError();
           result = decoder.decode(input, line, true)) {
         line.put(replacement);
         numberOfErrors++;
         input.position(input.position() + result.length());
      }
      line.flip();
      return true;
   }

   public void close() throws IOException {
      in.close();
   }
}
