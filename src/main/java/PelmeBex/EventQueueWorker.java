/*
 * Drains a shared vector of event items on its own thread, running each item's named event in a
 * new service context and passing the collected rows to the item's handler, or null if the run
 * throws. While the connection has no session the loop sleeps and retries. Once a session exists,
 * the worker ends after 20 consecutive empty polls, when stopped is set, or when a sleep is
 * interrupted. A failed event that is not itself a log event becomes a new log item, addressed to
 * logTarget and appended to the same queue.
 */
package PelmeBex;

import java.util.Vector;

class EventQueueWorker implements Runnable{

   /**
    * Read only at the top of each loop pass, so an event already running finishes before the
    * worker stops.
    */
   public boolean stopped = false;
   private EventSource connection;
   /**
    * Queue of events for this connection.
    */
   private Vector queue = null;
   private String logTarget = null;

   /**
    * Creates a new instance of the {@link EventQueueWorker}.
    * @param connection Connection for this event queue.
    */
   public EventQueueWorker(EventSource connection, Vector queue, String logTarget)
   {
      this.connection = connection;
      this.queue = queue;
      this.logTarget = logTarget;
   }

   public void run()
   {
      // Counts consecutive empty polls and is reset when an item is taken; 20 misses of about 100
      // ms each end the worker after roughly two idle seconds.
      int misses = 0;
      int maxMisses = 20;
      while (!stopped && misses < maxMisses)
      {
         EventItem item = null;

         if (connection.getSession() != null)
         {
            // Producers must lock the same queue object when adding, as the log path below does,
            // so that taking and removing the head is atomic.
            synchronized (queue)
            {
               if (queue.size() > 0)
               {
                  item = (EventItem)queue.get(0);
                  queue.removeElementAt(0);
               }
               else
               {
                  misses++;
                  // Waiting on the queue releases its lock, so producers can add during the 100 ms
                  // pause.
                  ThreadUtils.waitOn(queue, 100);
               }
               ThreadUtils.notifyAllOn(queue);
            }

            if (item != null)
            {
               misses = 0;

               try
               {
                  ResultCollector collector = new ResultCollector(null);
                  collector.setCollecting(true);

                  ServiceContext context = connection.createContext(collector, null, null);

                  ((ServiceExecutor)context).getRuntime().options.eventMode = true;

                  connection.attachEvent(context, new EventData(item.record));
                  ((ServiceExecutor)context).runEvent(item.name);

                  Vector results = collector.getResults();
                  if (item.handler != null)
                     item.handler.handle(results);
               }
               catch (Exception ex)
               {
                  // The handler gets null on failure, so it can tell a failed run from an empty
                  // result.
                  if (item.handler != null)
                     item.handler.handle(null);

                  // log exception
                  if(!("log".equals(item.target.toLowerCase())) && logTarget != null && !logTarget.equals(""))
                  {
                     // Only items whose target is not "log" are logged, so a failing log event
                     // does not enqueue another log event; nothing is logged without a non-empty
                     // logTarget.
                     Record logEvent = new Record();
                     logEvent.setValue("message", "Exception caused when trying to execute the event " + item.name + ".\n" + ExceptionUtils.getDetails(ex));
                     logEvent.setValue("type", "error");
                     logEvent.setValue("timestamp", DateTimeUtils.now());

                     EventItem eventItem = new EventItem(
                           logTarget,
                           "log",
                           logEvent,
                           null);

                     synchronized (queue)
                     {
                        queue.add(eventItem);
                        ThreadUtils.notifyAllOn(queue);
                     }
                  }
               }
            }
         }
         else
         {
            try
            {
               // Without a session, no miss is counted, so the worker waits indefinitely for one;
               // an interrupt ends the loop.
               Thread.sleep(500);
            }
            catch (Exception ex)
            {
               break;
            }
         }
      }
   }
}
