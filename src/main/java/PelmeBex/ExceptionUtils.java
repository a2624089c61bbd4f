package PelmeBex;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtils {

   /**
    * The message and the stack trace.
    */
   public static String getDetails(Throwable ex) {
      StringWriter trace = new StringWriter();
      ex.printStackTrace(new PrintWriter(trace));
      return ex.getMessage() + "\n" + trace;
   }
}
