/*
 * Holds one database row, or a nested structure, as column-name to value pairs. Typed getters cast
 * the stored value, and optString and getDate build on getString. toJson converts the map into a
 * JSONObject and recurses into nested ResultList and ResultHandler values. toString prints that
 * JSON.
 */
package cz.o2.mujsignal.utils.database;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultHandler extends HashMap<String, Object>
{
    public Integer getInt(String column)
    {
        Object o = get(column);
        // A Long is narrowed to int, keeping only its low 32 bits. A null value returns null, and
        // any other type throws ClassCastException.
        return (o instanceof Long) ? Integer.valueOf(((Long) o).intValue())
                : (Integer) o;
    }

    /**
     * Unboxes the stored Long, so the column must be present and non-null.
     */
    public long getLong(String column)
    {
        return (Long) get(column);
    }

    public float getFloat(String column)
    {
        return (Float) get(column);
    }

    public double getDouble(String column)
    {
        return (Double) get(column);
    }

    public String getString(String column)
    {
        return (String) get(column);
    }

    public ArrayList<ResultHandler> getList(String column)
    {
        return (ArrayList<ResultHandler>) get(column);
    }

    public Boolean getBoolean(String column)
    {
        return (Boolean) get(column);
    }

    public String optString(String column)
    {
        return optString(column, null);
    }

    public String optString(String column, String fallback)
    {
        // Falls back only when the value is null or absent; a non-String value still throws from
        // the cast in getString.
        String result = getString(column);
        return (result != null ? result : fallback);
    }

    public Date getDate(String column)
    {
        Date date = null;
        String dateString = getString(column);
        if (dateString != null)
        {
            // Expects the pattern "yyyy-MM-dd HH:mm:ss" and parses it in the device's default time
            // zone. A text that does not match yields null instead of an exception.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try
            {
                date = formatter.parse(dateString);
            }
            catch (ParseException ignored) {}
            catch (IllegalArgumentException ignored) {}
        }
        return date;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String,Object> entry : entrySet())
            {
                Object value = entry.getValue();
                String k = entry.getKey();
                // Types not checked here, such as Float or String, take the last branch and are
                // stored as text; a null value becomes the string "null".
                if (value instanceof Integer)
                    json.put(k, (int) value);
                else if (value instanceof Long)
                    json.put(k, (long) value);
                else if (value instanceof Double)
                    json.put(k, (double) value);
                else if (value instanceof Boolean)
                    json.put(k, (boolean) value);
                else if (value instanceof ResultList)
                    json.put(k, ((ResultList) value).toJson());
                else if (value instanceof ResultHandler)
                    json.put(k, ((ResultHandler) value).toJson());
                else
                    json.put(k, String.valueOf(value));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Any JSONException discards the whole object, and toString then returns an empty
            // string.
            json = null;
        }
        return json;
    }


    @Override
    public String toString()
    {
        JSONObject self = toJson();
        return (self != null ? self.toString() : "");
    }
}
