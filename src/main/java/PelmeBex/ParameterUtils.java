/*
 * Lookups the query-building code uses on bound parameters and formula columns.
 */
package PelmeBex;

import java.util.List;

/** Helpers for bound parameters and formula aliases. */
public class ParameterUtils {

   /**
    * Matches names without regard to case and returns the first match, or null when none matches.
    */
   public static BoundParameter findBoundParameter(List<BoundParameter> list, String name) {
      for (BoundParameter p : list) {
         if (p.name.equalsIgnoreCase(name))
            return p;
      }
      return null;
   }

   public static boolean isNumericValue(Object value) {
      return value instanceof Number;
   }

   /**
    * The alias is the formula's sourceName as it stands.
    */
   public static String formulaAlias(FormulaColumn formula) {
      return formula.sourceName;
   }
}
