/*
 * Copies a Parse object into a serializable snapshot. Values of plain types go into one map, files
 * are kept only as their URLs, and geo points are kept as latitude-longitude pairs. The class
 * name, id and timestamps are read once, after the values are copied.
 */
package com.nornetra.bbclearningenglish.util;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class ParseRecord implements Serializable
{
    private String className;
    private Date createdAt;
    private String objectId;
    private Date updatedAt;
    private HashMap<String, Object> values          = new HashMap<>();
    private HashMap<String, String> fileUrls        = new HashMap<>();
    private HashMap<String, double[]> geoPoints    = new HashMap<>();

    public ParseRecord(ParseObject obj)
    {
        for (String key : obj.keySet())
        {
            // The class is compared with ==, so a value is kept only when its runtime class is
            // exactly one of these. Any other type, such as a list or a pointer, is dropped.
            Class theClass = obj.get(key).getClass();

            if(theClass == Boolean.class || theClass == byte[].class ||
                    theClass == Date.class   || theClass == Double.class ||
                    theClass == Integer.class|| theClass == Long.class   ||
                    theClass == Number.class || theClass == String.class)
            {
                this.values.put(key, obj.get(key));
            } else if (theClass == ParseFile.class)
            {
                this.fileUrls.put(key, ((ParseFile)obj.get(key)).getUrl());
            } else if (theClass == ParseGeoPoint.class)
            {
                // Stored as {latitude, longitude}.
                this.geoPoints.put(key, new double[]{((ParseGeoPoint)obj.get(key)).getLatitude(),
                        ((ParseGeoPoint)obj.get(key)).getLongitude()});
            }
        }

        className   = obj.getClassName();
        createdAt   = obj.getCreatedAt();
        objectId    = obj.getObjectId();
        updatedAt   = obj.getUpdatedAt();
    }

    public String getObjectId()
    {
        return objectId;
    }

    /**
     * Returns null when the key is absent or held a file or geo point. A non-String value under
     * the key throws ClassCastException.
     */
    public String getString(String key)
    {
        if (values.containsKey(key))
        {
            return (String) values.get(key);
        }

        return null;
    }
}
