/*
 * Builds an SQLite WHERE clause from equality filters grouped by column, then runs the query
 * through the inherited SQLiteQueryBuilder. Each addCondition call appends a value to that
 * column's Condition, and query turns each column into "column IN (?,...)" with one placeholder
 * per value, joined by AND. Values for one column therefore act as OR, and different columns as
 * AND. The placeholder string and the argument array both come from iterating
 * mConditions.values(), so they line up as long as the map is not changed between the two passes.
 */
package cz.o2.mujsignal.utils.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class QueryBuilder extends SQLiteQueryBuilder
{
    /**
     * Keyed by column name; a repeated value for the same column is stored again and gets its own
     * placeholder.
     */
    private HashMap<String,Condition> mConditions = new HashMap<String,Condition>();

    /**
     * Add another condition to your query. For example, if you would normally do X=Y you would call addCondition(X,Y).
     * If you need X=A or X=B, call addCondition(X,A) and addCondition(X,B).
     */
    public void addCondition(String column, String value)
    {
        Condition cond = mConditions.get(column);
        if (cond == null)
            cond = new Condition(column);
        cond.addConditionValue(value);
        // Needed for a newly created Condition; for an existing one it re-stores the same object.
        mConditions.put(column, cond);
    }

    /**
     * Perform the query to the database.
     */
    public Cursor query(SQLiteDatabase db, String[] projectionIn, String groupBy, String having, String sortOrder, String limit)
    {
        String selection = null;
        String[] selectionArgs = null;
        int i = 0, argSize = 0;

        // With no conditions, selection and selectionArgs stay null and the query runs without a
        // WHERE clause.
        if (mConditions != null && mConditions.size() > 0)
        {
            selection = getSelectionClause();

            for (Condition cond : mConditions.values())
                argSize += cond.size();

            // Sized to the total number of values, so after the fill loop i equals argSize.
            selectionArgs = new String[argSize];
            for (Condition cond : mConditions.values())
            {
                ArrayList<String> condVals = cond.getSelectionArgs();
                for (String val : condVals)
                    selectionArgs[i++] = val;
            }
        }

        return query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    protected String getSelectionClause()
    {
        StringBuilder sb = new StringBuilder();
        Iterator<Condition> conditions = mConditions.values().iterator();
        while(conditions.hasNext())
        {
            sb.append(conditions.next().getConditionClause());
            sb.append(" AND ");
        }
        // Removes the trailing " AND " (5 characters); only reached from query when at least one
        // condition exists.
        return sb.substring(0, sb.length() - 5);
    }

    protected class Condition
    {
        public final String columnName;
        public final ArrayList<String> conditionValues;

        public Condition(String columnName)
        {
            this.columnName = columnName;
            conditionValues = new ArrayList<String>();
        }

        public void addConditionValue(String value)
        {
            conditionValues.add(value);
        }

        public String getConditionClause()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(columnName + " IN (");
            for (int j=0; j < size(); j++)
            {
                sb.append("?,");
            }
            // Drops the trailing comma, e.g. two values give "col IN (?,?," which becomes "col IN
            // (?,?)".
            return sb.substring(0, sb.length() - 1) + ")";
        }

        public ArrayList<String> getSelectionArgs()
        {
            return conditionValues;
        }

        public int size()
        {
            return conditionValues.size();
        }
    }
}
