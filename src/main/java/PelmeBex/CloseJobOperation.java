/*
 * Moves a bulk job to state Closed by POSTing that state through GetJobOperation.job to job/{id}.
 */
package PelmeBex;

import java.util.Vector;

/**
 * Closes a bulk job (id).
 */
public class CloseJobOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return GetJobOperation.job(context, request, "Closed");
   }
}
