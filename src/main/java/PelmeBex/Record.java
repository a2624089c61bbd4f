/*
 * Wraps a ResultItem so that flattened values can be set by name and later handed on as item data.
 */
package PelmeBex;

/**
 * One result row.
 */
public class Record {

   private ResultItem data = new ResultItem();

   public String getValue(String name) {
      return data.getValue(name);
   }

   public void setValue(String name, String value) {
      data.setValue(name, value);
   }

   /**
    * Returns the held ResultItem itself, so changes made through it show in the record.
    */
   public ResultItem getData() {
      return data;
   }
}
