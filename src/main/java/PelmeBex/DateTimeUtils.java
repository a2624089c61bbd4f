package PelmeBex;

import java.time.Instant;

/**
 * Time helpers.
 */
public class DateTimeUtils {

   /**
    * The current time as ISO text, UTC.
    */
   public static String now() {
      return Instant.now().toString();
   }
}
