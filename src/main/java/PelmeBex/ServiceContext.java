package PelmeBex;

/**
 * What an operation sees of the connection it runs on.
 */
public interface ServiceContext {

   /**
    * A new request holding the _query values, each under query: + name.
    */
   FieldMetadata createRequest();

   /**
    * The ServiceRegistry for "language.service"; null for other names.
    */
   Object getService(String name);

   EventData getEventData();

   /**
    * Hands the event data's newest item to the context's output.
    */
   void raiseEvent();
}
