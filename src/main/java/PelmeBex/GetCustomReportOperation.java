/*
 * Fetches a report through the analytics reports endpoint and turns its detail rows into Records,
 * one per row. Each cell is named by the detailColumns entry at the same position.
 */
package PelmeBex;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of a report, each a Record named by the report's columns.
 */
public class GetCustomReportOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      String server = setting(context, request, "reporturl");
      // Without reporturl, the report is read from the session's instance URL.
      if (StringUtils.isEmpty(server))
         server = instanceUrl(context);
      JSONObject answer = (JSONObject) call(context, request, "GET", server + "/services/data/v" + apiVersion(context)
         + "/analytics/reports/" + encode(setting(context, request, "reportid")), null, null);
      JSONArray columns = answer.getJSONObject("reportMetadata").getJSONArray("detailColumns");
      // Only the rows under the T!T key of factMap are read.
      JSONArray rows = answer.getJSONObject("factMap").getJSONObject("T!T").getJSONArray("rows");
      Vector records = new Vector();
      for (int i = 0; i < rows.length(); i++) {
         JSONArray cells = rows.getJSONObject(i).getJSONArray("dataCells");
         Record record = new Record();
         for (int c = 0; c < columns.length(); c++)
            record.setValue(columns.getString(c), cells.getJSONObject(c).optString("label", null));
         records.add(record);
      }
      return records;
   }
}
