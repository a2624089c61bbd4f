package PelmeBex;

import java.util.Hashtable;

/**
 * A connection to the service: its connection properties, its session once logged in and the
 * temporary tables of its contexts.
 */
public class EventSource {

   final FieldMetadata properties;
   final Hashtable<String, SelectStatementHelper.Table> tables = new Hashtable<String, SelectStatementHelper.Table>();

   public EventSource(FieldMetadata properties) {
      this.properties = properties;
   }

   /**
    * The session set at login, or null before it.
    */
   public Object getSession() {
      return properties.getValue("connectionobject");
   }

   public ServiceContext createContext(ResultHandler output, FieldMetadata query, ServiceExecutor.Options options) {
      return new ServiceExecutor(this, output, query, options);
   }

   public void attachEvent(ServiceContext context, EventData eventData) {
      ((ServiceExecutor) context).eventData = eventData;
   }
}
