package PelmeBex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An ordered bag of named string values. Names keep their case; lookups ignore it. Indexed values
 * are stored as name#i.
 */
public class FieldMetadata {

   // key: lower-case name, value: { name as set, value }
   private LinkedHashMap<String, String[]> values = new LinkedHashMap<String, String[]>();

   public String getValue(String name) {
      String[] entry = values.get(name.toLowerCase());
      return entry == null ? null : entry[1];
   }

   public String get(String name) {
      return getValue(name);
   }

   public void setValue(String name, String value) {
      String[] entry = values.get(name.toLowerCase());
      if (entry == null)
         values.put(name.toLowerCase(), new String[] { name, value });
      else
         entry[1] = value;
   }

   public void setIndexedValue(String name, String value, int index) {
      setValue(name + "#" + index, value);
   }

   /**
    * Counts the name#i entries of a name.
    */
   public int getCount(String name) {
      int count = 0;
      String prefix = name.toLowerCase() + "#";
      for (String key : values.keySet()) {
         if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+"))
            count++;
      }
      return count;
   }

   /**
    * Removes the entries that match a name, or a prefix ending in '*'.
    */
   public void remove(String pattern) {
      Iterator<String> keys = values.keySet().iterator();
      while (keys.hasNext()) {
         if (matches(keys.next(), pattern))
            keys.remove();
      }
   }

   /**
    * The names, as set, that match a name or a prefix ending in '*', in the order they were set.
    */
   public String[] getNames(String pattern) {
      Vector<String> names = new Vector<String>();
      for (Map.Entry<String, String[]> entry : values.entrySet()) {
         if (matches(entry.getKey(), pattern))
            names.add(entry.getValue()[0]);
      }
      return names.toArray(new String[names.size()]);
   }

   private static boolean matches(String key, String pattern) {
      String p = pattern.toLowerCase();
      if (p.endsWith("*"))
         return key.startsWith(p.substring(0, p.length() - 1));
      return key.equals(p);
   }
}
