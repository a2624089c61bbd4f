package PelmeBex;

import java.util.ArrayList;
import java.util.List;

/** A selected formula such as COUNT(Id); its arguments may hold other values than columns. */
public class FormulaColumn extends SelectColumn {
   public List<Object> arguments;

   public FormulaColumn(String name, List<Object> arguments) {
      super(name);
      this.arguments = arguments;
      this.type = ColumnType.Formula;
   }

   public List<SelectColumn> getArgumentList() {
      List<SelectColumn> list = new ArrayList<>();
      for (Object arg : arguments) {
         if (arg instanceof SelectColumn)
            list.add((SelectColumn) arg);
      }
      return list;
   }
}
