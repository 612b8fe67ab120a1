package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * A collection failure that a collector returns to the host as error messages instead of its
 * tables. The bundle names the host's message catalogue; the default text, formatted with the
 * arguments by MessageFormat, is the message text.
 */
public class CollectorException extends Exception {
   private static final String ERROR_MESSAGE_NAME = "ERROR";

   private final String code;

   public CollectorException(String code, String bundle, String defaultText, Object[] args) {
      super(MessageFormat.format(defaultText, args));
      this.code = code;
   }

   /**
    * One error message whose single row holds the code and the text.
    */
   public Message[] getErrorMessages(CollectorV2 collector) {
      Message message = new Message(ERROR_MESSAGE_NAME);
      message.getDataVector().addElement(new Object[] {code, getMessage()});
      return new Message[] {message};
   }

   /**
    * The error messages for an exception that the collector did not handle, naming its class.
    */
   public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
      return new CollectorException("HCVHC0000E", "com.ibm.jac.msg.CollectorMessages",
              "The {0} collector encountered an exception in the {1} method. The exception that was not handled: {2}.",
              new Object[] {collector.getClass().getName(), "executeV2", e.getClass().getName()}).getErrorMessages(collector);
   }
}
