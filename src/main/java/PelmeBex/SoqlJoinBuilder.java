/*
 * Builds SOQL query pieces (select list, WHERE text, ORDER BY, GROUP BY, join tables and
 * GETDELETED bounds) from a parsed statement and returns each one by key through resolveValue. The
 * first lookup with a select statement records the main table and alias map and moves reserved-key
 * predicates into extraParams. It also strips join ON predicates from the criteria and has
 * joinSetup and buildJoin classify each join as child-to-parent (a relationship path) or
 * parent-to-child (a nested subquery). Later lookups reuse that state: resolveColumn rewrites
 * Alias.Column into paths, filterCriteria splits the WHERE tree per table, and appendCriteria
 * renders typed predicates. Select setup runs once and the select list is cached, so an instance
 * stays tied to the first select statement it sees.
 */
package PelmeBex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Key-driven builder whose private state fills in lazily: the first select lookup in resolveField
 * sets mainTable, aliasMap, criteria and the join fields, and every other key reads them.
 */
public class SoqlJoinBuilder extends QueryBuilderBase {
    /**
     * Lookup keys handled by resolveField, matched case-insensitively; a key answered with an
     * empty string falls through to the base class in resolveValue.
     */
    public final static String KEY_CRITERIA = "SFCriteria";
    public final static String KEY_MAIN_TABLE = "SFMainTable";
    public final static String KEY_ORDER_BY = "SFOrderBy";
    public final static String KEY_FIELDS = "SFFields";
    public final static String KEY_GET_DELETED_START = "SFGetDeletedStart";
    public final static String KEY_GET_DELETED_END = "SFGetDeletedEnd";
    public final static String KEY_GROUP_BY = "GroupBy";
    public final static String KEY_IS_UPSERT = "IsUpsert";
    public final static String KEY_JOIN_RIGHT_TABLE = "SFJoinRightTable";
    public final static String KEY_JOIN_ON_RIGHT = "SFJoinOnRight";
    public final static String KEY_JOIN_TABLES = "SFJoinTables";

    /**
     * Pseudo-column names. A comparison on one of these in WHERE is removed by
     * stripAliasPredicates, and its value is stored in extraParams under the name as written.
     * buildJoin reads the relationship type back under this exact spelling, and Hashtable keys are
     * case-sensitive.
     */
    public final static String[] RESERVED_KEYS = new String[]{
            "SFRealtionshipType", "SOQL"
    };

    /**
     * Answered with the text true or false, taken from hasInnerJoin and hasChildToParentInner,
     * which joinSetup sets.
     */
    public final static String KEY_P2C_INNER_JOIN = "P2CInnerJoin";
    public final static String KEY_C2P_INNER_JOIN = "C2PInnerJoin";

    /**
     * Answered with semicolon-terminated alias=original pairs, lowercased, for grouped join
     * columns whose alias was shortened to GroupField<n>.
     */
    public final static String KEY_GROUP_BY_ALIAS_MAP = "SFGroupByAliasMap";

    /**
     * Select list built by the first KEY_FIELDS lookup; later lookups return it unchanged even if
     * the context differs.
     */
    private String cachedFields = null;
    /**
     * One JoinInfo per join entry, appended by joinSetup in statement order; resolveColumn scans
     * it to qualify columns.
     */
    private ArrayList<JoinInfo> joins = new ArrayList<>();
    /**
     * Taken from the select statement on the first lookup and left null for GETDELETED statements;
     * keyForAlias searches its values to turn an alias back into a table name.
     */
    private Hashtable<String, String> aliasMap; // key: table name, value: alias
    /**
     * Reserved-key values collected by stripAliasPredicates, keyed by the column name exactly as
     * it appeared in the query.
     */
    private Hashtable<String, String> extraParams = new Hashtable<>();

    /**
     * True once the select statement has any join entry; from then on columns are qualified
     * through resolveColumn everywhere.
     */
    private boolean hasJoins = false;
    /**
     * hasInnerJoin marks an INNER parent-to-child join, hasChildToParentInner marks an INNER
     * child-to-parent join, and parentToChildCount counts parent-to-child joins, which need
     * subqueries.
     */
    private boolean hasInnerJoin = false;
    private boolean hasChildToParentInner = false;
    private int parentToChildCount = 0;
    /**
     * Maps each lowercased right-table name of a parent-to-child join to its child relationship
     * name; tableKey output is looked up here to route a column into a subquery.
     */
    private Hashtable<String, String> childRelationships = new Hashtable<>();

    /**
     * criteria is the statement's WHERE tree after stripAliasPredicates, or after
     * stripJoinCriteria when joins exist; initialized guards the one-time select setup.
     */
    private String mainTable = "";
    private Criteria criteria = null;
    private boolean initialized = false;
    /**
     * GETDELETED bounds in the connector's date-time format, filled by validateGetDeleted on first
     * request.
     */
    private String deletedStart = null;
    private String deletedEnd = null;

    /**
     * Adds six of this builder's keys to the base list; KEY_ORDER_BY and the join keys are still
     * answered by resolveValue but are not listed here.
     */
    @Override
    public List<String> getFieldNames() {
        List<String> fields = super.getFieldNames();
        fields.add(KEY_CRITERIA);
        fields.add(KEY_MAIN_TABLE);
        fields.add(KEY_FIELDS);
        fields.add(KEY_GET_DELETED_START);
        fields.add(KEY_GET_DELETED_END);
        fields.add(KEY_GROUP_BY);
        return fields;
    }

    /**
     * Builder keys win. resolveField returns an empty string for an unknown key and also for a
     * known key with nothing to emit, and both cases, like a null GETDELETED bound, go on to the
     * base class.
     */
    @Override
    public String resolveValue(String key, QueryContext context) throws SalesforceException {
        String value = resolveField(key, context);
        if (value == null || value.length() <= 0) {
            value = super.resolveValue(key, context);
        }
        return value;
    }

    /**
     * Reads one list-valued metadata entry through StringUtils.splitList; a missing entry gives an
     * empty array, so the length checks in buildJoin still hold.
     */
    private String[] fieldList(FieldMetadata obj, String name) throws SalesforceException {
        String[] vList = new String[]{};
        if (obj.get(name) != null) {
            vList = StringUtils.splitList(obj.get(name), false);
        }
        return vList;
    }

    /**
     * Finds the relationship linking leftTable to rightTable, first through the columns of the
     * join's ON condition, then by scanning metadata alone. A child-to-parent result sets
     * relationshipName, while a parent-to-child result sets childRelationship and
     * isChildRelationship. found stays false when nothing links the two tables, and equal names in
     * any case are rejected before any lookup.
     */
    private JoinInfo buildJoin(QueryContext context, String leftTable, String rightTable) throws SalesforceException {
        if (leftTable.equalsIgnoreCase(rightTable))
            throw new SalesforceException("InvalidJoin", "Self-join queries are not supported.");
        JoinInfo join = new JoinInfo();
        join.found = false;
        join.leftTable = leftTable;
        join.rightTable = rightTable;

        // Inspect the metadata to determine which table is the parent and which is the child table
        List<FieldMetadata> metaData1 = context.fieldsByObject.get(leftTable.toLowerCase());
        // Table-level lists such as childtables are read only from the first metadata row of each
        // table; fieldsByObject is looked up by lowercased table name.
        FieldMetadata obj1 = metaData1.get(0);
        List<FieldMetadata> metaData2 = context.fieldsByObject.get(rightTable.toLowerCase());
        FieldMetadata obj2 = metaData2.get(0);
        // childtables, childtableRelatedFields and RelationshipNames are used as parallel lists:
        // index i names a child table, the field on it that points back here, and the relationship
        // name used for subqueries.
        String[] childTables1 = fieldList(obj1, "childtables");
        String[] childTables2 = fieldList(obj2, "childtables");
        String[] fields1 = fieldList(obj1, "childtableRelatedFields");
        String[] fields2 = fieldList(obj2, "childtableRelatedFields");
        String[] relnNames1 = fieldList(obj1, "RelationshipNames");
        String[] relnNames2 = fieldList(obj2, "RelationshipNames");
        // Set only when the query carries an SFRealtionshipType pseudo-predicate; the value
        // ParentToChild forces the subquery form in the fallback below.
        String relnType = extraParams.get("SFRealtionshipType");

        // The fallback indexes relnNames1 with positions from childTables1, so lists of different
        // lengths are reported here instead of failing with an index error later.
        if ((childTables1.length != relnNames1.length) || (childTables2.length != relnNames2.length))
            throw new SalesforceException("InternalError",
                    "Unable to get the child tables and the relationship necessary to execute a join query.");

        String joinCol1 = "";
        String joinCol2 = "";
        String childTableName1 = "";
        String childTableName2 = "";

        // The join columns are taken from the ON condition of the join with the right table
        if (context.statement != null && context.statement.select() != null) {
            // Uses the first join entry for rightTable that linkJoinPredicate has attached an ON
            // predicate to; its operands are qualified names such as c.AccountId.
            for (WhereEntry w : context.statement.select().whereEntries) {
                if (w.criteria != null && rightTable.equalsIgnoreCase(w.column)) {
                    joinCol1 = ((ComparisonCriteria) w.criteria).leftOperand.value;
                    joinCol2 = ((ComparisonCriteria) w.criteria).rightOperand.value;
                    break;
                }
            }
        }

        // The above retrieved strings are qualified names
        // We can extract the alias and if that resolves to the left table name, then the join columns are successfully determined for the C2P use-case.
        if (joinCol1 != "") {
            String[] s1 = StringUtils.split(joinCol1, ".");
            String[] s2 = StringUtils.split(joinCol2, ".");
            String tableKey = keyForAlias(s1[0], aliasMap);
            if (tableKey.equals(leftTable)) {
                childTableName1 = s1[1];
                childTableName2 = s2[1];
            } else {
                tableKey = keyForAlias(s2[0], aliasMap);
                if (tableKey.equals(leftTable)) {
                    childTableName1 = s2[1];
                    childTableName2 = s1[1];
                }
            }
        }

        // Try the C2P case using the join columns
        if (!childTableName1.equals("")) {
            int index = 0;
            if (index < fields2.length && childTableName1.equals(fields2[index]) && leftTable.equalsIgnoreCase(childTables2[index])) {
                // C2P join confirmed
                // join field name is determined, so store the relationship name
                for (FieldMetadata obj : metaData1) {
                    if (childTableName1.equalsIgnoreCase(obj.get("columnname"))) {
                        join.found = true;
                        join.relationshipName = obj.get("relationshipName");
                        join.isChildRelationship = false;
                        break;
                    }
                }
            }
        }

        // try P2C use-cases
        if ((join.relationshipName == null) && (!childTableName2.equals(""))) {
            int index = 0;
            while (index < fields1.length) {
                if (childTableName2.equals(fields1[index]) && rightTable.equalsIgnoreCase(childTables1[index])) {
                    join.found = true;
                    join.childRelationship = relnNames1[index];
                    join.isChildRelationship = true;
                    break;
                }
                index++;
            }
        }

        // No ON column matched a relationship, so the join is decided from metadata alone.
        if ((join.relationshipName == null) && (join.childRelationship == null)) {
            // join is not yet determined, try the general case. First try C2P direction
            for (FieldMetadata obj : metaData1) {
                String referenceTo = obj.get("referenceto");
                if ((childTableName1.equals("") || (childTableName1.equalsIgnoreCase(obj.get("columnname")))) &&
                        !StringUtils.isEmpty(referenceTo) && referenceTo.toLowerCase().contains(rightTable.toLowerCase())) {
                    join.relationshipName = obj.get("relationshipName");
                    join.found = true;
                    join.isChildRelationship = false;
                    break;
                }
            }

            // Runs when no child-to-parent column was found or ParentToChild was requested.
            // relationshipName is cleared first, then the first child table equal to rightTable
            // with a non-blank relationship name supplies childRelationship.
            if ((join.relationshipName == null) || (relnType != null && relnType.equalsIgnoreCase("ParentToChild"))) {
                // If a P2C query was explicitly requested, then the join relationship (if present) takes precedence over the C2P relationship
                join.relationshipName = null;
                for (int i = 0; i < childTables1.length; i++) {
                    if (childTables1[i].trim().equalsIgnoreCase(rightTable) && !relnNames1[i].trim().equals("")) {
                        join.childRelationship = relnNames1[i].trim();
                        join.found = true;
                        join.isChildRelationship = true;
                        break;
                    }
                }
            }
        }

        // A result with found false makes joinSetup try the other joined tables as the left side.
        return join;
    }

    /**
     * Result of resolving one Alias.Column reference. qualifiedName is the SOQL path, tableAlias
     * is the table that path starts from (the left table for child-to-parent columns), and
     * joinCondition is an equality text built from the join.
     */
    class ColumnRef {
        public String qualifiedName;
        public String joinCondition;
        public String tableName;    // this is the actual table name
        public String columnName;
        public String tableAlias;
    }

    /**
     * Default form, in which joinCondition uses the relationship-name prefix for child-to-parent
     * columns.
     */
    private ColumnRef resolveColumn(String name, ColumnResolver resolver) throws SalesforceException {
        return resolveColumn(name, false, resolver);
    }

    /**
     * Maps an alias-qualified column onto the joins. A join's left table gives Left.Column, a
     * parent-to-child right table gives Right.Column (later moved into a subquery), and a
     * child-to-parent right table gives Left.Relationship.Column. Example: a join from Contact to
     * Account with relationshipName Account and a mapped to Account turns a.Name into
     * Contact.Account.Name with tableAlias Contact, if the resolver returns Name unchanged. The
     * loop does not stop at a match, so a later join naming the same table overrides, and a table
     * in no join leaves qualifiedName null.
     */
    private ColumnRef resolveColumn(String name, boolean aliasOnly, ColumnResolver resolver) throws SalesforceException {
        // splitColumnRef throws unless a join query's name has exactly two parts; callers use this
        // method only when the query has joins, so s[1] exists.
        String[] s = splitColumnRef(name);
        String tableKey = keyForAlias(s[0], aliasMap);  // tableKey is the name of the table while s[0] is alias

        ColumnRef cref = new ColumnRef();
        cref.tableName = tableKey;
        // The resolver receives the table name, not the alias, together with the bare column.
        String columnName = resolver.resolve(tableKey, s[1]);
        cref.columnName = columnName;

        for (JoinInfo join : joins) {
            if (tableKey.equalsIgnoreCase(join.leftTable)) {
                cref.qualifiedName = join.leftTable + "." + columnName;
                cref.joinCondition = columnName + "=" + join.leftTable + "_" + columnName;
                cref.tableAlias = join.leftTable;
            }
            if (tableKey.equalsIgnoreCase(join.rightTable)) {
                if (join.isChildRelationship) {
                    cref.qualifiedName = join.rightTable + "." + columnName;
                    cref.joinCondition = join.childRelationship + "_records_" + columnName + "=" + join.rightTable + "_" + columnName;
                    cref.tableAlias = join.rightTable;
                } else {
                    cref.qualifiedName = join.leftTable + "." + join.relationshipName + "." + columnName;
                    if (aliasOnly) {
                        cref.joinCondition = columnName + "=" + join.rightTable + "_" + columnName;
                    } else {
                        cref.joinCondition = join.relationshipName + "_" + columnName + "=" + join.rightTable + "_" + columnName;
                    }
                    cref.tableAlias = join.leftTable;
                }
            }
        }
        return cref;
    }

    /**
     * Builds one JoinInfo per join entry, where entry.column names the right table and
     * entry.operator the join type. The main table is tried as the left side first, then each
     * other joined table, and the first success wins. With a single join there are no other
     * candidates, so betterJoin stays null and the query is rejected. Example: FROM Account a
     * INNER JOIN Contact c ON a.Id = c.AccountId becomes parent-to-child, setting hasInnerJoin,
     * parentToChildCount 1 and childRelationships contact to its relationship name.
     */
    private void joinSetup(QueryContext context) throws SalesforceException {
        for (WhereEntry whereEntry : context.statement.select().whereEntries) {
            String joinOp = whereEntry.operator.toUpperCase();
            JoinInfo join = buildJoin(context, this.mainTable, whereEntry.column);
            // If no relationship from the main table exists, try the other joined tables as the left table
            if (!join.found) {
                JoinInfo betterJoin = null;
                for (WhereEntry whereEntryCandidate : context.statement.select().whereEntries) {
                    if (whereEntry.column.equals(whereEntryCandidate.column))
                        continue;
                    betterJoin = buildJoin(context, whereEntryCandidate.column, whereEntry.column);
                    if (betterJoin.found)
                        break;
                }
                if ((betterJoin != null) && (betterJoin.found))
                    join = betterJoin;
                else
                    throw new SalesforceException("InvalidJoin", "Salesforce allows you to join based on a relationship between tables. " +
                            "There is no valid relationship from table " + join.leftTable + " to " + join.rightTable + " for the join condition specified in the query.");
            }
            // Parent-to-child joins are counted and registered so their columns and criteria go
            // into subqueries; child-to-parent joins only record whether they were INNER.
            if (join.isChildRelationship) {
                //implies parent to child
                if (joinOp.equals("INNER")) {
                    this.hasInnerJoin = true;
                }
                this.parentToChildCount++;
                this.childRelationships.put(join.rightTable.toLowerCase(), join.childRelationship);
            } else {
                if (joinOp.equals("INNER")) {
                    this.hasChildToParentInner = true;
                }
            }
            // Stored even when the relationship came from another left table, so resolveColumn
            // sees the left table actually used.
            joins.add(join);
        }
    }

    /**
     * Answers one key for the statement in context; each branch returns its text directly, and an
     * unknown key yields an empty string. Select setup runs only on the first call, while the
     * GETDELETED branch reloads its table and criteria on every call.
     */
    private String resolveField(String name, QueryContext context) throws SalesforceException {
        List<FieldMetadata> metaData = context.fields;

        if (context.statement != null && context.statement.select() != null) {
            if (!this.initialized) {
                // Order matters: this pass fills extraParams, which buildJoin reads through
                // joinSetup, and aliasMap must be set before stripJoinCriteria and buildJoin
                // resolve aliases.
                this.criteria = stripAliasPredicates(context.statement.select().criteria);
                this.mainTable = context.statement.select().mainTable;
                this.aliasMap = context.statement.select().aliasMap;
                if (context.statement.select().whereEntries.size() > 0) {
                    this.hasJoins = true;
                    // With joins, criteria is rebuilt from the statement's original tree minus the
                    // equalities that linkJoinPredicate recognises as ON conditions; those are
                    // attached to their join entries, which buildJoin reads next.
                    this.criteria = stripJoinCriteria(context.statement.select().criteria, context.fieldsByObject,
                            context.statement.select().whereEntries);
                    joinSetup(context);
                }
                this.initialized = true;
            }
        } else if (context.statement != null && context.statement.getDeleted() != null) {
            this.mainTable = context.statement.getDeleted().mainTable;
            this.criteria = context.statement.getDeleted().criteria;
        }

        // Meaningful only for a single join; several joins give an empty string, which
        // resolveValue passes to the base class.
        if (name.equalsIgnoreCase(KEY_JOIN_RIGHT_TABLE)) {
            if ((context.statement.select() != null) && (context.statement.select().whereEntries.size() == 1)) {
                return context.statement.select().whereEntries.get(0).column;
            } else {
                return "";
            }
        } else if (name.equalsIgnoreCase(KEY_P2C_INNER_JOIN)) {
            return "" + this.hasInnerJoin;
        } else if (name.equalsIgnoreCase(KEY_C2P_INNER_JOIN)) {
            return "" + this.hasChildToParentInner;
        } else if (name.equalsIgnoreCase(KEY_JOIN_TABLES)) {
            Vector<String> vTables = new Vector<>();
            for (JoinInfo join : this.joins) {
                String leftTable = join.leftTable;
                String rightTable = join.rightTable;
                if (!join.isChildRelationship) {
                    rightTable = join.relationshipName;
                }
                if (!vTables.contains(leftTable)) {
                    vTables.add(leftTable);
                }
                if (!vTables.contains(rightTable)) {
                    vTables.add(rightTable);
                }
                if (join.isChildRelationship) {
                    String childRelationship = join.childRelationship;
                    if (!vTables.contains(childRelationship)) {
                        vTables.add(childRelationship);
                    }
                }
            }

            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < vTables.size(); ++i) {
                if (i != 0) buf.append(",");
                buf.append(vTables.get(i));
            }
            return buf.toString();
        } else if (name.equalsIgnoreCase(KEY_JOIN_ON_RIGHT)) {
            String joinField = "";
            if ((context.statement.select() != null) && (context.statement.select().whereEntries.size() == 1)) {
                WhereEntry whereEntry = context.statement.select().whereEntries.get(0);
                // Called for its side effect: linkJoinPredicate stores the ON predicate in the
                // same WhereEntry objects, so whereEntry.criteria is set afterwards and the return
                // value is not needed.
                if (whereEntry.criteria == null) {
                    stripJoinCriteria(context.statement.select().criteria, context.fieldsByObject,
                            context.statement.select().whereEntries);
                }
                if ((whereEntry.criteria != null) && (whereEntry.criteria instanceof ComparisonCriteria)) {
                    String joinCond1 = ((ComparisonCriteria) whereEntry.criteria).leftOperand.value;
                    String joinCond2 = ((ComparisonCriteria) whereEntry.criteria).rightOperand.value;
                    String mainTab = context.statement.select().mainTable;

                    // The segment before the column in the left operand is taken as its alias; if
                    // that alias maps to the main table, the right operand is used instead.
                    // Example: main Account (a), Contact (c) and ON a.Id = c.AccountId pick
                    // c.AccountId, which becomes Contact.AccountId.
                    String[] cond1 = StringUtils.split(joinCond1, ".");
                    String actualJoinCond = keyForAlias(cond1[Math.max(cond1.length - 2, 0)],
                        context.statement.select().aliasMap).equalsIgnoreCase(mainTab) ? joinCond2 : joinCond1;
                    String[] array = StringUtils.split(actualJoinCond, ".");
                    if (array.length > 1) {
                        String schemaName = keyForAlias(array[array.length-2], context.statement.select().aliasMap);
                        joinField = schemaName + "." + array[array.length-1];
                    } else {
                        throw new SalesforceException("InvalidColumn", "Unexpected column name " + actualJoinCond + " in the join criteria.");
                    }
                }
            }
            return joinField;
        } else if (name.equalsIgnoreCase(KEY_CRITERIA)) {
            StringBuilder buf = new StringBuilder();
            if (context.statement.select() != null && context.statement.select().criteria != null) {
                if (!this.hasJoins || this.parentToChildCount <= 0) {
                    appendCriteria(context, this.criteria, buf, context.boundParams, metaData, context.statement.select().columns);
                } else {
                    TableCriteria crit = filterCriteria(this.mainTable, this.criteria);
                    if (crit != null) {
                        appendCriteria(context, crit.criteria, buf, context.boundParams, metaData, context.statement.select().columns);
                    }
                    for (WhereEntry joinEntry : context.statement.select().whereEntries) {
                        String tabKey = joinEntry.column;
                        if (!this.childRelationships.containsKey(tabKey.toLowerCase())) {
                            crit = filterCriteria(tabKey, this.criteria);
                            if (crit != null) {
                                if (buf.length() > 0) {
                                    buf.append(" AND ");
                                }
                                appendCriteria(context, crit.criteria, buf, context.boundParams, metaData, context.statement.select().columns);
                            }
                        }
                    }
                }
            }
            return buf.toString();
        } else if ((context.statement.getDeleted() != null) && (name.equalsIgnoreCase(KEY_GET_DELETED_START))) {
            if (deletedStart == null || deletedStart.equals("")) {
                validateGetDeleted(this.criteria, context.boundParams, metaData);
            }
            return deletedStart;
        } else if ((context.statement.getDeleted() != null) && (name.equalsIgnoreCase(KEY_GET_DELETED_END))) {
            if (deletedEnd == null || deletedEnd.equals("")) {
                validateGetDeleted(this.criteria, context.boundParams, metaData);
            }
            return deletedEnd;
        } else if (name.equalsIgnoreCase(KEY_GROUP_BY)) {
            String groupFieldTemplate = "";
            if (context.statement.select() != null && context.statement.select().groupBy != null) {
                for (int i = 0; i < context.statement.select().groupBy.size(); i++) {
                    String column = context.statement.select().groupBy.get(i).reference;
                    String resolvedColumn;
                    if (hasJoins) {
                        ColumnRef ref = resolveColumn(column, context.statement.resolver);
                        resolvedColumn = ref.qualifiedName;
                    } else {
                        resolvedColumn = context.statement.resolver.resolve(null, column);
                    }
                    if (groupFieldTemplate.equals("")) {
                        groupFieldTemplate += resolvedColumn;
                    } else {
                        groupFieldTemplate += ", " + resolvedColumn;
                    }
                }
            }
            return groupFieldTemplate;
        } else if (name.equalsIgnoreCase(KEY_ORDER_BY)) {
            return orderByClause(context, this.mainTable);
        } else if (name.equalsIgnoreCase(KEY_FIELDS)) {
            if (this.cachedFields != null)
                return this.cachedFields;   // computed once and cached
            StringBuffer fieldNames = new StringBuffer();
            if (context.statement.select().columns != null) {
                // subQueriedFields collects parent-to-child columns for the subqueries built
                // below; addedFields holds lowercased paths already emitted, so a column selected
                // twice appears once.
                ArrayList<String> subQueriedFields = new ArrayList<>();
                ArrayList<String> addedFields = new ArrayList<>();
                // Counts only aliases actually appended, so numbering follows select-list order
                // among grouped join columns.
                int tagCount = 1;
                for (SelectColumn col : context.statement.select().columns) {
                    if (col.type == ColumnType.Constant)
                        continue;
                    // Aggregates are rendered whole; any other formula contributes only its plain
                    // argument columns.
                    if (col.type == ColumnType.Formula) {
                        FormulaColumn formula = (FormulaColumn)col;
                        if (context.environment.formulaRules.isAggregate(formula)) {
                            appendFormula(context, formula, fieldNames);
                            continue;
                        }
                        collectFormulaColumns(formula, fieldNames, addedFields, subQueriedFields, context.statement.resolver);
                        continue;
                    }
                    ColumnRef ref = new ColumnRef();
                    ref.qualifiedName = col.name;
                    if (hasJoins) {
                        ref = resolveColumn(col.name, context.statement.resolver);
                    }
                    if (!addedFields.contains(ref.qualifiedName.toLowerCase())) {
                        addedFields.add(ref.qualifiedName.toLowerCase());
                        // A column stays in the outer list unless it belongs to a parent-to-child
                        // table. tableKey lowercases the first path segment, which for such
                        // columns is the right table name used as the childRelationships key;
                        // Contact.LastName gives contact.
                        if ((!hasJoins) || (parentToChildCount <= 0) || (!this.childRelationships.containsKey(tableKey(ref.qualifiedName)))) {
                            if (fieldNames.length() > 0) {
                                fieldNames.append(",");
                            }
                            fieldNames.append(ref.qualifiedName);

                            // Under GROUP BY with joins, each selected column with a reference
                            // gets the alias reference_column, shortened to GroupField<n> past 25
                            // characters; KEY_GROUP_BY_ALIAS_MAP reports the shortened ones.
                            if ((context.statement.select().groupBy != null) && (context.statement.select().groupBy.size() > 0)) {
                                if (!StringUtils.isEmpty(col.reference) && hasJoins) {
                                    String alias = groupFieldAlias(col.reference + "_" + ref.columnName, tagCount);
                                    fieldNames.append(" " + alias);
                                    tagCount++;
                                }
                            }
                        } else {
                            subQueriedFields.add(ref.qualifiedName);
                        }
                    }
                }
                // The ON column opposite the main table is added when not yet selected, provided
                // an INNER join entry has operand prefixes equal to both ref.tableAlias and
                // ref.tableName. Those hold table names here, so a condition written with short
                // aliases does not pass this test. Parent-to-child join columns go to the subquery
                // list instead.
                String inner = this.resolveValue(KEY_JOIN_ON_RIGHT, context).toLowerCase();
                if ((inner.length() > 0) && (context.statement.select() != null) && (context.statement.select().whereEntries.size() > 0)) {
                    ColumnRef ref = resolveColumn(inner, context.statement.resolver);
                    if (!addedFields.contains(ref.qualifiedName.toLowerCase())) {
                        if ((parentToChildCount <= 0) || (!this.childRelationships.containsKey(tableKey(ref.qualifiedName)))) {
                            for (WhereEntry w : context.statement.select().whereEntries) {
                                ComparisonCriteria c = (ComparisonCriteria)w.criteria;
                                String[] leftTable = StringUtils.splitOn(c.leftOperand.value.toLowerCase(), false, ".");
                                String[] rightTable = StringUtils.splitOn(c.rightOperand.value.toLowerCase(), false, ".");
                                if ((leftTable[0].equals(ref.tableAlias.toLowerCase()) || rightTable[0].equals(ref.tableAlias.toLowerCase())) &&
                                        (leftTable[0].equals(ref.tableName.toLowerCase()) || rightTable[0].equals(ref.tableName.toLowerCase())) &&
                                        w.operator.equals("INNER")) {
                                    fieldNames.append(",").append(ref.qualifiedName);
                                    break;
                                }
                            }
                        } else {
                            subQueriedFields.add(ref.qualifiedName);
                        }
                    }
                }
                // Nothing reached the outer list, for example when every selected column belongs
                // to a parent-to-child table.
                if (fieldNames.length() == 0) {
                    throw new SalesforceException("InvalidJoin", "You must select at least one column from each of the join tables. No column from " + this.mainTable + " was selected.");
                }
                // Builds one nested SELECT per child relationship, FROM
                // MainTable.RelationshipName, holding the routed columns whose lowercased path
                // starts with that table's key, plus the table's filtered criteria and ORDER BY
                // entries. Subqueries are written only when some column was routed. Hashtable
                // enumeration order is unspecified, so with several child tables the subquery
                // order is not fixed.
                if (parentToChildCount > 0) {
                    Enumeration keys = childRelationships.keys();
                    while (keys.hasMoreElements()) {
                        String relName = (String) keys.nextElement();
                        if (subQueriedFields.size() > 0) {
                            if (fieldNames.length() > 0) {
                                fieldNames.append(",");
                            }
                            fieldNames.append(" ( SELECT ");
                            int sq = 0;
                            for (String subfield : subQueriedFields) {
                                if (!subfield.toLowerCase().startsWith(relName))
                                    continue;
                                if (sq != 0)
                                    fieldNames.append(", ");
                                fieldNames.append(subfield);
                                sq++;
                            }

                            fieldNames.append(" FROM " + this.mainTable + "." + this.childRelationships.get(relName));
                            TableCriteria crit = filterCriteria(relName, this.criteria);
                            StringBuilder cbuf = new StringBuilder();
                            if (crit != null) {
                                appendCriteria(context, crit.criteria, cbuf, context.boundParams, metaData, context.statement.select().columns);
                            }
                            String jcriteria = cbuf.toString();
                            // appendCriteria wraps its output in parentheses, and the outer pair
                            // is removed before WHERE, so ((x) AND (y)) becomes (x) AND (y).
                            if (jcriteria.length() > 2) {
                                jcriteria = jcriteria.substring(1, jcriteria.length() - 1);
                                fieldNames.append(" WHERE " + jcriteria);
                            }

                            String orderBy = orderByClause(context, relName);
                            if (!orderBy.equals("")) {
                                fieldNames.append(" ORDER BY " + orderBy);
                            }
                            fieldNames.append(" ) ");
                        }
                    }
                }
                // Checked after the list is built; grouping is rejected whenever any
                // parent-to-child join is present.
                if (hasJoins && (context.statement.select().groupBy != null) && (context.statement.select().groupBy.size() > 0)) {
                    if (parentToChildCount > 0) {
                        throw new SalesforceException("InvalidQuery", "GROUP BY clause cannot be used with parent-to-child relationship (join) queries. Switch the order of tables in your query to use the child-to-parent relationship.");
                    }
                }
            }
            // A statement with no column list selects *.
            if (fieldNames.length() == 0) {
                fieldNames.append("*");
            }
            this.cachedFields = fieldNames.toString();
            return this.cachedFields;
        } else if (name.equalsIgnoreCase(KEY_GROUP_BY_ALIAS_MAP)) {
            StringBuilder buf = new StringBuilder();
            int tagCount = 1;
            for (SelectColumn col : context.statement.select().columns) {
                if (col.type == ColumnType.Constant || col.type == ColumnType.Formula)
                    continue;
                if ((context.statement.select().groupBy != null) && (context.statement.select().groupBy.size() > 0)) {
                    if (!StringUtils.isEmpty(col.reference) && hasJoins) {
                        ColumnRef ref = new ColumnRef();
                        ref.qualifiedName = col.name;
                        if (hasJoins) {
                            ref = resolveColumn(col.name, context.statement.resolver);
                        }
                        String aliasName = groupFieldAlias(col.reference + "_" + ref.columnName, tagCount);
                        tagCount++;
                        if (aliasName.startsWith("GroupField")) {
                            buf.append(aliasName + "=" + col.reference + "_" + ref.columnName + ";");
                        }
                    }

                }

            }
            return buf.toString().toLowerCase();
        } else if (name.equalsIgnoreCase(KEY_IS_UPSERT)) {
            if (context.statement.upsert() != null)
                return "true";
            return "false";
        } else if (name.equalsIgnoreCase(KEY_MAIN_TABLE)) {
            return this.mainTable;
        }
        // Unknown keys answer empty, so resolveValue consults the base class.
        return "";
    }

    /**
     * Walks a non-aggregate formula's arguments depth-first and sends each plain column to the
     * outer list or the subquery list by the same rules as top-level columns. It shares
     * addedFields with the caller so duplicates collapse, and lowercases names before resolution.
     */
    private void collectFormulaColumns(FormulaColumn formula, StringBuffer fieldNames, List<String> addedFields, ArrayList<String> subQueriedFields,
                                       ColumnResolver resolver) throws SalesforceException {
        for (SelectColumn col : formula.getArgumentList()) {
            if (col instanceof FormulaColumn) {
                collectFormulaColumns((FormulaColumn) col, fieldNames, addedFields, subQueriedFields, resolver);
                continue;
            }

            String colName = col.name.toLowerCase();
            ColumnRef ref = new ColumnRef();
            ref.qualifiedName = colName;
            if (hasJoins) {
                ref = resolveColumn(colName, resolver);
            }
            if (addedFields.contains(ref.qualifiedName.toLowerCase()))
                continue;

            addedFields.add(ref.qualifiedName.toLowerCase());
            if ((!hasJoins) || (parentToChildCount <= 0) || (!this.childRelationships.containsKey(tableKey(ref.qualifiedName)))) {
                if (fieldNames.length() > 0) {
                    fieldNames.append(",");
                }
                fieldNames.append(ref.qualifiedName);
            } else {
                subQueriedFields.add(ref.qualifiedName);
            }
        }
    }

    /**
     * Builds ORDER BY text for one table. With joins, an entry is kept only when its resolved
     * tableAlias equals tabOnly ignoring case, which puts parent-to-child columns in their
     * subquery and left-table and child-to-parent columns with the left table. Without joins every
     * entry is resolved against tabOnly. Example: ORDER BY c.LastName DESC with a parent-to-child
     * join to Contact yields Contact.LastName DESC inside that subquery.
     */
    private String orderByClause(QueryContext context, String tabOnly) throws SalesforceException {
        StringBuilder buf = new StringBuilder();
        if (context.statement.resolver != null && context.statement.resolver.orderBy != null) {
            for (OrderByEntry entry : context.statement.resolver.orderBy) {
                String name = entry.column;
                String resolvedName;
                if (hasJoins) {
                    ColumnRef ref = resolveColumn(name, context.statement.resolver);
                    resolvedName = ref.tableAlias.toLowerCase().equals(tabOnly.toLowerCase()) ? ref.qualifiedName : "";
                } else {
                    resolvedName = context.statement.resolver.resolve(tabOnly, name);
                }
                if (!resolvedName.equals("")) {
                    if (buf.length() > 0) {
                        buf.append(", ");
                    }
                    buf.append(resolvedName);
                    buf.append(" " + (entry.direction == SortDirection.Asc ? "ASC" : "DESC"));
                }
            }
        }
        return buf.toString();
    }

    /**
     * Renders an aggregate as NAME(args), a space and, when the formula rules require it, the
     * alias. COUNT with no argument or with * is rewritten to COUNT(Id) on the formula itself, so
     * later uses also see Id, and MINDATE is written as MIN. Nested formulas render into their own
     * empty buffer, so no leading comma appears, and are trimmed of the trailing space. Dotted
     * arguments become relationship paths when the query has joins.
     */
    private void appendFormula(QueryContext context, FormulaColumn formula, StringBuffer fieldNames) throws SalesforceException {
        if (fieldNames.length() > 0) {
            fieldNames.append(",");
        }
        if ("COUNT".equals(formula.name.toUpperCase())) {
            if (formula.arguments.size() == 0) {
                formula.arguments.add(new SelectColumn("Id"));
            } else if ((formula.arguments.size() == 1) && (formula.arguments.get(0) instanceof SelectColumn)) {
                SelectColumn selectColumn = (SelectColumn)formula.arguments.get(0);
                if ("*".equals(selectColumn.name)) {
                    selectColumn.name = "Id";
                }
            }
        }

        boolean firstArg = true;
        String name = formula.name;
        if (name.equalsIgnoreCase("MINDATE")) {
            fieldNames.append("MIN(");
        } else {
            fieldNames.append(name + "(");
        }
        for (SelectColumn arg : formula.getArgumentList()) {
            if (arg instanceof FormulaColumn) {
                if (!firstArg)
                    fieldNames.append(",");
                firstArg = false;
                StringBuffer innerFormula = new StringBuffer();
                appendFormula(context, (FormulaColumn)arg, innerFormula);
                fieldNames.append(innerFormula.toString().trim());
            } else {
                if (!firstArg)
                    fieldNames.append(",");
                firstArg = false;
                String fldName = arg.name;
                int pInd = fldName.indexOf(".");
                if (hasJoins && (pInd > 0)) {
                    ColumnRef ref = resolveColumn(fldName, context.statement.resolver);
                    fldName = ref.qualifiedName;
                }
                fieldNames.append(fldName);
            }
        }

        String alias = ParameterUtils.formulaAlias(formula);
        fieldNames.append(") ");
        if (context.environment.formulaRules.needsAlias(formula)) {
            fieldNames.append(alias);
        }
    }

    /**
     * Returns the part of crit that concerns tabName, or null if there is none. Under AND either
     * side may survive alone, and both surviving gives a new AND. Under OR both sides must belong,
     * and an OR whose sides concern different tables throws. Example: for Account, a.Name = 'x'
     * AND c.LastName = 'y' keeps a.Name = 'x', while (a.Name = 'x' OR c.LastName = 'y') throws.
     */
    private TableCriteria filterCriteria(String tabName, Criteria crit) throws SalesforceException {
        TableCriteria tCriteria = null;
        if (crit == null) {
            return tCriteria;
        }
        tCriteria = new TableCriteria();
        tCriteria.table = tabName;
        if (crit instanceof CompoundCriteria) {
            CompoundCriteria expCriteria = (CompoundCriteria)crit;
            TableCriteria leftCriteria = filterCriteria(tabName, expCriteria.left);
            TableCriteria rightCriteria = filterCriteria(tabName, expCriteria.right);
            // Every non-null result from the recursive calls carries tabName, so the table
            // comparisons below act as null checks.
            if (expCriteria.operator == LogicalOperator.And) {
                if ((leftCriteria == null) || (!leftCriteria.table.equals(tabName))) {
                    if ((rightCriteria == null) || (!rightCriteria.table.equals(tabName))) {
                        tCriteria = null;
                    } else {
                        tCriteria = rightCriteria;
                    }
                } else {
                    if ((rightCriteria == null) || (!rightCriteria.table.equals(tabName))) {
                        if ((leftCriteria != null) && (leftCriteria.table.equals(tabName))) {
                            tCriteria = leftCriteria;
                        } else {
                            tCriteria = null;
                        }
                    } else {
                        if (!leftCriteria.table.equals(tabName) || !rightCriteria.table.equals(tabName)) {
                            tCriteria = null;
                        } else {
                            CompoundCriteria clone = new CompoundCriteria(LogicalOperator.And, leftCriteria.criteria, rightCriteria.criteria);
                            tCriteria.criteria = clone;
                        }
                    }
                }
            } else if (expCriteria.operator == LogicalOperator.Or) {
                if ((leftCriteria == null) && (rightCriteria == null)) {
                    tCriteria = null;
                } else if ((leftCriteria == null) || (rightCriteria == null)) {
                    throw new SalesforceException("InvalidJoinCriteria", "You cannot use the OR operator between conditions of two different tables.");
                } else {
                    CompoundCriteria clone = new CompoundCriteria(LogicalOperator.Or, leftCriteria.criteria, rightCriteria.criteria);
                    tCriteria.criteria = clone;
                }
            }
        } else {
            // A leaf belongs when the text before the left operand's first dot maps to tabName;
            // unqualified columns belong to no table and are dropped from every per-table filter.
            ComparisonCriteria expCriteria = (ComparisonCriteria)crit;
            if (!belongsToTable(tabName, expCriteria, aliasMap)) {
                tCriteria = null;
            } else {
                tCriteria.criteria = expCriteria.copy();
            }
        }
        return tCriteria;
    }

    /**
     * Removes join ON predicates from an AND chain and copies the rest, returning null once
     * nothing remains. An OR subtree is copied whole, so equalities inside it are never treated as
     * ON conditions. linkJoinPredicate attaches each removed predicate to its join entries during
     * the walk.
     */
    private Criteria stripJoinCriteria(Criteria crit, Hashtable<String, List<FieldMetadata>> fieldsByObject,
                                       ArrayList<WhereEntry> whereEntries) {
        Criteria newCriteria;
        if (crit == null) {
            return null;
        }
        if (crit instanceof CompoundCriteria) {
            CompoundCriteria expCriteria = (CompoundCriteria)crit;
            if (expCriteria.operator == LogicalOperator.And) {
                Criteria leftCriteria = stripJoinCriteria(expCriteria.left, fieldsByObject, whereEntries);
                Criteria rightCriteria = stripJoinCriteria(expCriteria.right, fieldsByObject, whereEntries);
                if (leftCriteria == null) {
                    newCriteria = rightCriteria;
                } else if (rightCriteria == null) {
                    newCriteria = leftCriteria;
                } else {
                    newCriteria = new CompoundCriteria(LogicalOperator.And, leftCriteria, rightCriteria);
                }
            } else {
                newCriteria = crit.copy();
            }
        } else {
            ComparisonCriteria expCriteria = (ComparisonCriteria)crit;
            if (linkJoinPredicate(expCriteria, fieldsByObject, aliasMap, whereEntries)) {
                newCriteria = null;
            } else {
                newCriteria = expCriteria.copy();
            }
        }
        return newCriteria;
    }

    /**
     * Same AND-chain walk as stripJoinCriteria, but it removes comparisons on RESERVED_KEYS names,
     * with any operator, and stores their right operand value in extraParams.
     */
    private Criteria stripAliasPredicates(Criteria crit) {
        Criteria newCriteria;
        if (crit == null) {
            return null;
        }
        if (crit instanceof CompoundCriteria) {
            CompoundCriteria expCriteria = (CompoundCriteria)crit;
            if (expCriteria.operator == LogicalOperator.And) {
                Criteria leftCriteria = stripAliasPredicates(expCriteria.left);
                Criteria rightCriteria = stripAliasPredicates(expCriteria.right);
                if (leftCriteria == null) {
                    newCriteria = rightCriteria;
                } else if (rightCriteria == null) {
                    newCriteria = leftCriteria;
                } else {
                    newCriteria = new CompoundCriteria(LogicalOperator.And, leftCriteria, rightCriteria);
                }
            } else {
                newCriteria = crit.copy();
            }
        } else {
            ComparisonCriteria expCriteria = (ComparisonCriteria)crit;
            String leftName = expCriteria.leftOperand.value;
            boolean added = false;
            for (int i = 0; i < RESERVED_KEYS.length; i++) {
                if (leftName.equalsIgnoreCase(RESERVED_KEYS[i])) {
                    extraParams.put(leftName, expCriteria.rightOperand.value);
                    added = true;
                    break;
                }
            }
            if (added) {
                newCriteria = null;
            } else {
                newCriteria = expCriteria.copy();
            }
        }
        return newCriteria;
    }

    /**
     * Join queries require Table.Column or Alias.Column; without joins the split parts are
     * returned whatever their count.
     */
    private String[] splitColumnRef(String name) throws SalesforceException {
        String[] s = new String[]{};
        if (name != null) {
            s = StringUtils.splitOn(name, true, ".");
        }
        if (s.length != 2 && this.hasJoins) {
            throw new SalesforceException("InvalidJoinColumn", "Column references in join queries should be of the form (Table|Alias).ColumnName. " +
                    "The name " + name + " is incorrect.");
        }
        return s;
    }

    // Returns the table name registered for the alias, or the alias itself when none matches
    private static String keyForAlias(String alias, Hashtable<String, String> aliasMap) {
        // Compares the alias with each value ignoring case and returns the first key found in
        // enumeration order; the map must not be null.
        String key = alias;
        Enumeration keys = aliasMap.keys();
        while (keys.hasMoreElements()) {
            String thisKey = (String) keys.nextElement();
            if (aliasMap.get(thisKey).equalsIgnoreCase(alias)) {
                key = thisKey;
                break;
            }
        }
        return key;
    }

    /**
     * Looks only at the left operand: the text before its first dot is an alias or table name, and
     * a name with no dot or with a leading dot belongs to no table.
     */
    private static boolean belongsToTable(String tabName, ComparisonCriteria expCriteria, Hashtable<String, String> aliasMap) {
        boolean belongsToTable = false;
        String leftName = expCriteria.leftOperand.value;
        int dotIndex = leftName.indexOf(".");
        if (dotIndex > 0) {
            String alias = leftName.substring(0, dotIndex);
            String leftTable = keyForAlias(alias, aliasMap);
            if (leftTable.equalsIgnoreCase(tabName)) {
                belongsToTable = true;
            }
        }
        return belongsToTable;
    }

    /**
     * Treats an unbound = comparison as a join ON condition when both operands are alias-qualified
     * and both tables have metadata. It then stores the comparison in every join entry naming
     * either table, compared case-sensitively. Example: c.AccountId = a.Id with a join entry for
     * Account is attached to that entry and reported as a join predicate.
     */
    private static boolean linkJoinPredicate(ComparisonCriteria expCriteria, Hashtable<String, List<FieldMetadata>> fieldsByObject,
                                             Hashtable<String, String> aliasMap, ArrayList<WhereEntry> whereEntries) {
        boolean isJoinPredicate = false;
        String comp = expCriteria.operator.toUpperCase();
        if (comp.equals("="))   {
            if (!expCriteria.rightOperand.isBound()) {
                String rightName = expCriteria.rightOperand.value;
                int dotIndex = rightName.indexOf(".");
                int sIndex = rightName.lastIndexOf(".");
                if ((dotIndex != -1) && (sIndex != -1)) {
                    // Keeps only the last two segments of the right operand, so x.Account.Id
                    // becomes Account.Id; a name with one dot is unchanged.
                    while (dotIndex != sIndex) {
                        rightName = rightName.substring(dotIndex + 1);
                        dotIndex = rightName.indexOf(".");
                        sIndex = rightName.lastIndexOf(".");
                    }
                }
                String leftName = expCriteria.leftOperand.value;
                String leftAlias = null;
                String rightAlias = null;
                int fIndex = leftName.indexOf(".");
                int mIndex = rightName.indexOf(".");
                if (fIndex > 0 && mIndex > 0) {
                    leftAlias = leftName.substring(0, fIndex);
                    rightAlias = rightName.substring(0,mIndex);

                    String leftColumnName = leftName.substring(fIndex+1,leftName.length());
                    String rightColumnName = rightName.substring(mIndex+1,rightName.length());

                    String leftTable = keyForAlias(leftAlias, aliasMap);
                    String rightTable = keyForAlias(rightAlias, aliasMap);
                    List<FieldMetadata> f1 = fieldsByObject.get(leftTable.toLowerCase());
                    List<FieldMetadata> f2 = fieldsByObject.get(rightTable.toLowerCase());
                    if ((f1 != null) && (f2 != null)) {
                        for (WhereEntry w : whereEntries) {
                            if (leftTable.equals(w.column) || rightTable.equals(w.column)) {
                                w.criteria = expCriteria;
                                isJoinPredicate = true;
                            }
                        }
                    }
                }
            }
        }
        return isJoinPredicate;
    }

    /**
     * Filtered criteria paired with the table it was filtered for; filterCriteria returns null
     * rather than an instance with no criteria.
     */
    class TableCriteria {

        public Criteria criteria;
        public String table;
    }

    /**
     * Appends SOQL text for a criteria tree: each compound node becomes (left AND right) or (left
     * OR right), and each comparison becomes (column op value), with values formatted by column
     * type and bound parameters substituted.
     */
    private void appendCriteria(QueryContext context, Criteria crit, StringBuilder buf, List<BoundParameter> boundParams,
                                List<FieldMetadata> metaData, List<SelectColumn> columns)
            throws SalesforceException {
        if (crit == null) {
            return;
        }
        if (crit instanceof CompoundCriteria) {
            CompoundCriteria expCriteria = (CompoundCriteria)crit;
            buf.append("(");
            appendCriteria(context, expCriteria.left, buf, boundParams, metaData, columns);
            buf.append(" ");
            switch(expCriteria.operator) {
                case And:
                    buf.append("AND ");
                    break;
                case Or:
                    buf.append("OR ");
                    break;
            }
            appendCriteria(context, expCriteria.right, buf, boundParams, metaData, columns);
            buf.append(")");
        } else {
            ComparisonCriteria expCriteria = (ComparisonCriteria)crit;
            // Replaces a select column's source name with its select name, and later matches win.
            // With joins the name is then rewritten to its path, and the type lookup switches to
            // the metadata of that column's own table.
            String colName = expCriteria.leftOperand.value;
            for (SelectColumn c : columns) {
                if (c.type == ColumnType.Formula)
                    continue;
                if (c.sourceName.equals(colName)) {
                    colName = c.name;
                }
            }
            ColumnRef ref = null;
            if (this.hasJoins) {
                ref = resolveColumn(colName, context.statement.resolver);
                colName = ref.qualifiedName;
                // use the metadata of the column's own table
                metaData = context.fieldsByObject.get(ref.tableName.toLowerCase());
            }
            buf.append("(");
            // NOT LIKE is written as NOT col LIKE value, e.g. (NOT Name LIKE 'a%'); IS and IS NOT
            // compare with null and ignore the right operand.
            String comp = expCriteria.operator.toUpperCase();
            if (comp.equals("NOT LIKE")) {
                comp = "LIKE";
                buf.append("NOT ");
            }
            buf.append(colName);
            if (comp.equals("IS")) {
                buf.append(" = null ");
            } else if (comp.equals("IS NOT")) {
                buf.append(" != null ");
            } else {
                buf.append(" ").append(comp).append(" ");
                // Both types default to string, so a column missing from the metadata is quoted as
                // text.
                String systemDataType = "string";
                String intDataType = "string";
                String srcColumn = colName;
                if (ref != null) {
                    srcColumn = ref.columnName;
                }
                for (FieldMetadata obj : metaData) {
                    if (obj.get("ColumnName") != null && ColumnNameUtils.sameColumn(obj.get("ColumnName"), srcColumn)) {
                        intDataType = obj.get("int_dstype").toLowerCase();
                        systemDataType = obj.get("SystemDataType");
                        break;
                    }
                }
                String systemType = systemDataType.toLowerCase();
                String colVal = expCriteria.rightOperand.value;
                boolean boundValue = false;
                // A missing or null-valued bound parameter leaves the placeholder text in colVal
                // and boundValue false.
                if (expCriteria.rightOperand.isBound() && (boundParams != null)) {
                    BoundParameter bp = ParameterUtils.findBoundParameter(boundParams, expCriteria.rightOperand.value);
                    if (bp != null && bp.value != null) {
                        colVal = bp.value.toString();
                        boundValue = true;
                    }
                }
                boolean inComp = false;
                if (comp.equalsIgnoreCase("IN") || comp.equalsIgnoreCase("NOT IN")) {
                    inComp = true;
                    if (expCriteria.rightOperand instanceof ValueList) {
                        ValueList valList = new ValueList((ValueList)expCriteria.rightOperand);
                        for (int ix = 0; ix < valList.size(); ++ix) {
                            ParameterValue pVal = valList.get(ix);
                            // Literal list items only get their backslashes and single quotes
                            // backslash-escaped. A bound item whose value is null is dropped from
                            // the list. Numeric bound values are emitted raw, and all others are
                            // quoted.
                            if (!pVal.isBound()) {
                                if (!StringUtils.isEmpty(pVal.value)) {
                                    pVal.value = pVal.value.replace("\\", "\\\\").replace("'", "\\'");
                                }
                                continue;
                            }
                            BoundParameter bp = ParameterUtils.findBoundParameter(boundParams, pVal.value);
                            if (bp == null) {
                                throw new SalesforceException("SFSQL", "Unable to bind the parameter '" + pVal.value + "'.");
                            }
                            if (bp.value == null) {
                                // Decrementing ix keeps the loop on the slot that the next item
                                // occupies after the removal, so no item is skipped.
                                valList.remove(pVal);
                                ix--;
                                continue;
                            }
                            if (ParameterUtils.isNumericValue(bp.value)) {
                                pVal.value = bp.value.toString();
                            } else {
                                pVal.value = "'" + bp.value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
                            }
                        }
                        colVal = valList.toString();
                    }
                }
                if (systemType.equals("string")) {
                    if (inComp) {
                        buf.append(colVal);
                    } else {
                        // An empty value becomes ''. Otherwise backslashes are doubled first, the
                        // escaper runs, and its first and last characters are replaced by single
                        // quotes.
                        if (StringUtils.isEmpty(colVal)) {
                            buf.append("''");
                        } else {
                            String literal = SoqlEscaper.escape(
                                new ParameterValue(colVal.replace("\\", "\\\\"), ValueType.Str));
                            // Any '' pair inside the escaped text's own quotes becomes \', the form
                            // SOQL uses for a quote inside a string literal.
                            literal = "'" + literal.substring(1, literal.length() - 1).replace("''", "\\'") + "'";
                            buf.append(literal);
                        }
                    }
                } else if (intDataType.endsWith("datetime") || intDataType.endsWith("date")) {
                    if (inComp) {
                        throw new SalesforceException("SFSQL", "The IN and NOT IN operators are supported with only string and number columns.");
                    } else {
                        String temp = "";
                        try {
                            DateFormatter df = DateFormatter.parse(colVal);
                            // datetime is tested before date, because any type ending in datetime
                            // also ends in date.
                            if (intDataType.endsWith("datetime")) {
                                temp = df.format(SalesforceConnector.DATE_TIME_FORMAT);
                            } else if (intDataType.endsWith("date")) {
                                temp = df.format(SalesforceConnector.DATE_FORMAT);
                            }
                        } catch (Exception e) {
                            temp = "";//only if failed
                        }
                        if (!temp.equals("")) {
                            colVal = temp;
                        } else if (boundValue) {
                            colVal = quoteLiteral(colVal);
                        }
                        buf.append(colVal);
                    }
                } else {
                    // Booleans go through formatBoolean. For other types such as numbers, a bound
                    // value that does not look numeric is quoted, while literal text and numeric
                    // bound values are written raw.
                    if (systemType.equals("boolean")) {
                        if (inComp) {
                            throw new SalesforceException("SFSQL", "The IN and NOT IN operators are supported with only string and number columns.");
                        } else {
                            buf.append(StringUtils.formatBoolean(colVal, false));
                        }
                    } else {
                        if (boundValue && !isNumberLiteral(colVal)) {
                            buf.append(quoteLiteral(colVal));
                        } else {
                            buf.append(colVal);
                        }
                    }
                }
            }
            buf.append(")");
        }
    }

    /**
     * Accepts only an AND of SystemModstamp comparisons using <, <=, > or >=; OR or any other
     * column throws. > and >= set deletedStart and < and <= set deletedEnd, both in the date-time
     * format, and a second bound of the same kind replaces the first. The left subtree is checked
     * before the operator, so its bound may already be stored when an OR throws.
     */
    private void validateGetDeleted(Criteria crit, List<BoundParameter> boundParams, List<FieldMetadata> metaData)
            throws SalesforceException {
        if (crit == null) {
            return;
        }
        if (crit instanceof CompoundCriteria) {
            CompoundCriteria expCriteria = (CompoundCriteria)crit;
            validateGetDeleted(expCriteria.left, boundParams, metaData);
            switch(expCriteria.operator) {
                case And:
                    break;
                case Or:
                    throw new SalesforceException("InvalidGetDeletedQuery",
                            "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE SystemModstamp > DateTime and SystemModstamp < DateTime;");
            }
            this.validateGetDeleted(expCriteria.right, boundParams, metaData);
        } else {
            ComparisonCriteria expCriteria = (ComparisonCriteria)crit;
            String colName = expCriteria.leftOperand.value;
            String comp = expCriteria.operator.toUpperCase();
            String colVal = expCriteria.rightOperand.value;
            if (colName.equalsIgnoreCase("SystemModstamp") && (comp.equals("<") || comp.equals(">") || comp.equals("<=") || comp.equals(">="))) {
                // A bound parameter's value replaces the placeholder when present; an unparsable
                // value stores an empty string.
                if (expCriteria.rightOperand.isBound() && (boundParams != null)) {
                    BoundParameter bp = ParameterUtils.findBoundParameter(boundParams, expCriteria.rightOperand.value);
                    if (bp != null && bp.value != null) {
                        colVal = bp.value.toString();
                    }
                }
                String temp = "";
                try {
                    DateFormatter df = DateFormatter.parse(colVal);
                    temp = df.format(SalesforceConnector.DATE_TIME_FORMAT);

                } catch (Exception e) {
                    temp = "";//only if failed
                }

                if (comp.equals("<") || comp.equals("<=")) {
                    this.deletedEnd = temp;
                }
                if (comp.equals(">") || comp.equals(">=")) {
                    this.deletedStart = temp;
                }
            } else {
                throw new SalesforceException("InvalidGetDeletedQuery",
                        "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE SystemModstamp > DateTime and SystemModstamp < DateTime;");
            }
        }
    }

    /**
     * Same escaping as the inline string branch of appendCriteria, used for bound values in date
     * and other non-string columns.
     */
    private static String quoteLiteral(String value) {
        String literal = SoqlEscaper.escape(new ParameterValue(value.replace("\\", "\\\\"), ValueType.Str));
        return "'" + literal.substring(1, literal.length() - 1).replace("''", "\\'") + "'";
    }

    /**
     * After trimming, matches an optional sign, digits with an optional fraction or a leading-dot
     * fraction, and an optional exponent: 42, -3.5, 7., .5 and 1e10 match, while 1,000, 0x1F and
     * empty text do not.
     */
    private static boolean isNumberLiteral(String value) {
        return value != null && value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    }

    /**
     * Lowercased text before the first dot, or the whole name lowercased when it has no dot or
     * starts with one; Contact.LastName gives contact.
     */
    private String tableKey(String qualifiedName) {
        int endInd = qualifiedName.indexOf(".") > 0 ? qualifiedName.indexOf(".") : qualifiedName.length();
        return qualifiedName.toLowerCase().substring(0, endInd);
    }

    // Names longer than 25 characters are replaced with a numbered GroupField alias
    private String groupFieldAlias(String name, int count) {
        // With count 3, a 26-character name becomes GroupField3, while a 25-character name is
        // kept.
        if (name.length() > 25) {
            return "GroupField" + count;
        }
        return name;
    }

    /**
     * Result of buildJoin. relationshipName is set for child-to-parent joins and childRelationship
     * for parent-to-child ones, and found tells joinSetup whether any relationship was identified.
     */
    class JoinInfo {

        public String leftTable;
        public String rightTable;
        public String childRelationship;
        public String relationshipName;
        public boolean isChildRelationship = false;
        public boolean found = false;
    }
}
