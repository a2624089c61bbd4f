/*
 * Keeps one session for a connection in the _connection section of the language.service registry,
 * and stamps that session onto requests.
 */
package PelmeBex;

import java.util.Vector;

/**
 * The session of a context's connection.
 */
public class ConnectionUtils {

   /**
    * Logs the connection in when it has no session yet, then sets the request's connectionobject.
    */
   public static void applyConnection(ServiceContext context, FieldMetadata request) throws SalesforceException {
      FieldMetadata connection = ((ServiceRegistry) context.getService("language.service")).getSection("_connection");
      // Locking the section makes the empty check and the login one step, so callers sharing the
      // same section object log in once and later callers find connectionobject already set.
      synchronized (connection) {
         if (StringUtils.isEmpty(connection.getValue("connectionobject"))) {
            // The login uses a fresh request from the context; its instance URL and refresh token
            // are stored, and its access token becomes connectionobject.
            Vector records = new AuthOperation().execute(context, context.createRequest());
            Record login = (Record) records.elementAt(0);
            connection.setValue("instanceurl", login.getValue("instance_url"));
            connection.setValue("oauthrefreshtoken", login.getValue("oauthrefreshtoken"));
            connection.setValue("connectionobject", login.getValue("oauthaccesstoken"));
         }
      }
      // The session is read again from the section rather than from the login, so callers that
      // skipped the login also get the stored session.
      request.setValue("connectionobject", getConnectionObject(context));
   }

   public static String getConnectionObject(ServiceContext context) {
      return ((ServiceRegistry) context.getService("language.service")).getSection("_connection").getValue("connectionobject");
   }
}
