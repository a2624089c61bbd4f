package PelmeBex;

import java.util.Vector;

/**
 * Creates or updates the request's rows, matched on the externalidcolumn field.
 */
public class UpsertRowOperation extends AddRowOperation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return send(context, request, "PATCH", "composite/sobjects/" + encode(request.getValue("query:table"))
         + "/" + encode(request.getValue("externalidcolumn")), false);
   }
}
