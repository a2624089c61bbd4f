/*
 * Tests SalesforceConnector end to end against the local service that StandInTestBase starts fresh
 * for each test. A test first sets connection properties on source. It then builds a connector
 * from _query values naming the target object, the kind of select statement and the temporary
 * table, and fills that table with table(). Finally it runs executeTempQuery or executeBulk.
 * Checks cover the connector's results, the temporary tables it writes (LastResultInfo, Info#TEMP)
 * and, through query() or run() on a separate logged-in context, the records the service now
 * holds.
 */
package PelmeBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The connector's jobs against the stand-in: operation names, select-based writes as row calls
 * and as bulk jobs, write results and events.
 */
class SalesforceConnectorTest extends StandInTestBase {

   /**
    * Parallel to CLASSES: the name at index i must build the class at index i, so both arrays grow
    * together, and a shorter CLASSES makes the loop below fail with an index error.
    */
   static final String[] NAMES = { "salesforceQuery", "salesforceQueryMore", "salesforceUpdateRow", "salesforceDeleteRow",
      "salesforceAddRow", "salesforceUpsertRow", "salesforceGetCustomReport", "salesforceGetUserInfo", "salesforceAuth",
      "salesforceAbortJob", "salesforceCloseJob", "salesforceCreateBatch", "salesforceCreateJob", "salesforceGetBatch",
      "salesforceGetBatchResults", "salesforceGetJob", "salesforceGetUserAuthorizationURL", "salesforceRefreshSession" };
   static final Class[] CLASSES = { QueryOperation.class, QueryMoreOperation.class, UpdateRowOperation.class,
      DeleteRowOperation.class, AddRowOperation.class, UpsertRowOperation.class, GetCustomReportOperation.class,
      GetUserInfoOperation.class, AuthOperation.class, AbortJobOperation.class, CloseJobOperation.class,
      CreateBatchOperation.class, CreateJobOperation.class, GetBatchOperation.class, GetBatchResultsOperation.class,
      GetJobOperation.class, GetUserAuthorizationUrlOperation.class, RefreshSessionOperation.class };

   @Test
   void createOperationMapsEveryNameAndRejectsOthers() {
      for (int i = 0; i < NAMES.length; i++)
         assertEquals(CLASSES[i], SalesforceConnector.createOperation(NAMES[i]).getClass());
      // Name lookup is case-sensitive, so the all-lower-case spelling of salesforceQuery is
      // rejected with the error code operation.
      SalesforceException ex = assertThrows(SalesforceException.class, () -> SalesforceConnector.createOperation("salesforcequery"));
      assertEquals("operation", ex.getCode());
   }

   @Test
   void executeTempQueryInsertsTheRowsAndDropsTheTable() {
      // TempSelectTable names the table whose rows are written, and InsertSelect marks the
      // statement as an insert from that select.
      SalesforceConnector connector = connector("table", "Account", "InsertSelect", "INSERT INTO Account SELECT ...",
         "TempSelectTable", "New#TEMP");
      table(connector, "New#TEMP", new String[] { "Name", "NumberOfEmployees" }, new String[] { "Umbrella", "120" },
         new String[] { "Hooli", "85" });
      assertTrue(connector.executeTempQuery("salesforceAddRow", connector));
      // One result per row, in table order, so index 1 is the Hooli row.
      assertEquals(2, connector.results.size());
      assertEquals("true", value(connector.results, 1, "success"));
      // The id from the second result is used to read the new record back from the service.
      Vector rows = query("SELECT Name, NumberOfEmployees FROM Account WHERE Id = '" + value(connector.results, 1, "id") + "'");
      assertEquals("Hooli", value(rows, 0, "Name"));
      assertEquals("85", value(rows, 0, "NumberOfEmployees"));
      // After the write the temporary table is gone, so reading it throws; that is also why the
      // same name can be created again below.
      assertThrows(SalesforceException.class, () -> read(connector, "New#TEMP"));
      // a second write on the same connector
      table(connector, "New#TEMP", new String[] { "Name" }, new String[] { "Vandelay" });
      assertTrue(connector.executeTempQuery("salesforceAddRow", connector));
      assertEquals("true", value(connector.results, 0, "success"));
      // Without an InsertSelect value the call writes nothing and returns false, and a null
      // handler is enough to get that answer.
      assertFalse(connector("table", "Account", "TempSelectTable", "New#TEMP").executeTempQuery("salesforceAddRow", null));
   }

   @Test
   void executeSelectSendsChunksOfBatchSize() {
      // With batchsize 50 the 120 rows go out in chunks of 50, 50 and 20.
      source.properties.setValue("batchsize", "50");
      SalesforceConnector connector = connector("table", "Contact", "InsertSelect", "INSERT ...", "TempSelectTable", "T");
      table(connector, "T", new String[] { "LastName" }, names(120));
      Vector<Integer> calls = new Vector<Integer>();
      // The lambda records each chunk size, then passes the chunk to handle so that
      // connector.results still fills.
      connector.executeTempQuery("salesforceAddRow", records -> {
         calls.add(records.size());
         connector.handle(records);
      });
      // the describe call first, then the writes
      assertEquals("[50, 50, 20]", calls.subList(1, calls.size()).toString());
      assertEquals(120, connector.results.size());
      // 123 is the 120 new contacts plus the contacts already in the service data, which the test
      // takes to be three.
      assertEquals(123, query("SELECT Id FROM Contact").size());
   }

   /**
    * Builds count one-column rows Name0, Name1, and so on, for tests that only need a number of
    * valid rows.
    */
   static String[][] names(int count) {
      String[][] rows = new String[count][];
      for (int i = 0; i < count; i++)
         rows[i] = new String[] { "Name" + i };
      return rows;
   }

   @Test
   void executeSelectRulesOfAllOrNoneAndIds() {
      source.properties.setValue("allornone", "true");
      SalesforceConnector connector = connector("table", "Contact", "InsertSelect", "INSERT ...", "TempSelectTable", "T");
      table(connector, "T", new String[] { "LastName" }, names(201));
      // 201 rows is one more than the 200 records the service takes in one composite call; with
      // allornone set the test expects an OperationException.
      assertThrows(OperationException.class, () -> connector.executeTempQuery("salesforceAddRow", connector));
      table(connector, "T", new String[] { "LastName", "Email" }, new String[] { "Kept", "k@x.example" }, new String[] { null, "n@x.example" });
      connector.executeTempQuery("salesforceAddRow", connector);
      // Under all-or-none the valid first row is rolled back with
      // ALL_OR_NONE_OPERATION_ROLLED_BACK, while the second row reports its own missing LastName.
      assertEquals("ALL_OR_NONE_OPERATION_ROLLED_BACK", value(connector.results, 0, "errors_statuscode"));
      assertEquals("REQUIRED_FIELD_MISSING", value(connector.results, 1, "errors_statuscode"));

      SalesforceConnector update = connector("table", "Contact", "UpdateSelect", "UPDATE ...", "TempSelectTable", "U");
      table(update, "U", new String[] { "Id", "LastName" }, new String[] { "003000000000001", "Smyth" }, new String[] { null, "Jonas" });
      // The second row has no Id, so the update stops with the code IdNotFound.
      SalesforceException ex = assertThrows(SalesforceException.class, () -> update.executeTempQuery("salesforceUpdateRow", update));
      assertEquals("IdNotFound", ex.getCode());
      // The record still holds Smith, so the first row's Smyth was not written before the missing
      // Id was found.
      assertEquals("Smith", value(query("SELECT LastName FROM Contact WHERE Id = '003000000000001'"), 0, "LastName"));
   }

   @Test
   void updateSendsEmptyValuesAsNullAndDatesInTheServiceFormat() {
      SalesforceConnector connector = connector("table", "Account", "UpdateSelect", "UPDATE ...", "TempSelectTable", "U");
      // The row holds an empty string, a date with a time, and a datetime without seconds or zone.
      table(connector, "U", new String[] { "Id", "External_Id__c", "Founded__c", "LastReviewed__c" },
         new String[] { "001000000000001", "", "2020-02-03 10:00", "2021-03-04 05:06" });
      connector.executeTempQuery("salesforceUpdateRow", connector);
      assertEquals("true", value(connector.results, 0, "success"));
      Record row = (Record) query("SELECT External_Id__c, Founded__c, LastReviewed__c FROM Account WHERE Id = '001000000000001'").get(0);
      // Empty text is sent as null, the date field keeps only its day, and 05:06 comes back as
      // 05:06:00.000 UTC in the service's output format.
      assertNull(row.getValue("External_Id__c"));
      assertEquals("2020-02-03", row.getValue("Founded__c"));
      assertEquals("2021-03-04T05:06:00.000+0000", row.getValue("LastReviewed__c"));
   }

   @Test
   void externalIdColumnTurnsInsertIntoUpsertAndDeleteSelectDeletes() {
      // The [ExternalIdColumn] marker plus the externalidcolumn column, which names External_Id__c
      // on each row, turn the insert into an upsert keyed on that field.
      SalesforceConnector connector = connector("table", "Account", "InsertSelect", "INSERT INTO Account (Name, [ExternalIdColumn]) ...",
         "TempSelectTable", "T");
      table(connector, "T", new String[] { "Name", "External_Id__c", "externalidcolumn" },
         new String[] { "Acme Two", "EXT-1", "External_Id__c" }, new String[] { "Newco", "EXT-9", "External_Id__c" });
      connector.executeTempQuery("salesforceAddRow", connector);
      // EXT-1 matches the existing account 001000000000001, so that account is updated (created
      // false); EXT-9 matches none, so a new account is created.
      assertEquals("false", value(connector.results, 0, "created"));
      assertEquals("001000000000001", value(connector.results, 0, "id"));
      assertEquals("true", value(connector.results, 1, "created"));
      // Four is the accounts already in the service data plus the one created for EXT-9.
      assertEquals(4, query("SELECT Id FROM Account").size());

      SalesforceConnector delete = connector("table", "Contact", "DeleteSelect", "DELETE ...", "TempSelectTable", "D");
      // DeleteSelect deletes the record of each Id in the table.
      table(delete, "D", new String[] { "Id" }, new String[] { "003000000000002" });
      delete.executeTempQuery("salesforceDeleteRow", delete);
      assertEquals(0, query("SELECT Id FROM Contact WHERE Id = '003000000000002'").size());
   }

   @Test
   void processResultsFillsLastResultInfo() {
      SalesforceConnector connector = connector();
      Vector records = new Vector();
      // Each row holds id, success, created and status code: a created record, an updated one, and
      // a failure with a status code and a message.
      String[][] results = { { "001000000000007", "true", "true", null }, { "001000000000001", "true", "false", null },
         { null, "false", "false", "REQUIRED_FIELD_MISSING" } };
      for (String[] result : results) {
         Record record = new Record();
         record.setValue("id", result[0]);
         record.setValue("success", result[1]);
         record.setValue("created", result[2]);
         record.setValue("errors_statuscode", result[3]);
         record.setValue("errors_message", result[3] == null ? null : "Required fields are missing: [Name]");
         records.add(record);
      }
      connector.processResults(records);
      FieldMetadata[] rows = read(connector, "LastResultInfo");
      // A success writes NULL as ErrorStatusCode and CREATED or UPDATED, taken from created, as
      // ErrorDescription; a failure puts its status code in both columns and its message in
      // ErrorMessage.
      assertEquals("001000000000007 True NULL CREATED", line(rows[0]));
      assertEquals("001000000000001 True NULL UPDATED", line(rows[1]));
      assertEquals("null False REQUIRED_FIELD_MISSING REQUIRED_FIELD_MISSING", line(rows[2]));
      assertEquals("Required fields are missing: [Name]", rows[2].getValue("ErrorMessage"));
   }

   /**
    * Joins four LastResultInfo columns with spaces, so one assertion checks a whole row.
    */
   static String line(FieldMetadata row) {
      return row.getValue("Id") + " " + row.getValue("Success") + " " + row.getValue("ErrorStatusCode") + " " + row.getValue("ErrorDescription");
   }

   /**
    * Runs executeBulk on five new contacts in chunks of two and gives the Info#TEMP rows.
    */
   FieldMetadata[] bulkInsert(SalesforceConnector connector, String contentType) {
      // Two rows per batch splits the five rows below into batches of 2, 2 and 1.
      source.properties.setValue("batchsize", "2");
      source.properties.setValue("BulkAPIContentType", contentType);
      // Bo, Jr. carries a comma that CSV bodies must quote, and a null Mail that must arrive as no
      // value.
      table(connector, "T", new String[] { "Name", "Mail" }, new String[] { "Ames", "a@x.example" }, new String[] { "Bo, Jr.", null },
         new String[] { "Cy", "c@x.example" }, new String[] { "Di", "d@x.example" }, new String[] { "Ed", "e@x.example" });
      assertTrue(connector.executeBulk("salesforceAddRow", connector));
      return read(connector, "Info#TEMP");
   }

   @Test
   void executeBulkSendsOneBatchPerChunk() {
      // Runs the same insert with XML, CSV and zipped CSV bodies, each on a new connector; the
      // records of all three runs stay in the service.
      for (String contentType : new String[] { "XML", "CSV", "ZIP_CSV" }) {
         SalesforceConnector connector = connector("table", "Contact", "InsertSelect", "INSERT ...", "TempSelectTable", "T",
            "TempTableColumns", "Name,Mail", "BulkOperationColumns", "LastName,Email");
         FieldMetadata[] info = bulkInsert(connector, contentType);
         assertEquals(3, info.length);
         // Only neighbouring batch ids are compared.
         assertNotEquals(info[0].getValue("BatchId"), info[1].getValue("BatchId"));
         assertNotEquals(info[1].getValue("BatchId"), info[2].getValue("BatchId"));
         for (int i = 0; i < info.length; i++) {
            Vector results = run(new GetBatchResultsOperation(), values("jobid", info[i].getValue("JobId"), "batchid", info[i].getValue("BatchId")));
            // Batches 0 and 1 hold two results each, and batch 2 holds one.
            assertEquals(i < 2 ? 2 : 1, results.size());
            assertEquals("true", value(results, results.size() - 1, "success"));
         }
      }
      // Bo, Jr. was inserted once per content type, each time without an Email, so three such
      // contacts exist.
      assertEquals(3, query("SELECT Id FROM Contact WHERE LastName = 'Bo, Jr.' AND Email IS NULL").size());
   }

   @Test
   void executeBulkUpsertsByTheExternalIdColumnWithoutSendingIt() {
      for (String contentType : new String[] { "XML", "CSV" }) {
         source.properties.setValue("BulkAPIContentType", contentType);
         // Column K holds the external id field name on each row and maps to externalidcolumn, so
         // the job upserts on External_Id__c without sending K as a field.
         SalesforceConnector connector = connector("table", "Account", "InsertSelect", "INSERT INTO Account (Name, [externalidcolumn], "
            + "External_Id__c) SELECT ...", "TempSelectTable", "T", "TempTableColumns", "N,K,X",
            "BulkOperationColumns", "Name,externalidcolumn,External_Id__c");
         table(connector, "T", new String[] { "N", "K", "X" }, new String[] { "Acme " + contentType, "External_Id__c", "EXT-1" },
            new String[] { "Massive " + contentType, "External_Id__c", "EXT-42" });
         assertTrue(connector.executeBulk("salesforceCreateBatch", connector));
         FieldMetadata info = read(connector, "Info#TEMP")[0];
         Vector results = run(new GetBatchResultsOperation(), values("jobid", info.getValue("JobId"), "batchid", info.getValue("BatchId")));
         assertEquals("true true", value(results, 0, "success") + " " + value(results, 1, "success"));
         // Each pass overwrites the names of the same two accounts, so the expected name carries
         // the current content type.
         assertEquals("Acme " + contentType, value(query("SELECT Name FROM Account WHERE External_Id__c = 'EXT-1'"), 0, "Name"));
         assertEquals("Massive " + contentType, value(query("SELECT Name FROM Account WHERE External_Id__c = 'EXT-42'"), 0, "Name"));
      }
      // Four accounts in the end: the first pass created the EXT-42 account, and the second pass
      // matched it.
      assertEquals(4, query("SELECT Id FROM Account").size());
   }

   @Test
   void executeBulkChecksColumnsAndSetsSerialMode() {
      SalesforceConnector connector = connector("table", "Contact", "InsertSelect", "INSERT ...", "TempSelectTable", "T",
         "TempTableColumns", "Name,Mail", "BulkOperationColumns", "LastName");
      // BulkOperationColumns names one column for two temporary columns, and the test expects that
      // mismatch to throw even though the table is empty.
      table(connector, "T", new String[] { "Name", "Mail" });
      assertThrows(SalesforceException.class, () -> connector.executeBulk("salesforceAddRow", connector));

      source.properties.setValue("BulkAPIConcurrencyMode", "serial");
      SalesforceConnector serial = connector("table", "Contact", "InsertSelect", "INSERT ...", "TempSelectTable", "T",
         "TempTableColumns", "Name,Mail", "BulkOperationColumns", "LastName,Email");
      FieldMetadata[] info = bulkInsert(serial, "XML");
      // The job that the service reports for the first batch carries the mode as Serial.
      assertEquals("Serial", value(run(new GetJobOperation(), values("id", info[0].getValue("JobId"))), 0, "concurrencyMode"));
   }

   @Test
   void handleEventsRaisesOneEventPerRecord() {
      ResultCollector output = new ResultCollector(null);
      output.setCollecting(true);
      ServiceExecutor.Options options = new ServiceExecutor.Options();
      options.eventMode = true;
      // An event-mode context whose output collector receives what the connector passes on.
      ServiceContext context = source.createContext(output, null, options);
      source.attachEvent(context, new EventData(new Record()));
      SalesforceConnector connector = new SalesforceConnector();
      connector.initialize(context);
      ((ServiceExecutor) context).execute(new QueryOperation(), values("query", "SELECT Name FROM Account ORDER BY Name"), connector);
      assertEquals(2, output.getResults().size());
      assertEquals("Globex", ((ResultItem) output.getResults().get(1)).getValue("Name"));
      // In event mode the rows go to the output, so connector.results stays empty.
      assertEquals(0, connector.results.size());
   }
}
