/*
 * Joins two filter subtrees with AND or OR; copy rebuilds the whole tree below it recursively,
 * keeping the same operator.
 */
package PelmeBex;

/** Two filters joined by AND or OR. */
public class CompoundCriteria extends Criteria {
   public LogicalOperator operator;
   public Criteria left;
   public Criteria right;

   public CompoundCriteria(LogicalOperator operator, Criteria left, Criteria right) {
      this.operator = operator;
      this.left = left;
      this.right = right;
   }

   @Override
   public Criteria copy() {
      return new CompoundCriteria(operator, left.copy(), right.copy());
   }
}
