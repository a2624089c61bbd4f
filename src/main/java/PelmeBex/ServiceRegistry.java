package PelmeBex;

import java.util.Hashtable;

/**
 * The named sections of a context: _connection (shared by the connection's contexts) and _query.
 */
public class ServiceRegistry {

   private Hashtable<String, FieldMetadata> sections = new Hashtable<String, FieldMetadata>();

   public ServiceRegistry(FieldMetadata connection, FieldMetadata query) {
      sections.put("_connection", connection);
      sections.put("_query", query);
   }

   public FieldMetadata getSection(String name) {
      return sections.get(name.toLowerCase());
   }
}
