/*
 * Runs each operation against the test service and checks the records it gives, mostly through the
 * base class's run and value helpers. It covers password, web and refresh logins and user info,
 * paged and bulk queries, describe output, a full bulk job cycle and a custom report. Several
 * tests change source.properties, which operations read as the _connection section, so values set
 * there reach later calls.
 */
package PelmeBex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Each operation run against the stand-in through ServiceExecutor.execute.
 */
class OperationsTest extends StandInTestBase {

   @Test
   void loginOperations() throws Exception {
      ServiceContext context = source.createContext(null, null, null);
      // The password login runs straight on a fresh context, with no session applied.
      Record login = (Record) new AuthOperation().execute(context, context.createRequest()).get(0);
      assertEquals(standIn.getUrl(), login.getValue("instance_url"));
      assertEquals("7200", login.getValue("expiresin"));
      assertNotNull(login.getValue("oauthaccesstoken"));

      // The request sets no callbackurl, so setting() reads it from the connection properties into
      // redirect_uri.
      source.properties.setValue("callbackurl", "http://localhost/back");
      String url = value(run(SalesforceConnector.createOperation("salesforceGetUserAuthorizationURL"), values()), 0, "url");
      // The client does not follow redirects, so the authorize page's Location header is read
      // directly for the code.
      HttpResponse<Void> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
      String code = page.headers().firstValue("Location").get().replaceAll(".*code=", "");
      // The WEB mode trades the code for a session and a refresh token.
      Vector web = run(new AuthOperation(), values("authmode", "WEB", "verifier", code));
      Vector refreshed = run(new RefreshSessionOperation(), values("oauthrefreshtoken", value(web, 0, "oauthrefreshtoken")));
      // A refresh must hand out a different access token.
      assertNotEquals(value(web, 0, "oauthaccesstoken"), value(refreshed, 0, "oauthaccesstoken"));
      // The refreshed token goes in as connectionobject, which call sends as the bearer token.
      Vector user = run(new GetUserInfoOperation(), values("connectionobject", value(refreshed, 0, "oauthaccesstoken")));
      assertEquals("user@example.com", value(user, 0, "preferred_username"));

      // A wrong password makes the login fail, and call takes invalid_grant from the error field
      // of the answer.
      source.properties.setValue("Password", "wrong");
      SalesforceException ex = assertThrows(SalesforceException.class, () -> new AuthOperation().execute(context, context.createRequest()));
      assertEquals("invalid_grant", ex.getCode());
   }

   @Test
   void queryOperationsReadEveryPage() {
      Vector<Integer> pages = new Vector<Integer>();
      ServiceContext context = source.createContext(null, null, null);
      // Applying the connection gives the context a session; the last query of this test runs
      // without one.
      ConnectionUtils.applyConnection(context, context.createRequest());
      FieldMetadata request = values("query", "SELECT Id, Name FROM Account ORDER BY Name");
      ((ServiceExecutor) context).executeQuery(new SoqlQueryOperation(), request, records -> pages.add(records.size()), null);
      // The rows come in two pages, two then one, so the handler is called twice and executeQuery
      // follows one querylocator.
      assertEquals("[2, 1]", pages.toString());

      Vector bulk = run(new BulkQueryOperation(), values("query", "SELECT Name FROM Account WHERE NumberOfEmployees > 100"));
      // Only two accounts match the employee filter.
      assertEquals(2, bulk.size());

      // A new EventSource with only the URL has not logged in, so the query is rejected with
      // INVALID_SESSION_ID.
      SalesforceException ex = assertThrows(SalesforceException.class,
         () -> new QueryOperation().execute(new EventSource(values("URL", standIn.getUrl())).createContext(null, null, null), request));
      assertEquals("INVALID_SESSION_ID", ex.getCode());
   }

   @Test
   void describeGivesFieldsAndChildRelationships() {
      Vector fields = run(new DescribeOperation(), values("query:table", "Account"));
      // Each describe record is one field; field() joins name, system type, dstype, key and
      // read-only flags with spaces.
      assertEquals("Id string id true true", field(fields, 0));
      assertEquals("Founded__c date date false false", field(fields, 5));
      // The child relationship values are read from the first field record.
      assertEquals("Contact", value(fields, 0, "childtables"));
      assertEquals("AccountId", value(fields, 0, "childtableRelatedFields"));
      assertEquals("Contacts", value(fields, 0, "RelationshipNames"));
      Vector contact = run(new DescribeOperation(), values("query:table", "Contact"));
      // The fifth Contact field refers to Account.
      assertEquals("Account", value(contact, 4, "ReferenceTo"));
      assertEquals("Account", value(contact, 4, "RelationshipName"));
   }

   static String field(Vector fields, int index) {
      // A non-Record element throws ClassCastException, and a missing value is written as null.
      Record r = (Record) fields.get(index);
      return r.getValue("ColumnName") + " " + r.getValue("SystemDataType") + " " + r.getValue("int_dstype") + " "
         + r.getValue("IsKey") + " " + r.getValue("IsReadOnly");
   }

   @Test
   void bulkJobOperations() {
      // A CSV update job; its id is handed to the batch and to every later call.
      String job = value(run(new CreateJobOperation(), values("objectname", "Account", "action", "update",
         "concurrencymode", "Parallel", "contenttype", "CSV")), 0, "id");
      // The batch holds two rows, one that updates and one that fails, as the results below show.
      Vector batch = run(new CreateBatchOperation(), values("id", job, "contenttype", "CSV",
         "aggregate", "Id,Name\r\n001000000000002,Globex Two\r\n001000000000999,Nobody\r\n"));
      // ids carries the job id under both jobid and id, so each job and batch operation finds the
      // name it reads.
      FieldMetadata ids = values("jobid", job, "batchid", value(batch, 0, "id"), "id", job);
      assertEquals("Completed", value(run(new GetBatchOperation(), ids), 0, "state"));
      Vector results = run(new GetBatchResultsOperation(), ids);
      assertEquals("true", value(results, 0, "success"));
      // errors_statuscode comes from toRecord flattening the first element of the errors array.
      assertEquals("INVALID_CROSS_REFERENCE_KEY", value(results, 1, "errors_statuscode"));
      // The successful row changed the account name.
      assertEquals("Globex Two", value(query("SELECT Name FROM Account WHERE Id = '001000000000002'"), 0, "Name"));
      assertEquals("Closed", value(run(new CloseJobOperation(), ids), 0, "state"));
      // Both rows count as processed, the failed one included.
      assertEquals("2", value(run(new GetJobOperation(), ids), 0, "numberRecordsProcessed"));

      // A second job, never closed, can still be aborted.
      String other = value(run(new CreateJobOperation(), values("objectname", "Account", "action", "insert", "contenttype", "XML")), 0, "id");
      assertEquals("Aborted", value(run(new AbortJobOperation(), values("id", other)), 0, "state"));
      // An unknown job id makes call throw with the service's InvalidJob code.
      SalesforceException ex = assertThrows(SalesforceException.class, () -> run(new GetJobOperation(), values("id", "750000000009999")));
      assertEquals("InvalidJob", ex.getCode());
   }

   @Test
   void customReportGivesOneRecordPerRow() {
      Vector rows = run(new GetCustomReportOperation(), values("reportid", "00O000000000001"));
      assertEquals(3, rows.size());
      assertEquals("Globex", value(rows, 1, "Name"));
      // Numbers come out as text through toString, so the revenue reads 250000.5.
      assertEquals("250000.5", value(rows, 1, "AnnualRevenue"));
   }
}
