package PelmeBex;

/** Writes a value as a quoted SOQL literal. */
public class SoqlEscaper {

   public static String escape(ParameterValue value) {
      return "'" + value.value.replace("'", "''") + "'";
   }
}
