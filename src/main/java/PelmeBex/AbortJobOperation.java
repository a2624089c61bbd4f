/*
 * Moves a bulk job to state Aborted by POSTing that state through GetJobOperation.job to job/{id}.
 */
package PelmeBex;

import java.util.Vector;

/**
 * Aborts a bulk job (id).
 */
public class AbortJobOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return GetJobOperation.job(context, request, "Aborted");
   }
}
