/*
 * Null-tolerant text helpers for lists and settings. split and splitList both rest on splitOn:
 * split trims and drops empty entries, while splitList keeps them so positions line up. toBoolean
 * reads true, 1 and yes loosely and uses its default only for null or empty text.
 */
package PelmeBex;

import java.util.Vector;

/**
 * Text helpers.
 */
public class StringUtils {

   public static boolean isEmpty(String text) {
      return text == null || text.length() == 0;
   }

   public static String[] split(String text) {
      return split(text, ",");
   }

   /**
    * The non-empty entries of a list, trimmed.
    */
   public static String[] split(String text, String separator) {
      Vector<String> entries = new Vector<String>();
      // Example: " a, ,b " splits into " a", " " and "b ", which yields {"a", "b"}.
      for (String entry : splitOn(text, false, separator)) {
         if (entry.trim().length() > 0)
            entries.add(entry.trim());
      }
      return entries.toArray(new String[entries.size()]);
   }

   /**
    * A comma list that keeps empty entries, so parallel lists stay parallel.
    */
   public static String[] splitList(String text, boolean trim) {
      // Example: "a,,b" gives three entries with an empty middle one; an empty string gives one
      // empty entry, and null gives none.
      String[] entries = splitOn(text, false, ",");
      if (trim) {
         for (int i = 0; i < entries.length; i++)
            entries[i] = entries[i].trim();
      }
      return entries;
   }

   /**
    * Splits on the separator, not inside [...] when bracketAware.
    */
   public static String[] splitOn(String text, boolean bracketAware, String separator) {
      Vector<String> entries = new Vector<String>();
      if (text == null)
         return new String[0];
      int depth = 0;
      int start = 0;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // Only a ] at depth above zero closes, so a stray ] is plain text; no separator is
         // matched while depth is above zero.
         if (bracketAware && c == '[')
            depth++;
         else if (bracketAware && c == ']' && depth > 0)
            depth--;
         else if (depth == 0 && text.startsWith(separator, i)) {
            entries.add(text.substring(start, i));
            start = i + separator.length();
            // Skips past a multi-character separator; the loop's i++ then lands on start.
            i = start - 1;
         }
      }
      // The tail after the last separator is always added, so a trailing separator gives an empty
      // last entry.
      entries.add(text.substring(start));
      return entries.toArray(new String[entries.size()]);
   }

   public static boolean toBoolean(String text, boolean defaultValue) {
      if (isEmpty(text))
         return defaultValue;
      String t = text.trim().toLowerCase();
      // Any non-empty text other than true, 1 or yes, trimmed and in any case, is false even when
      // defaultValue is true; "no" or " " gives false.
      return t.equals("true") || t.equals("1") || t.equals("yes");
   }

   public static String formatBoolean(String text, boolean defaultValue) {
      return toBoolean(text, defaultValue) ? "true" : "false";
   }

   public static int toInt(String text) {
      // Non-numeric text throws NumberFormatException and null throws NullPointerException.
      return Integer.parseInt(text.trim());
   }

   public static String xmlEncode(String text) {
      // & is replaced first so the entities added after it are not escaped again.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
   }
}
