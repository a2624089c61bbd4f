package PelmeBex;

/** The kind of a statement value. */
public enum ValueType { Str, Number, Parameter }
