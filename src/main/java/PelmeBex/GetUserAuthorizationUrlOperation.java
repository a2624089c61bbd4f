/*
 * Builds the authorize-page URL from the request's settings, falling back to the connection's, and
 * returns it as the url value of one Record without any HTTP call.
 */
package PelmeBex;

import java.util.Vector;

/**
 * The URL of the authorize page a user signs in on; makes no call.
 */
public class GetUserAuthorizationUrlOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      // An Implicit grant_type, in any letter case, asks for response_type=token; any other value,
      // empty included, asks for code.
      String responseType = "Implicit".equalsIgnoreCase(setting(context, request, "grant_type")) ? "token" : "code";
      Record record = new Record();
      // Client id, callback and scope are URL-encoded, and a missing one becomes an empty
      // parameter; the base URL is used as it stands.
      record.setValue("url", setting(context, request, "URL") + "/services/oauth2/authorize?response_type=" + responseType
         + "&client_id=" + encode(setting(context, request, "OAuthClientId"))
         + "&redirect_uri=" + encode(setting(context, request, "callbackurl"))
         + "&scope=" + encode(setting(context, request, "scope")));
      Vector records = new Vector();
      records.add(record);
      return records;
   }
}
