package PelmeBex;

/**
 * Monitor helpers; the caller holds the object's lock.
 */
public class ThreadUtils {

   public static void waitOn(Object object, long ms) {
      try {
         object.wait(ms);
      }
      catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }
   }

   public static void notifyAllOn(Object object) {
      object.notifyAll();
   }
}
