/*
 * Runs a SOQL query through the bulk API in order: create a JSON query job, add the query text as
 * its single batch, list the batch's result ids, fetch each result set and close the job. Every
 * step uses the one request, bulk, which gains id, jobid and batchid as the job and batch are
 * created. The records of all result sets are returned together.
 */
package PelmeBex;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Runs query as a bulk query job with one batch and gives its rows, in one page.
 */
public class BulkQueryOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      String soql = request.getValue("query");
      // The object is the first word after FROM in any case; with no FROM the job is created with
      // an empty objectname.
      Matcher from = Pattern.compile("(?i)\\bfrom\\s+(\\w+)").matcher(soql);
      FieldMetadata bulk = new FieldMetadata();
      bulk.setValue("connectionobject", request.getValue("connectionobject"));
      bulk.setValue("action", "query");
      bulk.setValue("objectname", from.find() ? from.group(1) : "");
      bulk.setValue("contenttype", "JSON");
      String jobId = ((Record) new CreateJobOperation().execute(context, bulk).elementAt(0)).getValue("id");
      bulk.setValue("id", jobId);
      bulk.setValue("aggregate", soql);
      Record batch = (Record) new CreateBatchOperation().execute(context, bulk).elementAt(0);
      // A batch in state Failed throws with its stateMessage before any result is read or the job
      // is closed.
      if ("Failed".equals(batch.getValue("state")))
         throw new SalesforceException("InvalidBatch", batch.getValue("stateMessage"));
      String path = "job/" + jobId + "/batch/" + batch.getValue("id") + "/result/";
      bulk.setValue("jobid", jobId);
      bulk.setValue("batchid", batch.getValue("id"));
      Vector records = new Vector();
      for (Object result : new GetBatchResultsOperation().execute(context, bulk))
         records.addAll(toRecords((JSONArray) call(context, bulk, "GET", bulkUrl(context, path + ((Record) result).getValue("id")), null, null)));
      new CloseJobOperation().execute(context, bulk);
      return records;
   }
}
