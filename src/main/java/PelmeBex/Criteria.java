package PelmeBex;

/** A node of a statement's filter. */
public abstract class Criteria {
   public abstract Criteria copy();
}
