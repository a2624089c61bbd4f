package PelmeBex;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Reads a bulk job (id); also holds the one-Record bulk call the other bulk operations share.
 */
public class GetJobOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return job(context, request, null);
   }

   /**
    * GET job/{id}, or POST it the new state when one is given.
    */
   static Vector job(ServiceContext context, FieldMetadata request, String state) throws SalesforceException {
      String path = "job/" + request.getValue("id");
      if (state == null)
         return bulk(context, request, path, null, null);
      return bulk(context, request, path, "application/json", new JSONObject().put("state", state).toString().getBytes(StandardCharsets.UTF_8));
   }

   /**
    * A bulk call answered by one JSON object: GET without a body, POST with one.
    */
   static Vector bulk(ServiceContext context, FieldMetadata request, String path, String contentType, byte[] body) throws SalesforceException {
      Vector records = new Vector();
      records.add(toRecord((JSONObject) call(context, request, body == null ? "GET" : "POST", bulkUrl(context, path), contentType, body)));
      return records;
   }
}
