/*
 * Holds a list of row maps; toJson converts each row with its own toJson and appends the results
 * in list order to one JSONArray.
 */
package cz.o2.mujsignal.utils.database;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultList extends ArrayList<ResultHandler>
{
    public JSONArray toJson()
    {
        JSONArray array = new JSONArray();
        for (ResultHandler result : this)
        {
            JSONObject json = result.toJson();
            array.put(json);
        }
        return array;
    }

    @Override
    public String toString()
    {
        JSONArray self = toJson();
        return self.toString();
    }
}
