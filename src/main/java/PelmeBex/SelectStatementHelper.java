package PelmeBex;

import java.util.Vector;

/**
 * The temporary tables of a context's connection, held in memory, and the kind of select-based
 * write a query section asks for.
 */
public class SelectStatementHelper {

   public enum SelectType { NONE, InsertSelect, UpdateSelect, UpsertSelect, DeleteSelect }

   static class Table {
      ColumnDefinition[] columns;
      Vector<FieldMetadata> rows = new Vector<FieldMetadata>();
   }

   private EventSource connection;

   public SelectStatementHelper(ServiceContext context) {
      this.connection = ((ServiceExecutor) context).connection;
   }

   /**
    * The first of InsertSelect, UpdateSelect, UpsertSelect and DeleteSelect that the query section
    * sets, else NONE.
    */
   public static SelectType getSelectType(FieldMetadata query) {
      SelectType[] types = { SelectType.InsertSelect, SelectType.UpdateSelect, SelectType.UpsertSelect, SelectType.DeleteSelect };
      for (SelectType type : types) {
         if (!StringUtils.isEmpty(query.getValue(type.name())))
            return type;
      }
      return SelectType.NONE;
   }

   public void createTable(String name, ColumnDefinition[] columns) {
      Table table = new Table();
      table.columns = columns;
      connection.tables.put(name.toLowerCase(), table);
   }

   public void insertRow(String name, ColumnDefinition[] columns, String[] row) throws SalesforceException {
      Table table = table(name);
      FieldMetadata given = new FieldMetadata();
      for (int i = 0; i < columns.length; i++)
         given.setValue(columns[i].getName(), row[i]);
      FieldMetadata stored = new FieldMetadata();
      for (ColumnDefinition column : table.columns)
         stored.setValue(column.getName(), given.getValue(column.getName()));
      table.rows.add(stored);
   }

   /**
    * The rows of a table, each with its columns in table order.
    */
   public FieldMetadata[] readTable(String name) throws SalesforceException {
      Vector<FieldMetadata> rows = table(name).rows;
      return rows.toArray(new FieldMetadata[rows.size()]);
   }

   public void dropTable(String name) {
      connection.tables.remove(name.toLowerCase());
   }

   /**
    * Creates LastResultInfo with the given columns followed by the result columns, and returns
    * all of them.
    */
   public ColumnDefinition[] createResultTable(ColumnDefinition[] columns) {
      String[] resultColumns = { "Success", "ErrorStatusCode", "ErrorMessage", "ErrorDescription" };
      ColumnDefinition[] all = new ColumnDefinition[columns.length + resultColumns.length];
      System.arraycopy(columns, 0, all, 0, columns.length);
      for (int i = 0; i < resultColumns.length; i++)
         all[columns.length + i] = new ColumnDefinition(resultColumns[i], "VARCHAR", 2000);
      createTable("LastResultInfo", all);
      return all;
   }

   private Table table(String name) throws SalesforceException {
      Table table = connection.tables.get(name.toLowerCase());
      if (table == null)
         throw new SalesforceException("TableNotFound", "The temporary table [" + name + "] does not exist.");
      return table;
   }
}
