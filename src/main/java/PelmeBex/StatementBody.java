package PelmeBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The parts of a statement; columns stays null when the statement has no column list. */
public class StatementBody {
   public String mainTable;
   public Hashtable<String, String> aliasMap = new Hashtable<>();
   public List<SelectColumn> columns;
   public Criteria criteria;
   public ArrayList<WhereEntry> whereEntries = new ArrayList<>();
   public List<SelectColumn> groupBy;
}
