package PelmeBex;

import java.util.List;

/** Tells which formulas are aggregates and which need their alias emitted. */
public class FormulaRules {
   private static final List<String> AGGREGATES = List.of("COUNT", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX", "MINDATE");

   public boolean isAggregate(FormulaColumn formula) {
      return AGGREGATES.contains(formula.name.toUpperCase());
   }

   public boolean needsAlias(FormulaColumn formula) {
      return formula.sourceName != null && !formula.sourceName.equalsIgnoreCase(formula.name);
   }
}
