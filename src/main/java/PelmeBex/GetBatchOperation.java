package PelmeBex;

import java.util.Vector;

/**
 * Reads a batch (jobid, batchid) of a bulk job.
 */
public class GetBatchOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return GetJobOperation.bulk(context, request, "job/" + request.getValue("jobid") + "/batch/" + request.getValue("batchid"), null, null);
   }
}
