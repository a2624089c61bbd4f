package PelmeBex;

/**
 * An error of the service or of the connector, with the service's error code. Unchecked, so that a
 * result handler can be called in a catch block.
 */
public class SalesforceException extends RuntimeException {

   private String code;

   public SalesforceException(String code, String message) {
      super(message);
      this.code = code;
   }

   public String getCode() {
      return code;
   }
}
