/*
 * Holds a temporary table column's name, type name and size; only the name can be read outside the
 * class.
 */
package PelmeBex;

/**
 * A column of a temporary table.
 */
public class ColumnDefinition {

   private String name;
   private String type;
   private int size;

   public ColumnDefinition(String name, String type, int size) {
      this.name = name;
      this.type = type;
      this.size = size;
   }

   public String getName() {
      return name;
   }
}
