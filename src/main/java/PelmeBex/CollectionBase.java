/*
 * Wraps a Vector that subclasses read directly through the protected items field.
 */
package PelmeBex;

import java.util.Vector;

/**
 * A list of items.
 */
public class CollectionBase {

   protected Vector items = new Vector();

   public void append(Object item) {
      items.add(item);
   }

   public int size() {
      return items.size();
   }
}
