package PelmeBex;

/**
 * CSV helpers.
 */
public class CsvUtils {

   /**
    * A CSV field: quoted when it holds a comma, quote or line break, with its quotes doubled.
    */
   public static String escape(String value) {
      if (value == null)
         return "";
      if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))
         return "\"" + value.replace("\"", "\"\"") + "\"";
      return value;
   }
}
