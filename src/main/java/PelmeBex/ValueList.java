/*
 * Holds the values of an IN list as one ParameterValue that can be copied, trimmed and written as
 * a parenthesised, comma-separated list.
 */
package PelmeBex;

import java.util.ArrayList;
import java.util.List;

/** A list of values, as on the right of IN. */
public class ValueList extends ParameterValue {
   private List<ParameterValue> items;

   public ValueList(List<ParameterValue> items) {
      // The list has no value or type of its own; both stay null.
      super(null, null);
      this.items = items;
   }

   public ValueList(ValueList other) {
      this(new ArrayList<>());
      // Each item is copied into a new ParameterValue, so adding or removing items in the copy
      // leaves the other list unchanged.
      for (ParameterValue v : other.items)
         items.add(new ParameterValue(v.value, v.type));
   }

   public int size() {
      return items.size();
   }

   public ParameterValue get(int index) {
      return items.get(index);
   }

   /**
    * ParameterValue has no equals of its own, so only the very same object is removed.
    */
   public void remove(ParameterValue item) {
      items.remove(item);
   }

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder("(");
      for (ParameterValue v : items) {
         if (buf.length() > 1)
            buf.append(", ");
         // Str values are wrapped in single quotes as they stand, others written bare; Str a and
         // Number 5 give ('a', 5).
         buf.append(v.type == ValueType.Str ? "'" + v.value + "'" : v.value);
      }
      return buf.append(")").toString();
   }
}
