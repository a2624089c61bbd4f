package PelmeBex;

/** The operator of a compound filter. */
public enum LogicalOperator { And, Or }
