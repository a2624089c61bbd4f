package PelmeBex;

import java.util.Vector;

/**
 * Updates the request's rows, each by its id#i.
 */
public class UpdateRowOperation extends AddRowOperation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return send(context, request, "PATCH", "composite/sobjects", true);
   }
}
