package PelmeBex;

/**
 * One queued event: the operation to run, its target ("log" for log events), its record and the
 * handler of its results.
 */
public class EventItem {

   public String name;
   public String target;
   public Record record;
   public ResultHandler handler;

   public EventItem(String name, String target, Record record, ResultHandler handler) {
      this.name = name;
      this.target = target;
      this.record = record;
      this.handler = handler;
   }
}
