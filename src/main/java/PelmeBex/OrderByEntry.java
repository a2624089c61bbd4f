package PelmeBex;

/** One ORDER BY column and its direction. */
public class OrderByEntry {
   public String column;
   public SortDirection direction;

   public OrderByEntry(String column, SortDirection direction) {
      this.column = column;
      this.direction = direction;
   }
}
