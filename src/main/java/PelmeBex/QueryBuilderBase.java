package PelmeBex;

import java.util.ArrayList;
import java.util.List;

/** Base of the template key resolvers; it resolves no keys itself. */
public abstract class QueryBuilderBase {

   public List<String> getFieldNames() {
      return new ArrayList<>();
   }

   public String resolveValue(String key, QueryContext context) {
      return "";
   }
}
