/*
 * Checks EventQueueWorker: an item is run and its records reach the item's handler, a failing item
 * gives its handler null and queues a log event, and the worker waits until a session exists. Each
 * item's handler keeps what it gets and sets the worker's stopped flag, on which each run relies
 * to end.
 */
package PelmeBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The worker drains a queue of events against the stand-in.
 */
class EventQueueWorkerTest extends StandInTestBase {

   Vector queue = new Vector();
   EventQueueWorker worker;
   Vector<Vector> handled = new Vector<Vector>();

   /**
    * A handler that keeps what it gets and stops the worker.
    */
   ResultHandler lastItem = records -> {
      handled.add(records);
      // handled keeps one entry per call, null included.
      worker.stopped = true;
   };

   EventItem item(String name, String target, String... values) {
      Record record = new Record();
      // values alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < values.length; i += 2)
         record.setValue(values[i], values[i + 1]);
      return new EventItem(name, target, record, lastItem);
   }

   void login() {
      ServiceContext context = source.createContext(null, null, null);
      // The tests call this before run so operations have a session; waitsWhileThereIsNoSession
      // calls it only after the worker has started.
      ConnectionUtils.applyConnection(context, context.createRequest());
   }

   @Test
   void runsEachItemAndHandsItsResults() {
      login();
      worker = new EventQueueWorker(source, queue, "salesforceLog");
      queue.add(item("salesforceQuery", "event", "query", "SELECT Id, Name FROM Account WHERE Name = 'Globex'"));
      worker.run();
      assertEquals(1, handled.size());
      assertEquals("Globex", ((ResultItem) handled.get(0).get(0)).getValue("Name"));
      // The item is taken off the queue once it has been run.
      assertTrue(queue.isEmpty());
   }

   @Test
   void failingItemGetsNullAndQueuesOneLogEvent() {
      login();
      worker = new EventQueueWorker(source, queue, "salesforceLog");
      queue.add(item("salesforceNoSuchEvent", "event"));
      worker.run();
      // An unknown event name makes the run fail, so the handler gets null.
      assertNull(handled.get(0));
      assertEquals(1, queue.size());
      EventItem log = (EventItem) queue.get(0);
      assertEquals("salesforceLog", log.name);
      assertEquals("log", log.target);
      // The log event names the failed event in its message.
      assertTrue(log.record.getValue("message").contains("salesforceNoSuchEvent"));

      queue.clear();
      worker.stopped = false;
      // A target of LOG in upper case still counts as a log item, so its failure queues no further
      // log event.
      queue.add(item("salesforceNoSuchEvent", "LOG"));
      worker.run();
      // handled now holds the null from the first run and the result of this one.
      assertEquals(2, handled.size());
      assertTrue(queue.isEmpty());
   }

   @Test
   void waitsWhileThereIsNoSession() throws Exception {
      worker = new EventQueueWorker(source, queue, null);
      queue.add(item("salesforceGetUserInfo", "event"));
      Thread thread = new Thread(worker);
      thread.start();
      // Without a session the item stays queued over this wait.
      Thread.sleep(700);
      assertEquals(1, queue.size());
      login();
      // Once logged in, the worker runs the item and its handler stops it, so the thread ends
      // within the join timeout.
      thread.join(10000);
      assertFalse(thread.isAlive());
      assertEquals("user@example.com", ((ResultItem) handled.get(0).get(0)).getValue("preferred_username"));
   }
}
