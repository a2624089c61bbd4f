package PelmeBex;

import java.util.Hashtable;
import java.util.List;

/** What a query builder reads: the statement, the table metadata and the bound parameters. */
public class QueryContext {
   public Statement statement;
   public List<FieldMetadata> fields;
   public Hashtable<String, List<FieldMetadata>> fieldsByObject;
   public List<BoundParameter> boundParams;
   public QueryEnvironment environment;
}
