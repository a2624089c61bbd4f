/*
 * Maps operation names to Operation objects and writes to Salesforce the rows that a select
 * statement leaves in a temporary table. executeSelect sends those rows in chunks through one
 * reused request as indexed new:, null: and id values. executeBulk builds XML or CSV batch
 * payloads, creates a job, submits each batch and records batch ids in Info#TEMP. As a
 * ResultHandler the connector gathers records into the shared results vector, and describeTable,
 * job creation and batch submission clear it and then read it back, so they rely on handle filling
 * it. initialize must run first because it sets context and request.
 */
package PelmeBex;

import java.util.Hashtable;
import java.util.Vector;

import PelmeBex.SelectStatementHelper.SelectType;

public class SalesforceConnector implements ResultHandler {

   /**
    * Default and upper bound of the bulk chunk size; a batchsize connection value replaces it only
    * when it is from 1 to 4999.
    */
   public static int MAX_ROWS = 5000;
   public static String DATE_FORMAT = "yyyy-MM-dd";
   /**
    * Patterns used to rewrite date and datetime column values before they are sent.
    */
   public static String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:sszzz";

   /**
    * Shared buffer filled by handle; cleared before each call whose output is read back, so stale
    * records are not mistaken for new ones.
    */
   protected Vector results = new Vector();
   protected ServiceContext context = null;
   /**
    * One request reused for every chunk; rows are stored as indexed values, so values from an
    * earlier chunk have to be removed before a new chunk starts.
    */
   protected FieldMetadata request = null;

   /**
    * Every other method uses context, and the write paths use request, so this must be called
    * before any of them.
    */
   protected void initialize(ServiceContext context) throws SalesforceException {
      this.context = context;
      request = context.createRequest();
      ConnectionUtils.applyConnection(context, request);
   }

   /**
    * Matching is exact and case-sensitive; an unknown name throws, so callers never receive null.
    */
   public static Operation createOperation(String operationName) throws SalesforceException {
      Operation op = null;

      if(operationName.equals("salesforceQuery")) {
         op = new QueryOperation();
      }
      else if(operationName.equals("salesforceQueryMore")) {
         op = new QueryMoreOperation();
      }
      else if(operationName.equals("salesforceUpdateRow")) {
         op = new UpdateRowOperation();
      }
      else if(operationName.equals("salesforceDeleteRow")) {
         op = new DeleteRowOperation();
      }
      else if(operationName.equals("salesforceAddRow")) {
         op = new AddRowOperation();
      }
      else if(operationName.equals("salesforceUpsertRow")) {
          op = new UpsertRowOperation();
      }
      else if(operationName.equals("salesforceGetCustomReport")) {
         op = new GetCustomReportOperation();
      }
      else if(operationName.equals("salesforceGetUserInfo")) {
         op = new GetUserInfoOperation();
      }
      else if(operationName.equals("salesforceAuth")) {
         op = new AuthOperation();
      }
      else if(operationName.equals("salesforceAbortJob")) {
         op = new AbortJobOperation();
      }
      else if(operationName.equals("salesforceCloseJob")) {
         op = new CloseJobOperation();
      }
      else if(operationName.equals("salesforceCreateBatch")) {
         op = new CreateBatchOperation();
      }
      else if(operationName.equals("salesforceCreateJob")) {
         op = new CreateJobOperation();
      }
      else if(operationName.equals("salesforceGetBatch")) {
         op = new GetBatchOperation();
      }
      else if(operationName.equals("salesforceGetBatchResults")) {
         op = new GetBatchResultsOperation();
      }
      else if(operationName.equals("salesforceGetJob")) {
         op = new GetJobOperation();
      }
      else if(operationName.equals("salesforceGetUserAuthorizationURL")) {
         op = new GetUserAuthorizationUrlOperation();
      }
      else if(operationName.equals("salesforceRefreshSession")) {
          op = new RefreshSessionOperation();
      }
      else {
         throw new SalesforceException("operation", "The operation [" + operationName + "] has not been mapped.");
      }

      return op;
   }

   /**
    * Raises the records as events in event mode; otherwise adds them to results.
    */
   public void handle(Vector records) throws SalesforceException {
      // EventQueueWorker sets this flag on the contexts it creates, so records produced during an
      // event run are raised again as events instead of being buffered.
      if (((ServiceExecutor) context).getRuntime().options.eventMode)
         handleEvents(records);
      else
         results.addAll(records);
   }

   /**
    * Returns true only when the query section holds an insert, update, upsert or delete select
    * with a temp table, after running it; false means nothing was sent. An InsertSelect whose text
    * contains [externalidcolumn] in any case is run as salesforceUpsertRow with the upsert type.
    */
   public boolean executeTempQuery(String operationName, ResultHandler resultHandler) throws SalesforceException
   {
      boolean executeSelectResult = false;

      ServiceRegistry svcReg = (ServiceRegistry) context.getService("language.service");

      FieldMetadata selectCmd = svcReg.getSection("_query");

      SelectType selectType = SelectStatementHelper.getSelectType(selectCmd);
      String tempTable = selectCmd.getValue("TempSelectTable");

      if((selectType != SelectType.NONE) && !StringUtils.isEmpty(tempTable))
      {
         executeSelectResult = true;
         if(selectType == SelectType.InsertSelect && selectCmd.getValue("InsertSelect").toLowerCase().contains("[externalidcolumn]")){
        	 operationName = "salesforceUpsertRow"; //run the insert as an upsert operation
        	 selectType = SelectType.UpsertSelect;
         }

         executeSelect(tempTable, selectType, operationName, resultHandler);
         
      }

      return executeSelectResult;
   }
   
   public void executeSelect(String temporaryTableName, SelectType sType, String operationName, ResultHandler resultHandler) throws SalesforceException
   {

      // determine what type of select statement it was (insert, update, delete)
      String operation = "";
      // Any other select type leaves operation empty, so neither the id branch nor the
      // externalidcolumn branch below applies.
      if (sType == SelectType.InsertSelect)
         operation = "insert";
      else if (sType == SelectType.UpdateSelect)
         operation = "update";
      else if (sType == SelectType.UpsertSelect)
          operation = "upsert";
      else if (sType == SelectType.DeleteSelect)
         operation = "delete";

      ServiceRegistry svcReg = (ServiceRegistry) context.getService("language.service");
      FieldMetadata selectCmd = svcReg.getSection("_query");
      // The column descriptions are keyed by lowercase name and are used to reformat date and
      // datetime values.
      FieldMetadata connDefn = svcReg.getSection("_connection");

      // describe the table information
      Hashtable describeTableInfo = describeTable(selectCmd.getValue("table"), resultHandler);

      // reinitialize the results
      results.clear();

      SelectStatementHelper selectStatementHelper = new SelectStatementHelper(context);
      // read the temporary table with the performed select
      FieldMetadata[] tmpData = selectStatementHelper.readTable(temporaryTableName);

      // determine whether to set the all or none flag for the update records
      boolean allOrNone = false;
      int queryCount = 0;

      // Parsed with a default of false and sent as throwsoaperrors on every chunk.
      if(!StringUtils.isEmpty(connDefn.getValue("allornone")))
         allOrNone = StringUtils.toBoolean(connDefn.getValue("allornone"), false);

      // Chunk size defaults to 200, and batchsize applies only from 1 to 199: batchsize 50 gives
      // chunks of 50, while 500 keeps 200.
      int MAX_RECORDS_PER_CALL = 200;

      // determine max calls that should be made to the server
      if (!StringUtils.isEmpty(connDefn.getValue("batchsize"))) {
         int tmpVal = StringUtils.toInt(connDefn.getValue("batchsize"));
         if (tmpVal > 0 && tmpVal < 200)
            MAX_RECORDS_PER_CALL = tmpVal;
      }

      int maxRecordCount = 0;

      // set the all or none flag
      request.setValue("throwsoaperrors", String.valueOf(allOrNone));

      results.clear();

      // The limit is checked against the total row count before anything is sent, so 201 rows with
      // allornone throw even if batchsize is smaller.
      if (allOrNone && tmpData.length > 200)
         throw new OperationException(
               "The AllOrNone connection property cannot be used when " + operation + "ing more than 200 records at a time. Please set AllOrNone to false.");

      if (tmpData.length > 0) {
         for (int i = 0; i < tmpData.length; i++) {
            FieldMetadata rowData = tmpData[i];

            String[] colNames = rowData.getNames("*");

            Vector processedFields = new Vector();

            // At the start of each chunk the previous chunk's new:*, null:* and id#* values are
            // removed, so row index 0 onward holds only the current chunk.
            if (maxRecordCount == 0) {
               request.remove("new:*");
               request.remove("null:*");
               request.remove("id#*");
            }

            for (int colIndex = 0; colIndex < colNames.length; colIndex++) {
               String currentColName = colNames[colIndex];
               String currentColNameLower = currentColName.toLowerCase();
               String colValueStr = rowData.getValue(currentColName);

               // Looked up by lowercase name to match describeTable's keys; empty values and
               // undescribed columns pass through unchanged, as do doubles and other types.
               ColumnInfo colInfo = (ColumnInfo) describeTableInfo.get(currentColNameLower);
               if(!StringUtils.isEmpty(colValueStr) && colInfo != null){
                  if (colInfo.dataType.equals("datetime"))
                     colValueStr = DateFormatter.parse(colValueStr, false, true).format(DATE_TIME_FORMAT);
                  else if (colInfo.dataType.equals("date"))
                     colValueStr = DateFormatter.parse(colValueStr, false, true).format(DATE_FORMAT);
                  else if (colInfo.dataType.equals("double")) {
                  }
               }

               // the column value is not empty set it
               if (colValueStr != null) {
                  // For update and delete, an id column becomes the indexed id value, not a new:
                  // field; for upsert, an exactly lowercase externalidcolumn column sets one
                  // non-indexed value for the request.
                  if ((operation == "update" || operation == "delete") && currentColNameLower.equals("id")) {
                     request.setIndexedValue("id", colValueStr, maxRecordCount);
                     processedFields.add("id");
                  }
                  else if (operation == "upsert" && colNames[colIndex].equals("externalidcolumn")) {
                      request.setValue("externalidcolumn", colValueStr);
                      processedFields.add("externalidcolumn");
                   }
                  else {
                     // Every other column is sent as new:<name> at this row's index, and an empty
                     // string is also flagged null:<name> so the field is cleared.
                     request.setIndexedValue("new:" + colNames[colIndex], colValueStr, maxRecordCount);
                     processedFields.add(colNames[colIndex].toLowerCase());
                     
                     // need to pass on the empty string to perform an update on the salesforce side
                     if(colValueStr.equals(""))
                        request.setIndexedValue("null:" + colNames[colIndex], "true", maxRecordCount);
                  }
               }
            }

            // if there are any colNames that were not populated, set them to null
            for (String currentColName : colNames) {
               // Columns whose value was null were never marked processed, so they are flagged
               // null:<name> at this row's index; a sent id is stored as "id", so it is never
               // flagged.
               if (!processedFields.contains(currentColName.toLowerCase()))
                  request.setIndexedValue("null:" + currentColName, "true", maxRecordCount);
            }

            // maxRecordCount is this row's index within the current chunk and also the chunk's row
            // count after the increment.
            maxRecordCount++;
            queryCount++;

            // execute the query if the max number of records have been met
            if (maxRecordCount == MAX_RECORDS_PER_CALL) {
               // append call to service
               request.setValue("connectionobject", ConnectionUtils.getConnectionObject(context));

               // only do it for updates and deletes
               if ((operation.equals("update") || operation.equals("delete")) && request.getCount("id") != maxRecordCount)
                  throw new SalesforceException("IdNotFound", "The Id column was not specified for all the rows to be updated or deleted.");

               // execute the operation
               ((ServiceExecutor) context).execute(createOperation(operationName), request, resultHandler);

               // reset the max record count
               maxRecordCount = 0;
            }
         }

         // Sends the last partial chunk: 450 rows with chunk size 200 go out as 200, 200 and then
         // 50 here. The id count must equal the rows in the chunk, or an update or delete throws
         // before sending.
         if (maxRecordCount > 0) {
            // append call to service
            request.setValue("connectionobject", ConnectionUtils.getConnectionObject(context));

            // only do it for updates and deletes
            if ((operation.equals("update") || operation.equals("delete")) && request.getCount("id") != maxRecordCount)
               throw new SalesforceException("IdNotFound", "The Id column was not specified for all the rows to be updated or deleted.");

            // execute the operation
            ((ServiceExecutor) context).execute(createOperation(operationName), request, resultHandler);

            // reset the max record count
            maxRecordCount = 0;
         }
      }

      // drop the temporary table
      selectStatementHelper.dropTable(temporaryTableName);
   }
   
   /**
    * Rebuilds LastResultInfo from operation result records. createResultTable returns the table's
    * actual columns, and each position is found by name, so a column it lacks is simply not
    * filled.
    */
   public void processResults(Vector records) throws SalesforceException {
      ServiceRegistry svcReg = (ServiceRegistry) context.getService("language.service");
      FieldMetadata connDefn = svcReg.getSection("_connection");
      SelectStatementHelper selectStatementHelper = new SelectStatementHelper(context);
      selectStatementHelper.dropTable("LastResultInfo");
      ColumnDefinition[] colMetadata = new ColumnDefinition[1];
      colMetadata[0] = new ColumnDefinition("Id", "VARCHAR", 30);
      colMetadata = selectStatementHelper.createResultTable(colMetadata);
      int successIdx = -1;
      int errorStatusIdx = -1;
      int errorMessageIdx = -1;
      int errorDescIdx = -1;
      int idIdx = -1;      
      for(int i = 0; i < colMetadata.length; i++){
          if(colMetadata[i].getName().equals("Success"))
              successIdx = i;
          else if (colMetadata[i].getName().equals("ErrorStatusCode"))
              errorStatusIdx = i;
          else if( colMetadata[i].getName().equals("ErrorMessage"))
              errorMessageIdx = i;
          else if (colMetadata[i].getName().equals("ErrorDescription"))
              errorDescIdx = i;
          else if(colMetadata[i].getName().equals("Id"))
              idIdx = i;  
      }
      // One row is inserted for each record; cells with no matching column stay null.
      for(int i = 0; i < records.size(); i++){
          String[] row = new String[colMetadata.length];
          Record r = (Record)(records.get(i));
          String errorStatus = r.getValue("errors_statuscode");
          String recordId = r.getValue("id");
          // A missing or unparseable success value counts as failure.
          boolean success = StringUtils.toBoolean(r.getValue("success"), false);
          if(successIdx != -1)
              row[successIdx] = success ? "True" : "False";
          if(errorStatusIdx != -1)
          {
              // An empty status code is written as the text "NULL", and the same value feeds
              // ErrorDescription for failed rows.
              if(StringUtils.isEmpty(errorStatus))
                  errorStatus = "NULL";
              row[errorStatusIdx] = errorStatus; 
          }
          if (errorMessageIdx != -1)
              row[errorMessageIdx] = r.getValue("errors_message");
          if (errorDescIdx != -1)
          {
              if (success)
              {
                  // A successful row reads CREATED unless created parses as false, because the
                  // default is true.
                  boolean created = StringUtils.toBoolean(r.getValue("created"), true);
                  row[errorDescIdx] = created ? "CREATED" : "UPDATED";
              }
              else
                  row[errorDescIdx] = errorStatus; 
          }       
          if (idIdx != -1)
              row[idIdx] = recordId;
          selectStatementHelper.insertRow("LastResultInfo", colMetadata, row);          
      }
   }

   /**
    * Bulk counterpart of executeTempQuery, with the same return meaning and the same switch from
    * insert to upsert. It builds payload chunks from the temp table, creates a job, submits one
    * batch per chunk, records batch ids in Info#TEMP and drops the temp table.
    */
   protected boolean executeBulk(String operationName, ResultHandler resultHandler) throws SalesforceException
   {
      boolean executeBulkResult = false;

      ServiceRegistry svcReg = (ServiceRegistry) context.getService("language.service");

      FieldMetadata selectCmd = svcReg.getSection("_query");

      String operation = "";

      SelectType selectType = SelectStatementHelper.getSelectType(selectCmd);
      String temporaryTableName = selectCmd.getValue("TempSelectTable");

      if((selectType != SelectType.NONE) && !StringUtils.isEmpty(temporaryTableName))
      {
         if (selectType == SelectType.InsertSelect){
            operation = "insert";
            if(selectCmd.getValue("InsertSelect").toLowerCase().contains("[externalidcolumn]")){
           	 operationName = "salesforceUpsertRow"; //run the insert as an upsert operation
           	 operation = "upsert";
            }
         }
         else if (selectType == SelectType.UpdateSelect)
            operation = "update";
         else if (selectType == SelectType.DeleteSelect)
            operation = "delete";
         else if (selectType == SelectType.UpsertSelect)
             operation = "upsert";

         FieldMetadata connDefn = svcReg.getSection("_connection");
         SelectStatementHelper selectStatementHelper = new SelectStatementHelper(context);

         int MAX_RECORDS_PER_CALL = SalesforceConnector.MAX_ROWS;

         // determine max calls that should be made to the server
         if (!StringUtils.isEmpty(connDefn.getValue("batchsize"))) {
            int tmpVal = StringUtils.toInt(connDefn.getValue("batchsize"));
            if (tmpVal > 0 && tmpVal < SalesforceConnector.MAX_ROWS)
               MAX_RECORDS_PER_CALL = tmpVal;
         }

         executeBulkResult = true;

         String tableName = selectCmd.getValue("table");

         String idColumnName = "";
         
         // Upsert starts with id as its external id column; any externalidcolumn column in the
         // rows replaces it, and since this happens on each row, the last row read decides.
         if (operation.equals("upsert")) idColumnName = "id"; 

         StringBuffer payload = new StringBuffer();

         Vector aggregates = new Vector();

         // describe the table information		
         Hashtable describeTableInfo =
            describeTable(tableName, resultHandler);

         // read the temporary table with the performed select
         FieldMetadata[] tmpData =
            selectStatementHelper.readTable(temporaryTableName);

         String[] queryStringColumns =
            StringUtils.split(
                  selectCmd.getValue("TempTableColumns"));

         String[] bulkColumns =
            StringUtils.split(
                  selectCmd.getValue("BulkOperationColumns"));

         // xml and zip_xml build XML, and csv and zip_csv build CSV, in any case; ZIP variants
         // keep ZIP only as the job content type. Any other value keeps XML.
         String jobContentType = "XML";
         String aggregateType = "XML";

         if (!StringUtils.isEmpty(connDefn.getValue("BulkAPIContentType"))) {
            if (connDefn.getValue("BulkAPIContentType").toLowerCase().equals("xml")) {
               jobContentType = "XML";
               aggregateType = "XML";
            }
            else if (connDefn.getValue("BulkAPIContentType").toLowerCase().equals("zip_xml")) {
               jobContentType = "ZIP_XML";
               aggregateType = "XML";
            }
            else if (connDefn.getValue("BulkAPIContentType").toLowerCase().equals("csv")) {
               jobContentType = "CSV";
               aggregateType = "CSV";
            }
            else if (connDefn.getValue("BulkAPIContentType").toLowerCase().equals("zip_csv")) {
               jobContentType = "ZIP_CSV";
               aggregateType = "CSV";
            }
         }

         // Columns are paired by position: TempTableColumns[i] is read from the temp table and
         // sent under the name BulkOperationColumns[i].
         if (queryStringColumns.length != bulkColumns.length)
            throw new SalesforceException(
                  "SalesforceException",
                  "The number of columns used for the batch query does not match the "
                  + "number of columns requested from the temporary table. " +
                  "Please check the batch query.");

         StringBuilder csvHeader = new StringBuilder();
         // The header skips externalidcolumn, as the row loop does, so header and values stay
         // aligned; each later chunk repeats this header.
         if(aggregateType.equals("CSV")){
            for(int k=0; k<bulkColumns.length; k++){
               if(bulkColumns[k].toLowerCase().equals("externalidcolumn"))
                  continue;
               if(csvHeader.length()>0)
                  csvHeader.append(",");
               csvHeader.append(bulkColumns[k]);
            }
            payload.append(csvHeader);      			
            payload.append("\r\n");
         }

         results.clear();

         if (tmpData.length > 0) {

            int jobRecordCount = 0;

            // Each XML chunk is wrapped in the table name, with one Row element per row: for table
            // Account and Name=A, the chunk is <Account><Row><Name>A</Name></Row>...</Account>.
            if(aggregateType.equals("XML")){
               payload.append("<" + tableName + ">");
            }
            for (int i = 0; i < tmpData.length; i++) {
               jobRecordCount++;
               boolean firstCsvValue = true;

               // create the xml element
               for (int columnIndex = 0; columnIndex < queryStringColumns.length; columnIndex++) {
                  String currentTmpColumnName = queryStringColumns[columnIndex];
                  String currentColumnName = bulkColumns[columnIndex];
                  if(columnIndex == 0 && aggregateType.equals("XML"))
                     payload.append("<Row>");

                  // get tmp row's column value
                  String colVal = tmpData[i].getValue(currentTmpColumnName);

                  ColumnInfo colInfo = (ColumnInfo) describeTableInfo.get(currentColumnName.toLowerCase());
                  // format values appropriately
                  if (!StringUtils.isEmpty(colVal) && null != colInfo) {

                     if (colInfo.dataType.equals("datetime"))
                        colVal = DateFormatter.parse(colVal, false, true).format(DATE_TIME_FORMAT);
                     else if (colInfo.dataType.equals("date"))
                        colVal = DateFormatter.parse(colVal, false, true).format(DATE_FORMAT);
                     else if (colInfo.dataType.equals("double")) {
                     }
                  }

                  // This is compared case-insensitively here, unlike the case-sensitive check in
                  // executeSelect. The column names the external id field and is no field itself,
                  // so it stays out of the payload.
                  if(currentColumnName.toLowerCase().equals("externalidcolumn")){
                     idColumnName = colVal;
                     continue;
                  }
                  // XML leaves out null values, while CSV writes a field for every column it keeps
                  // so that positions match the header.
                  if (colVal != null && aggregateType.equals("XML")) {
                     payload.append("<" + currentColumnName + ">" + StringUtils.xmlEncode(colVal) + "</" + currentColumnName + ">");
                  }
                  else if(aggregateType.equals("CSV")){
                     if(!firstCsvValue)
                        payload.append(",");
                     firstCsvValue = false;
                     payload.append(CsvUtils.escape(colVal));
                  }
               }
               if(aggregateType.equals("XML"))
                  payload.append("</Row>");
               else
                  payload.append("\r\n");

               // split the file into valid chunks
               if (jobRecordCount == MAX_RECORDS_PER_CALL) {

                  // A full chunk is closed, stored and started again with its opening tag or
                  // header; 12000 rows at 5000 per chunk give 5000, 5000 and 2000.
                  if(aggregateType.equals("XML"))
                     payload.append("</" + tableName + ">");
                  aggregates.add(payload.toString());
                  payload.setLength(0);

                  // add the xml tags to enclose the following xml sections
                  if(aggregateType.equals("XML"))
                     payload.append("<" + tableName + ">");
                  else if(aggregateType.equals("CSV"))
                     payload.append(csvHeader).append("\r\n");
                  jobRecordCount = 0;

               }
            }

            // add the remaining data
            if (aggregateType.equals("XML") && !payload.toString().equals("<" + tableName + ">")) {

               // An XML chunk holding only the opening tag, or a CSV chunk holding only its header,
               // is not stored, so a row count that is an exact multiple of the chunk size adds no
               // empty batch.
               if(aggregateType.equals("XML"))
                  payload.append("</" + tableName + ">");				
               aggregates.add(payload.toString());
            }
            else if(aggregateType.equals("CSV") && jobRecordCount > 0){
               aggregates.add(payload.toString());
            }
         }

         // Parallel unless BulkAPIConcurrencyMode is "serial" in any case.
         String concurrencyMode = "Parallel";

         if (!StringUtils.isEmpty(connDefn.getValue("BulkAPIConcurrencyMode")))
            if ("serial".equals(connDefn.getValue("BulkAPIConcurrencyMode").toLowerCase()))
               concurrencyMode = "Serial";

         // Job settings go on the shared request and stay on it during the batch calls below.
         request.setValue("ObjectName", tableName);
         request.setValue("Action", operation);
         request.setValue("ConcurrencyMode", concurrencyMode);
         request.setValue("ContentType", jobContentType);
         request.setValue("ExternalIdColumn", idColumnName);
         // reinitialize the results variable
         results.clear();

         ((ServiceExecutor) context).execute(
               new CreateJobOperation(),
               request,
               resultHandler);

         // The job id is taken from the first record returned by job creation; no record throws.
         if (results.size() == 0)
            throw new OperationException(
                  "Unable to create a job for the batch!");

         String jobId = ((Record) results.elementAt(0)).getValue("id");

         // With no rows a job is still created, but no batch is sent and Info#TEMP is not rebuilt.
         if (aggregates.size() > 0) {

            // reinitialize the results variable
            results.clear();
            Vector aggregateIds = new Vector();

            // results is cleared once before the loop, so the i-th batch's id is read at index i,
            // assuming each call adds one record.
            for (int i = 0; i < aggregates.size(); i++) {
               // append job id to request
               request.setValue("id", jobId);

               request.setValue("aggregate", (String) aggregates.elementAt(i));

               request.setValue("contenttype", jobContentType);
               request.setValue(
                     "temporarydirectory",
                     connDefn.getValue("temporarydirectory"));

               // call the webmethod
               ((ServiceExecutor) context).execute(
                     new CreateBatchOperation(),
                     request,
                     resultHandler);

               aggregateIds.add(((Record) results.elementAt(i)).getValue("id"));
            }

            // record the job and batch ids
            request.setValue("jobid", jobId);
            // Only the first batch's id is stored as batchid; every batch id goes into Info#TEMP.
            request.setValue(
                  "batchid",
                  ((Record) results.elementAt(0)).getValue("id"));

            String operationStatus = "salesforceGetBatch";

            // Recreated on each run with one row per batch, holding batch id, job id and table
            // name.
            String tmpName = "Info#TEMP";
            selectStatementHelper.dropTable(tmpName);

            ColumnDefinition[] batchInfoColumns =
               new ColumnDefinition[3];

            batchInfoColumns[0] =
               new ColumnDefinition("BatchId", "VARCHAR", 30);
            batchInfoColumns[1] =
               new ColumnDefinition("JobId", "VARCHAR", 30);
            batchInfoColumns[2] =
               new ColumnDefinition("TableName", "VARCHAR", 255);

            selectStatementHelper.createTable(
                  tmpName,
                  batchInfoColumns);

            for (int i = 0; i < aggregateIds.size(); i++) {
               String currentAggregateId =
                  (String) aggregateIds.elementAt(i);

               String[] rowData = new String[3];
               rowData[0] = currentAggregateId;
               rowData[1] = jobId;
               rowData[2] = tableName;

               selectStatementHelper.insertRow(
                     tmpName,
                     batchInfoColumns,
                     rowData);
            }
         }

         // drop the temporary table
         selectStatementHelper.dropTable(temporaryTableName);
      }

      return executeBulkResult;
   }


   /**
    * Runs a query through the bulk or SOQL operation on a new request rather than the shared one.
    * results is cleared only when a handler is given; a SalesforceException is swallowed unless
    * throwDataDropException is set, while other exceptions propagate.
    */
   private void runOperation(String query, boolean throwDataDropException, ResultHandler resultHandler, boolean useBulk) throws SalesforceException {
      try{
         Operation op = useBulk
         ? new BulkQueryOperation()
         : new SoqlQueryOperation();

         FieldMetadata request = context.createRequest();

         request.setValue("query", query);
         request.setValue("connection", "");

         if (resultHandler != null)
            results.clear();

         ((ServiceExecutor) context).executeQuery(op, request, resultHandler, null);
         // throw an exception if dropping data
      } catch(SalesforceException exception){
         if (throwDataDropException)
          throw exception;
         // else do not throw the exception if this is suppressed
      } 	 
   }

   /**
    * Each returned record becomes a ColumnInfo keyed by its lowercase column name, so names
    * differing only in case collapse and the later one wins. iskey and isreadonly default to
    * false, and the connection object comes from the connection section.
    */
   protected Hashtable describeTable(String tableName, ResultHandler resultHandler) throws SalesforceException
   {
      Hashtable describeTableInfo = new Hashtable();

      ServiceRegistry svcReg = (ServiceRegistry) context.getService("language.service");
      FieldMetadata connDefn = svcReg.getSection("_connection");

      FieldMetadata httpRequest = context.createRequest();

      httpRequest.setValue("query:table", tableName);
      httpRequest.setValue("sysresults", "TRUE");
      httpRequest.setValue("connectionobject", connDefn.getValue("connectionobject"));
                  
      // make describe call on an empty results vector, so earlier records are not read as columns
      results.clear();
      ((ServiceExecutor) context).execute(
            new DescribeOperation(),
            httpRequest,
            resultHandler);

      for (int i = 0; i < results.size(); i++) {
         Record r = (Record) results.elementAt(i);

         ColumnInfo cInfo = new ColumnInfo();
         cInfo.name = r.getValue("columnname");
         cInfo.dataType = r.getValue("systemdatatype");
         cInfo.isKey =
            StringUtils.toBoolean(
                  r.getValue("iskey"),
                  false);
         cInfo.isReadOnly =
            StringUtils.toBoolean(
                  r.getValue("isreadonly"),
                  false);

         describeTableInfo.put(cInfo.name.toLowerCase(), cInfo);
      }

      return describeTableInfo;
   }

   /**
    * Raises one event per record, each time after appending that record's data to the context's
    * event data.
    */
   public void handleEvents(Vector records) throws SalesforceException
   {
      for(int ri=0; ri<records.size(); ri++)
      {
         Record record = (Record)records.get(ri);
         EventData eventData = (EventData)context.getEventData();
         eventData.getRecords().append(record.getData());

         this.context.raiseEvent();
      }
   }

}
