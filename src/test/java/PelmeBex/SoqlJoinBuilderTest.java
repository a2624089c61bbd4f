// Tests of SoqlJoinBuilder: the SOQL fragments of one parsed statement over an Account / Contact model.
package PelmeBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Each test builds one Statement with query() and then asks the builder for named fragments
 * through r(); column types and relationships come from the rows in META.
 */
class SoqlJoinBuilderTest {
   static final Statement.Kind SELECT = Statement.Kind.Select;
   /**
    * Keyed by lower-case object name, since query() looks up main.toLowerCase(); the tests share
    * it and never change it.
    */
   static final Hashtable<String, List<FieldMetadata>> META = new Hashtable<>();
   static {
      // Account's first row names Contact as child table, joined on AccountId through the Contacts
      // relationship; this yields the FROM Account.Contacts subquery.
      META.put("account", table("Contact", "AccountId", "Contacts", "Id:id", "Name:string", "BillingPostalCode:string"));
      // Contact.AccountId refers to Account through the Account relationship, which yields paths
      // such as Contact.Account.Name.
      META.put("contact", table("", "", "", "Id:id", "LastName:string", "AccountId:reference:Account:Account",
         "Email:string", "Birthdate:date", "CreatedDate:datetime", "HasOptedOutOfEmail:boolean"));
   }

   QueryContext q;
   SoqlJoinBuilder sb;

   // Field rows as the describe gives them; each column is "name:type[:referenceTo:relationshipName]".
   static List<FieldMetadata> table(String children, String fields, String relations, String... cols) {
      List<FieldMetadata> rows = new ArrayList<>();
      for (String c : cols) {
         // The two appended colons and the -1 limit make p[2] and p[3] always exist: Id:id becomes
         // Id, id, empty, empty.
         String[] p = (c + "::").split(":", -1);
         FieldMetadata f = new FieldMetadata();
         f.setValue("ColumnName", p[0]);
         // Only the listed types are kept as SystemDataType, so id and reference become string,
         // while int_dstype keeps the raw type.
         f.setValue("SystemDataType", List.of("boolean", "int", "double", "date", "datetime").contains(p[1]) ? p[1] : "string");
         f.setValue("int_dstype", p[1]);
         f.setValue("ReferenceTo", p[2]);
         f.setValue("RelationshipName", p[3]);
         rows.add(f);
      }
      // Table-level values go on the first row only.
      rows.get(0).setValue("childtables", children);
      rows.get(0).setValue("childtableRelatedFields", fields);
      rows.get(0).setValue("RelationshipNames", relations);
      return rows;
   }

   static ParameterValue val(String v) {
      // A value starting with @ is a parameter resolved from boundParams; any other value is a
      // string literal.
      return new ParameterValue(v, v.startsWith("@") ? ValueType.Parameter : ValueType.Str);
   }

   static ComparisonCriteria cmp(String col, String op, String v) {
      return new ComparisonCriteria(val(col), op, val(v));
   }

   static Criteria and(Criteria l, Criteria r) {
      return new CompoundCriteria(LogicalOperator.And, l, r);
   }

   static Criteria or(Criteria l, Criteria r) {
      return new CompoundCriteria(LogicalOperator.Or, l, r);
   }

   // Statement over main, INNER JOIN of join (or none), aliases a = Account and c = Contact.
   void query(Statement.Kind kind, String main, String join, Criteria crit, String... cols) {
      StatementBody b = new StatementBody();
      b.mainTable = main;
      b.criteria = crit;
      b.aliasMap.put("Account", "a");
      b.aliasMap.put("Contact", "c");
      // A null join gives a statement over the main table alone.
      if (join != null)
         b.whereEntries.add(new WhereEntry(join, "INNER"));
      b.columns = new ArrayList<>();
      for (String c : cols)
         b.columns.add(new SelectColumn(c));
      q = new QueryContext();
      q.statement = new Statement(kind, b);
      // The resolver sees both objects, so aliased columns of either table resolve.
      q.statement.resolver = new ColumnResolver(META);
      q.fields = META.get(main.toLowerCase());
      q.fieldsByObject = META;
      q.boundParams = new ArrayList<>();
      q.environment = new QueryEnvironment();
      sb = new SoqlJoinBuilder();
   }

   String r(String key) {
      return sb.resolveValue(key, q);
   }

   /**
    * Builds a criteria-only statement over Contact that selects LastName.
    */
   String where(Criteria crit) {
      query(SELECT, "Contact", null, crit, "LastName");
      return r("SFCriteria");
   }

   static void fails(String code, Executable call) {
      assertEquals(code, assertThrows(SalesforceException.class, call).getCode());
   }

   @Test
   void childToParentJoinIsADottedPath() {
      // c.AccountId = a.Id is taken as the join condition and left out of SFCriteria, so only the
      // Name filter remains, written as a path from Contact.
      query(SELECT, "Contact", "Account", and(cmp("c.AccountId", "=", "a.Id"), cmp("a.Name", "=", "Acme")), "a.Name", "c.LastName");
      q.statement.resolver.orderBy.add(new OrderByEntry("a.Name", SortDirection.Desc));
      assertEquals("Contact.Account.Name,Contact.LastName", r("SFFields"));
      assertEquals("(Contact.Account.Name = 'Acme')", r("SFCriteria"));
      assertEquals("Contact.Account.Name DESC", r("SFOrderBy"));
      assertEquals("Contact", r("SFMainTable"));
      // The builder names its fragments in this order.
      assertEquals(List.of("SFCriteria", "SFMainTable", "SFFields", "SFGetDeletedStart", "SFGetDeletedEnd", "GroupBy"),
         sb.getFieldNames());
      assertEquals("Account.Id", r("SFJoinOnRight"));
   }

   @Test
   void parentToChildJoinIsASubqueryWithItsOwnFilterAndOrder() {
      // In a parent-to-child join the Contact filter and the Contact ordering move into the
      // subquery, which also selects AccountId, while the Account filter and ordering stay
      // outside.
      query(SELECT, "Account", "Contact", and(and(cmp("a.Id", "=", "c.AccountId"), cmp("a.Name", "=", "Acme")),
         cmp("c.LastName", "=", "Smith")), "a.Name", "c.LastName");
      q.statement.resolver.orderBy.add(new OrderByEntry("c.LastName", SortDirection.Desc));
      q.statement.resolver.orderBy.add(new OrderByEntry("a.Name", SortDirection.Asc));
      assertEquals("Account.Name, ( SELECT Contact.LastName, Contact.AccountId FROM Account.Contacts WHERE Contact.LastName = 'Smith'"
         + " ORDER BY Contact.LastName DESC ) ", r("SFFields"));
      assertEquals("(Account.Name = 'Acme')", r("SFCriteria"));
      assertEquals("Account.Name ASC", r("SFOrderBy"));
      assertEquals("Contact.AccountId", r("SFJoinOnRight"));
   }

   @Test
   void joinsThatSoqlCannotExpressThrow() {
      query(SELECT, "Account", "Contact", and(cmp("a.Id", "=", "c.AccountId"),
         or(cmp("a.Name", "=", "Acme"), cmp("c.LastName", "=", "Smith"))), "a.Name", "c.LastName");
      // An OR across both objects cannot be split between the parent query and the subquery.
      fails("InvalidJoinCriteria", () -> r("SFCriteria"));
      // Joining LastName to Name, which is not a reference field, gives InvalidJoin.
      query(SELECT, "Contact", "Account", cmp("c.LastName", "=", "a.Name"), "c.LastName", "a.Name");
      fails("InvalidJoin", () -> r("SFFields"));
   }

   @Test
   void inListBindsItsValues() {
      // Values come out in list order: @p1 escapes its quote, @p3 bound to null drops out, @p2
      // stays unquoted as a number, and @p4's backslash is doubled.
      query(SELECT, "Contact", null, new ComparisonCriteria(val("LastName"), "IN",
         new ValueList(List.of(val("@p1"), val("@p3"), val("O'Hara"), val("@p2"), val("@p4")))), "LastName");
      q.boundParams.add(new BoundParameter("@p1", "D'Arcy"));
      q.boundParams.add(new BoundParameter("@p2", 42));
      q.boundParams.add(new BoundParameter("@p3", null));
      q.boundParams.add(new BoundParameter("@p4", "C:\\"));
      assertEquals("(LastName IN ('D\\'Arcy', 'O\\'Hara', 42, 'C:\\\\'))", r("SFCriteria"));
   }

   @Test
   void valuesAreWrittenByColumnType() {
      // Values follow the column type: a date keeps its day, a datetime gets a T and +00:00,
      // boolean 1 becomes true, IS NULL and IS NOT NULL become = null and != null with a trailing
      // space, and quotes and backslashes are escaped.
      assertEquals("(Birthdate = 2024-03-05)", where(cmp("Birthdate", "=", "2024-03-05 10:20:30")));
      assertEquals("(CreatedDate > 2024-03-05T10:20:30+00:00)", where(cmp("CreatedDate", ">", "2024-03-05 10:20:30")));
      assertEquals("(HasOptedOutOfEmail = true)", where(cmp("HasOptedOutOfEmail", "=", "1")));
      assertEquals("(Email = null )", where(cmp("Email", "IS", "NULL")));
      assertEquals("(Email != null )", where(cmp("Email", "IS NOT", "NULL")));
      assertEquals("(LastName = '\\'t Hooft\\\\')", where(cmp("LastName", "=", "'t Hooft\\")));
   }

   @Test
   void getDeletedTakesSystemModstampBounds() {
      // GetDeleted reads its window from a SystemModstamp > and < pair; here the start is a bare
      // date and the end is a parameter.
      query(Statement.Kind.GetDeleted, "Account", null,
         and(cmp("SystemModstamp", ">", "2024-01-01"), cmp("SystemModstamp", "<", "@end")));
      q.boundParams.add(new BoundParameter("@end", "2024-02-01T12:00:00Z"));
      // A bare date starts at midnight UTC, and the Z of the bound end becomes +00:00.
      assertEquals("2024-01-01T00:00:00+00:00", r("SFGetDeletedStart"));
      assertEquals("2024-02-01T12:00:00+00:00", r("SFGetDeletedEnd"));
      // An OR of the two bounds, or a criterion on another field, is rejected.
      for (Criteria bad : List.of(or(cmp("SystemModstamp", ">", "2024-01-01"), cmp("SystemModstamp", "<", "2024-02-01")),
            cmp("Name", "=", "Acme"))) {
         query(Statement.Kind.GetDeleted, "Account", null, bad);
         fails("InvalidGetDeletedQuery", () -> r("SFGetDeletedStart"));
      }
   }

   @Test
   void groupByAliasesLongNames() {
      query(SELECT, "Contact", "Account", cmp("c.AccountId", "=", "a.Id"), "a.BillingPostalCode", "c.LastName");
      StatementBody b = q.statement.select();
      // ParentAccount and c become the column references; the first column is aliased GroupField1
      // and the second c_LastName.
      b.columns.get(0).reference = "ParentAccount";
      b.columns.get(1).reference = "c";
      b.groupBy = new ArrayList<>();
      for (String g : new String[] { "a.BillingPostalCode", "c.LastName" }) {
         SelectColumn c = new SelectColumn(g);
         c.reference = g;
         b.groupBy.add(c);
      }
      assertEquals("Contact.Account.BillingPostalCode GroupField1,Contact.LastName c_LastName", r("SFFields"));
      assertEquals("Contact.Account.BillingPostalCode, Contact.LastName", r("GroupBy"));
      // The map ties the GroupField alias back to the lower-case reference and field name.
      assertEquals("groupfield1=parentaccount_billingpostalcode;", r("SFGroupByAliasMap"));
   }

   @Test
   void formulasCountIdsAndNestTheirArguments() {
      query(SELECT, "Contact", null, null);
      // COUNT with no arguments counts Id, and sourceName becomes the alias.
      FormulaColumn count = new FormulaColumn("COUNT", new ArrayList<>());
      count.sourceName = "total";
      q.statement.select().columns.add(count);
      assertEquals("COUNT(Id) total", r("SFFields"));

      query(SELECT, "Contact", null, null);
      FormulaColumn year = new FormulaColumn("CALENDAR_YEAR", new ArrayList<>(List.of(new SelectColumn("CreatedDate"))));
      // Nested formulas are written from the inside out.
      FormulaColumn latest = new FormulaColumn("MAX", new ArrayList<>(List.of(year)));
      latest.sourceName = "latest";
      q.statement.select().columns.add(latest);
      assertEquals("MAX(CALENDAR_YEAR(CreatedDate)) latest", r("SFFields"));
   }
}
