package PelmeBex;

/** The kind of a selected item. */
public enum ColumnType { Column, Constant, Formula }
