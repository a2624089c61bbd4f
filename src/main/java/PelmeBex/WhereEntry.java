package PelmeBex;

/** A joined table, its join operator and its ON condition. */
public class WhereEntry {
   public String column;
   public String operator;
   public Criteria criteria;

   public WhereEntry(String column, String operator) {
      this.column = column;
      this.operator = operator;
   }
}
