/*
 * Holds one comparison as two operand values and an operator string; copy gives a new node with
 * new operand objects, so replacing an operand of the copy leaves this node alone.
 */
package PelmeBex;

/** One comparison such as a.Name = 'x' or Id IN (...). */
public class ComparisonCriteria extends Criteria {
   public ParameterValue leftOperand;
   public String operator;
   public ParameterValue rightOperand;

   public ComparisonCriteria(ParameterValue leftOperand, String operator, ParameterValue rightOperand) {
      this.leftOperand = leftOperand;
      this.operator = operator;
      this.rightOperand = rightOperand;
   }

   @Override
   public Criteria copy() {
      return new ComparisonCriteria(copy(leftOperand), operator, copy(rightOperand));
   }

   /**
    * A ValueList goes through its own copy constructor; any other operand becomes a new
    * ParameterValue with the same value and type, so a null operand throws.
    */
   private static ParameterValue copy(ParameterValue v) {
      return v instanceof ValueList ? new ValueList((ValueList) v) : new ParameterValue(v.value, v.type);
   }
}
