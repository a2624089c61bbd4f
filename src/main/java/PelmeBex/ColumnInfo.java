package PelmeBex;

/**
 * What a describe call tells of one column.
 */
public class ColumnInfo {

   public String name;
   public String dataType;
   public boolean isKey;
   public boolean isReadOnly;
}
