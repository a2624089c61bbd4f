package PelmeBex;

/** A selected column, constant or formula of a statement. */
public class SelectColumn {
   public String name;
   public String sourceName;
   public String reference;
   public ColumnType type = ColumnType.Column;

   public SelectColumn(String name) {
      this.name = name;
      this.sourceName = name;
   }
}
