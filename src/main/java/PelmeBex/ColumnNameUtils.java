/*
 * Compares column names ignoring case and square brackets, so "[Name]" and "name" match.
 */
package PelmeBex;

/** Compares column names. */
public class ColumnNameUtils {

   public static boolean sameColumn(String a, String b) {
      return strip(a).equalsIgnoreCase(strip(b));
   }

   private static String strip(String name) {
      return name.replace("[", "").replace("]", "");
   }
}
