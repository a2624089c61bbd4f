package PelmeBex;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the request's rows in the object query:table. Row i holds new:{Field}#i values,
 * null:{Field}#i flags and, for updates, id#i; throwsoaperrors is allOrNone.
 */
public class AddRowOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return send(context, request, "POST", "composite/sobjects", false);
   }

   /**
    * One more than the highest row index among the new: values and ids.
    */
   protected static int rowCount(FieldMetadata request) {
      int count = 0;
      for (String pattern : new String[] { "new:*", "id#*" }) {
         for (String name : request.getNames(pattern))
            count = Math.max(count, Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) + 1);
      }
      return count;
   }

   protected Vector send(ServiceContext context, FieldMetadata request, String method, String path, boolean withIds) throws SalesforceException {
      String table = request.getValue("query:table");
      JSONArray rows = new JSONArray();
      for (int i = 0; i < rowCount(request); i++)
         rows.put(new JSONObject().put("attributes", new JSONObject().put("type", table)));
      for (String prefix : new String[] { "null:", "new:" }) {
         for (String name : request.getNames(prefix + "*")) {
            int index = Integer.parseInt(name.substring(name.lastIndexOf('#') + 1));
            String field = name.substring(prefix.length(), name.lastIndexOf('#'));
            String value = request.getValue(name);
            // a non-empty value wins over a null flag; flags of rows past the count are stale
            if (index < rows.length() && (prefix.equals("null:") || !StringUtils.isEmpty(value)))
               rows.getJSONObject(index).put(field, prefix.equals("null:") ? JSONObject.NULL : value);
         }
      }
      for (int i = 0; withIds && i < rows.length(); i++)
         rows.getJSONObject(i).put("id", request.getValue("id#" + i));
      JSONObject body = new JSONObject().put("allOrNone", StringUtils.toBoolean(request.getValue("throwsoaperrors"), false)).put("records", rows);
      return toRecords((JSONArray) call(context, request, method, dataUrl(context, path), "application/json",
         body.toString().getBytes(StandardCharsets.UTF_8)));
   }
}
