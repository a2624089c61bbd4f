/*
 * Maps a column name to the spelling stored as ColumnName in the field lists of the tables map.
 */
package PelmeBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Spells column names as the table metadata does, and holds the statement's order by. */
public class ColumnResolver {
   private Hashtable<String, List<FieldMetadata>> tables;
   public List<OrderByEntry> orderBy = new ArrayList<>();

   public ColumnResolver(Hashtable<String, List<FieldMetadata>> tables) {
      this.tables = tables;
   }

   public String resolve(String table, String column) {
      for (String key : tables.keySet()) {
         // A null table searches every table; otherwise only the key equal to the lower-cased
         // table name is searched, so keys must be stored in lower case.
         if (table != null && !key.equals(table.toLowerCase()))
            continue;
         for (FieldMetadata field : tables.get(key)) {
            String name = field.get("ColumnName");
            if (name != null && ColumnNameUtils.sameColumn(name, column))
               return name;
         }
      }
      // With no match the name comes back as given, brackets included.
      return column;
   }
}
