package PelmeBex;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Runs the SOQL query of the request; one Record per row. While more pages remain, the request
 * holds their querylocator.
 */
public class QueryOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return page(context, request, dataUrl(context, "query?q=" + encode(request.getValue("query"))));
   }

   protected Vector page(ServiceContext context, FieldMetadata request, String url) throws SalesforceException {
      JSONObject answer = (JSONObject) call(context, request, "GET", url, null, null);
      if (answer.optBoolean("done", true))
         request.remove("querylocator");
      else
         request.setValue("querylocator", answer.getString("nextRecordsUrl"));
      return toRecords(answer.getJSONArray("records"));
   }
}
