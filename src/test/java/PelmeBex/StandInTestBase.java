package PelmeBex;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.SalesforceStandIn;

/**
 * Starts a fresh stand-in of the service for each test, with a connection pointed at it.
 */
abstract class StandInTestBase {

   SalesforceStandIn standIn;
   EventSource source;

   @BeforeEach
   void start() {
      standIn = SalesforceStandIn.start(0);
      source = new EventSource(values("URL", standIn.getUrl(), "User", "user@example.com", "Password", "Passw0rd!",
         "SecurityToken", "ST0KEN", "OAuthClientId", "standin-client", "OAuthClientSecret", "standin-secret"));
   }

   @AfterEach
   void stop() {
      standIn.stop();
   }

   static FieldMetadata values(String... pairs) {
      FieldMetadata values = new FieldMetadata();
      for (int i = 0; i < pairs.length; i += 2)
         values.setValue(pairs[i], pairs[i + 1]);
      return values;
   }

   /**
    * A connector initialized (so logged in) on a new context with the given _query values.
    */
   SalesforceConnector connector(String... query) {
      SalesforceConnector connector = new SalesforceConnector();
      connector.initialize(source.createContext(connector, values(query), null));
      return connector;
   }

   /**
    * Creates a temporary table of the connector's connection: columns, then rows.
    */
   static void table(SalesforceConnector connector, String name, String[] columns, String[]... rows) {
      SelectStatementHelper tables = new SelectStatementHelper(connector.context);
      ColumnDefinition[] definitions = new ColumnDefinition[columns.length];
      for (int i = 0; i < columns.length; i++)
         definitions[i] = new ColumnDefinition(columns[i], "VARCHAR", 255);
      tables.createTable(name, definitions);
      for (String[] row : rows)
         tables.insertRow(name, definitions, row);
   }

   static FieldMetadata[] read(SalesforceConnector connector, String table) {
      return new SelectStatementHelper(connector.context).readTable(table);
   }

   /**
    * Runs an operation on a logged-in context and gives its records.
    */
   Vector run(Operation op, FieldMetadata request) {
      return collect(op, request, false);
   }

   /**
    * The rows a SOQL query gives, every page.
    */
   Vector query(String soql) {
      return collect(new QueryOperation(), values("query", soql), true);
   }

   Vector collect(Operation op, FieldMetadata request, boolean allPages) {
      ResultCollector collector = new ResultCollector(null);
      collector.setCollecting(true);
      ServiceExecutor context = (ServiceExecutor) source.createContext(null, null, null);
      ConnectionUtils.applyConnection(context, context.createRequest());
      if (allPages)
         context.executeQuery(op, request, collector, null);
      else
         context.execute(op, request, collector);
      return collector.getResults();
   }

   static String value(Vector records, int index, String name) {
      return ((Record) records.elementAt(index)).getValue(name);
   }
}
