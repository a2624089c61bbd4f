/*
 * Runs one insert from start to end. It starts a SalesforceStandIn, builds the connection
 * properties and a query whose InsertSelect reads from a temporary table, and fills that table
 * with three rows. It then runs the insert and prints Id and Success for each LastResultInfo row.
 * The connector is both the result handler given to createContext and the object initialized with
 * that context, so the context must exist before initialize.
 */
package PelmeBex;

import standin.SalesforceStandIn;

/**
 * Inserts three rows of a temporary table into Account through the connector, against the
 * stand-in of the service, and prints LastResultInfo.
 */
public class Example {

   public static void main(String[] args) {
      // The started instance's URL becomes the URL connection property below.
      SalesforceStandIn standIn = SalesforceStandIn.start(0);
      try {
         FieldMetadata properties = new FieldMetadata();
         properties.setValue("URL", standIn.getUrl());
         properties.setValue("User", "user@example.com");
         properties.setValue("Password", "Passw0rd!");
         properties.setValue("SecurityToken", "ST0KEN");
         properties.setValue("OAuthClientId", "standin-client");
         properties.setValue("OAuthClientSecret", "standin-secret");
         EventSource source = new EventSource(properties);

         FieldMetadata query = new FieldMetadata();
         query.setValue("table", "Account");
         query.setValue("InsertSelect", "INSERT INTO Account (Name, NumberOfEmployees) SELECT Name, NumberOfEmployees FROM NewAccounts");
         query.setValue("TempSelectTable", "NewAccounts#TEMP");

         SalesforceConnector connector = new SalesforceConnector();
         ServiceContext context = source.createContext(connector, query, null);
         connector.initialize(context);

         SelectStatementHelper tables = new SelectStatementHelper(context);
         ColumnDefinition[] columns = { new ColumnDefinition("Name", "VARCHAR", 255), new ColumnDefinition("NumberOfEmployees", "VARCHAR", 10) };
         // The name matches the query's TempSelectTable value, and the columns match the
         // InsertSelect's select list, so the table must exist and be filled before
         // executeTempQuery runs.
         tables.createTable("NewAccounts#TEMP", columns);
         tables.insertRow("NewAccounts#TEMP", columns, new String[] { "Umbrella", "120" });
         tables.insertRow("NewAccounts#TEMP", columns, new String[] { "Hooli", "85" });
         tables.insertRow("NewAccounts#TEMP", columns, new String[] { "Vandelay", "12" });

         connector.executeTempQuery("salesforceAddRow", connector);
         connector.processResults(connector.results);

         for (FieldMetadata row : tables.readTable("LastResultInfo"))
            System.out.println(row.getValue("Id") + " " + row.getValue("Success"));
      }
      finally {
         // Runs even when a step above throws.
         standIn.stop();
      }
   }
}
