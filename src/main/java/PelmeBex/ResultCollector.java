package PelmeBex;

import java.util.Vector;

/**
 * Keeps what it is handed while collecting; otherwise hands it on to the next handler, if any.
 */
public class ResultCollector implements ResultHandler {

   private ResultHandler next;
   private boolean collecting = false;
   private Vector results = new Vector();

   public ResultCollector(ResultHandler next) {
      this.next = next;
   }

   public void setCollecting(boolean collecting) {
      this.collecting = collecting;
   }

   public Vector getResults() {
      return results;
   }

   public void handle(Vector records) {
      if (collecting) {
         // null stands for a failed run and adds nothing
         if (records != null)
            results.addAll(records);
      }
      else if (next != null)
         next.handle(records);
   }
}
