/*
 * Builds the bulk job JSON from request values and POSTs it to job through GetJobOperation.bulk,
 * returning the answer as one Record whose id later calls use as the job id.
 */
package PelmeBex;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Creates a bulk job from objectname, action, concurrencymode, contenttype and externalidcolumn.
 */
public class CreateJobOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      JSONObject job = new JSONObject()
         .put("operation", request.getValue("action"))
         .put("object", request.getValue("objectname"))
         .put("concurrencyMode", request.getValue("concurrencymode"))
         .put("contentType", request.getValue("contenttype"));
      // externalIdFieldName is added only when externalidcolumn is non-empty.
      if (!StringUtils.isEmpty(request.getValue("externalidcolumn")))
         job.put("externalIdFieldName", request.getValue("externalidcolumn"));
      return GetJobOperation.bulk(context, request, "job", "application/json", job.toString().getBytes(StandardCharsets.UTF_8));
   }
}
