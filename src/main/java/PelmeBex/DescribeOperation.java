/*
 * Calls the describe endpoint of one object and turns each field into a Record with names such as
 * ColumnName, which ColumnResolver looks up, and IsKey. Child relationships are not per field, so
 * they go only on the first Record as three comma lists whose positions line up. The i-th entries
 * of childtables, childtableRelatedFields and RelationshipNames describe the same relationship.
 */
package PelmeBex;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields of the object query:table, one Record each; the first also lists the child
 * relationships as parallel comma lists.
 */
public class DescribeOperation extends Operation {

   private static final String[] SYSTEM_TYPES = { "boolean", "int", "double", "date", "datetime" };

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      JSONObject answer = (JSONObject) call(context, request, "GET",
         dataUrl(context, "sobjects/" + encode(request.getValue("query:table")) + "/describe"), null, null);
      Vector records = new Vector();
      JSONArray fields = answer.getJSONArray("fields");
      for (int i = 0; i < fields.length(); i++) {
         JSONObject field = fields.getJSONObject(i);
         String type = field.getString("type");
         JSONArray referenceTo = field.optJSONArray("referenceTo");
         Record record = new Record();
         record.setValue("ColumnName", field.getString("name"));
         // Types outside SYSTEM_TYPES, such as id or reference, become string; the raw type stays
         // in int_dstype.
         record.setValue("SystemDataType", Arrays.asList(SYSTEM_TYPES).contains(type) ? type : "string");
         record.setValue("int_dstype", type);
         record.setValue("IsKey", String.valueOf(type.equals("id")));
         // A field is read-only only when it is neither createable nor updateable, and a missing
         // flag counts as false.
         record.setValue("IsReadOnly", String.valueOf(!field.optBoolean("createable") && !field.optBoolean("updateable")));
         // join quotes each string, so the quotes are stripped: ["Account","Contact"] becomes
         // Account,Contact.
         record.setValue("ReferenceTo", referenceTo == null ? "" : referenceTo.join(",").replace("\"", ""));
         record.setValue("RelationshipName", field.optString("relationshipName", ""));
         records.add(record);
      }
      // An object with no fields yields no Record, so the child lists have nothing to attach to
      // and are not built.
      if (records.size() > 0) {
         String[] lists = { "childtables", "childtableRelatedFields", "RelationshipNames" };
         String[] keys = { "childSObject", "field", "relationshipName" };
         JSONArray children = answer.optJSONArray("childRelationships");
         for (int k = 0; k < lists.length; k++) {
            StringBuilder list = new StringBuilder();
            // A missing key adds an empty entry rather than being skipped, which keeps the three
            // lists the same length.
            for (int i = 0; children != null && i < children.length(); i++)
               list.append(i > 0 ? "," : "").append(children.getJSONObject(i).optString(keys[k], ""));
            ((Record) records.elementAt(0)).setValue(lists[k], list.toString());
         }
      }
      return records;
   }
}
