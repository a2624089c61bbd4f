package PelmeBex;

/** The settings a query is built under. */
public class QueryEnvironment {
   public FormulaRules formulaRules = new FormulaRules();
}
