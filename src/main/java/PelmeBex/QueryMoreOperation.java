package PelmeBex;

import java.util.Vector;

/**
 * The next page of a query, from the request's querylocator.
 */
public class QueryMoreOperation extends QueryOperation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      return page(context, request, instanceUrl(context) + request.getValue("querylocator"));
   }
}
