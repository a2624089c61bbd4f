/*
 * Runs operations for one connection and passes each result Vector to a ResultHandler. Its
 * registry holds the connection's properties under _connection and the query section under _query,
 * and createRequest copies _query into each new request under query: names. executeQuery keeps
 * calling the paging operation while the request holds a querylocator, which QueryOperation.page
 * sets or clears on each page. runEvent builds a request from the event's first item, adds the
 * session and sends the records to a new SalesforceConnector initialized on this context.
 */
package PelmeBex;

import java.util.Vector;

/**
 * A context on one connection: runs operations and hands their records to a handler.
 */
public class ServiceExecutor implements ServiceContext {

   /**
    * Runtime options of a context.
    */
   public static class Options {
      public boolean eventMode = false;
   }

   public static class Runtime {
      public Options options;
   }

   final EventSource connection;
   private ResultHandler output;
   private ServiceRegistry registry;
   private Runtime runtime = new Runtime();
   EventData eventData = null;

   ServiceExecutor(EventSource connection, ResultHandler output, FieldMetadata query, Options options) {
      this.connection = connection;
      this.output = output;
      // A null query becomes an empty section, so createRequest still finds a _query section to
      // copy.
      this.registry = new ServiceRegistry(connection.properties, query == null ? new FieldMetadata() : query);
      runtime.options = options == null ? new Options() : options;
   }

   public Runtime getRuntime() {
      return runtime;
   }

   public FieldMetadata createRequest() {
      FieldMetadata request = new FieldMetadata();
      FieldMetadata query = registry.getSection("_query");
      for (String name : query.getNames("*"))
         request.setValue("query:" + name, query.getValue(name));
      return request;
   }

   public Object getService(String name) {
      return "language.service".equalsIgnoreCase(name) ? registry : null;
   }

   public EventData getEventData() {
      return eventData;
   }

   public void raiseEvent() {
      // eventData starts null and must be set before this is called; only the newest item, the
      // last in the list, is sent.
      ResultItemList items = eventData.getRecords();
      Vector records = new Vector();
      records.add(items.itemAt(items.size() - 1));
      output.handle(records);
   }

   public void execute(Operation op, FieldMetadata request, ResultHandler handler) throws SalesforceException {
      // A null handler drops the records; an exception from the operation passes through and the
      // handler is not called.
      Vector records = op.execute(this, request);
      if (handler != null)
         handler.handle(records);
   }

   /**
    * Runs the query, then each further page while the request holds a querylocator.
    */
   public void executeQuery(Operation op, FieldMetadata request, ResultHandler handler, Operation more) throws SalesforceException {
      execute(op, request, handler);
      // With the query operations here, page removes querylocator on the last page, which ends
      // this loop; a null more runs QueryMoreOperation.
      while (!StringUtils.isEmpty(request.getValue("querylocator")))
         execute(more == null ? new QueryMoreOperation() : more, request, handler);
   }

   /**
    * Runs the named operation on the event's first item, with a connector on this context as the
    * handler of its records.
    */
   public void runEvent(String name) throws SalesforceException {
      FieldMetadata request = createRequest();
      // Item fields are set after the query: values, so an item field of the same name replaces
      // one of them.
      ResultItem item = eventData.getRecords().itemAt(0);
      for (String field : item.getNames("*"))
         request.setValue(field, item.getValue(field));
      SalesforceConnector connector = new SalesforceConnector();
      connector.initialize(this);
      // The session is set after the item's fields, so it replaces any connectionobject the item
      // carries.
      request.setValue("connectionobject", ConnectionUtils.getConnectionObject(this));
      execute(SalesforceConnector.createOperation(name), request, connector);
   }
}
