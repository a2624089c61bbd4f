package PelmeBex;

/** A value of a statement: a literal or a parameter reference such as @p1. */
public class ParameterValue {
   public String value;
   ValueType type;

   public ParameterValue(String value, ValueType type) {
      this.value = value;
      this.type = type;
   }

   public boolean isBound() {
      return type == ValueType.Parameter;
   }
}
