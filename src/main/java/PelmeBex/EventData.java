package PelmeBex;

/**
 * The items of an event; the record that started it comes first.
 */
public class EventData {

   private ResultItemList records = new ResultItemList();

   public EventData(Record record) {
      records.append(record.getData());
   }

   public ResultItemList getRecords() {
      return records;
   }
}
