package PelmeBex;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The results of a batch (jobid, batchid): one Record per row, or per result id (id) of a query job.
 */
public class GetBatchResultsOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      JSONArray results = (JSONArray) call(context, request, "GET", bulkUrl(context, "job/" + request.getValue("jobid") + "/batch/" + request.getValue("batchid") + "/result"), null, null);
      Vector records = new Vector();
      for (Object result : results) {
         Record record = new Record();
         if (result instanceof JSONObject)
            record = toRecord((JSONObject) result);
         else
            record.setValue("id", result.toString());
         records.add(record);
      }
      return records;
   }
}
