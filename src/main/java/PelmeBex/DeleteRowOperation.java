/*
 * Deletes records in one composite sobjects DELETE, taking ids from id#0 upward and sending
 * throwsoaperrors as allOrNone, false by default.
 */
package PelmeBex;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Deletes the records of the request's id#i values.
 */
public class DeleteRowOperation extends AddRowOperation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      StringBuilder ids = new StringBuilder();
      // The count is rowCount, the highest index plus one, so a gap appends "null": id#0 "a" and
      // id#2 "c" give "a,null,c".
      for (int i = 0; i < rowCount(request); i++)
         ids.append(i > 0 ? "," : "").append(request.getValue("id#" + i));
      return toRecords((JSONArray) call(context, request, "DELETE", dataUrl(context, "composite/sobjects?ids=" + encode(ids.toString())
         + "&allOrNone=" + StringUtils.toBoolean(request.getValue("throwsoaperrors"), false)), null, null));
   }
}
