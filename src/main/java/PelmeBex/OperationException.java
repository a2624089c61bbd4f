package PelmeBex;

/**
 * An operation that can't be run as asked.
 */
public class OperationException extends SalesforceException {

   public OperationException(String message) {
      super("OperationException", message);
   }
}
