package PelmeBex;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A call to the service. execute gives Records; the helpers here make one HTTP call with the
 * session, turn the service's error answers into SalesforceException and flatten JSON answers.
 */
public abstract class Operation {

   private static final HttpClient CLIENT = HttpClient.newHttpClient();

   public abstract Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException;

   /**
    * The connection property, or the request's value of that name when it has one.
    */
   protected static String setting(ServiceContext context, FieldMetadata request, String name) {
      String value = request.getValue(name);
      if (StringUtils.isEmpty(value))
         value = connection(context).getValue(name);
      return value;
   }

   protected static FieldMetadata connection(ServiceContext context) {
      return ((ServiceRegistry) context.getService("language.service")).getSection("_connection");
   }

   protected static String apiVersion(ServiceContext context) {
      String version = connection(context).getValue("ApiVersion");
      return StringUtils.isEmpty(version) ? "29.0" : version;
   }

   /**
    * The instance the session belongs to; the login server before login.
    */
   protected static String instanceUrl(ServiceContext context) {
      String url = connection(context).getValue("instanceurl");
      return StringUtils.isEmpty(url) ? connection(context).getValue("URL") : url;
   }

   protected static String dataUrl(ServiceContext context, String path) {
      return instanceUrl(context) + "/services/data/v" + apiVersion(context) + "/" + path;
   }

   protected static String bulkUrl(ServiceContext context, String path) {
      return instanceUrl(context) + "/services/async/" + apiVersion(context) + "/" + path;
   }

   protected static String encode(String value) {
      return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
   }

   /**
    * One HTTP call with the request's session (or the connection's) as a bearer token. An error
    * answer throws SalesforceException with the service's error code.
    */
   protected static Object call(ServiceContext context, FieldMetadata request, String method, String url, String contentType, byte[] body) throws SalesforceException {
      HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(url))
         .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
      String session = setting(context, request, "connectionobject");
      if (!StringUtils.isEmpty(session))
         http.header("Authorization", "Bearer " + session);
      if (contentType != null)
         http.header("Content-Type", contentType);
      HttpResponse<String> response;
      try {
         response = CLIENT.send(http.build(), HttpResponse.BodyHandlers.ofString());
      }
      catch (Exception ex) {
         throw new SalesforceException("ConnectionError", "Unable to reach " + url + ": " + ex.getMessage());
      }
      String text = response.body().trim();
      Object answer = text.length() == 0 ? new JSONObject() : new JSONTokener(text).nextValue();
      if (response.statusCode() >= 400) {
         JSONObject error = answer instanceof JSONArray ? ((JSONArray) answer).optJSONObject(0) : (JSONObject) answer;
         if (error == null)
            error = new JSONObject();
         String code = error.optString("errorCode", error.optString("exceptionCode", error.optString("error", "HTTP" + response.statusCode())));
         String message = error.optString("message", error.optString("exceptionMessage", error.optString("error_description", text)));
         throw new SalesforceException(code, message);
      }
      return answer;
   }

   /**
    * A JSON object as a Record: nested objects and the first element of an array joined with _,
    * so errors[0].statusCode reads errors_statuscode; the record attributes are left out.
    */
   protected static Record toRecord(JSONObject object) {
      Record record = new Record();
      flatten(record, "", object);
      return record;
   }

   private static void flatten(Record record, String prefix, JSONObject object) {
      for (String key : object.keySet()) {
         Object value = object.get(key);
         if (value instanceof JSONArray)
            value = ((JSONArray) value).length() > 0 ? ((JSONArray) value).get(0) : null;
         if (value instanceof JSONObject) {
            if (!key.equals("attributes"))
               flatten(record, prefix + key + "_", (JSONObject) value);
         }
         else if (value != null && value != JSONObject.NULL)
            record.setValue(prefix + key, value.toString());
      }
   }

   /**
    * One Record per object of a JSON array.
    */
   protected static Vector toRecords(JSONArray array) {
      Vector records = new Vector();
      for (int i = 0; i < array.length(); i++)
         records.add(toRecord(array.getJSONObject(i)));
      return records;
   }
}
