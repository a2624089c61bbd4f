/*
 * Fetches the signed-in user's details from the userinfo endpoint of the session's instance,
 * flattened into one Record.
 */
package PelmeBex;

import java.util.Vector;

import org.json.JSONObject;

/**
 * The signed-in user.
 */
public class GetUserInfoOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      Vector records = new Vector();
      // An error answer makes call throw, so no record is added and nothing is returned.
      records.add(toRecord((JSONObject) call(context, request, "GET", instanceUrl(context) + "/services/oauth2/userinfo", null, null)));
      return records;
   }
}
