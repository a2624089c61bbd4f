package PelmeBex;

/** The direction of an ORDER BY column. */
public enum SortDirection { Asc, Desc }
