/*
 * Stand-in for the org.wbemservices query parser: the result of parsing a WQL/CQL query.
 */
package org.wbemservices.wbem.query;

public class ParsedQuery {
    private final String mClassName;
    private final SelectList mSelectList;
    private final QueryExp mWhere;

    ParsedQuery(String className, SelectList selectList, QueryExp where) {
        mClassName = className;
        mSelectList = selectList;
        mWhere = where;
    }

    /** The class named in the FROM clause. */
    public String getClassName() {
        return mClassName;
    }

    /** The selected properties; for SELECT * a list that keeps them all. */
    public SelectList getSelectList() {
        return mSelectList;
    }

    /** The WHERE condition, or null when the query has none. */
    public QueryExp getWhereClause() {
        return mWhere;
    }

    @Override
    public String toString() {
        return "SELECT " + (null == mSelectList ? "*" : mSelectList.toString()) + " FROM " + mClassName
                + (null == mWhere ? "" : " WHERE " + mWhere);
    }
}
