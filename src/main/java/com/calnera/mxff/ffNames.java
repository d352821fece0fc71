package com.calnera.mxff;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map between the symbolic names the service uses and the real names
 * of the host, read from the schema text that the service's init returns.
 * One admin object a line, fields split by '|':
 * KIND|SYMBOLIC|REAL, type|SYMBOLIC|REAL|ATTRIBUTES|PARENT,
 * relationship|SYMBOLIC|REAL|ATTRIBUTES and state|POLICY|SYMBOLIC|REAL.
 */
public class ffNames
{
    private Map symbolic   = new HashMap();  // "kind|real" to symbolic name
    private Map real       = new HashMap();  // symbolic name to real name
    private Map attributes = new HashMap();  // type or relationship to its attributes

    public ffNames(String schema)
    {
        String[] lines = schema.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("state")) {
                // A state's names hold only within its policy.
                symbolic.put("state|" + f[1] + "|" + f[3], f[2]);
                real.put(f[1] + "|" + f[2], f[3]);
            } else {
                symbolic.put(f[0] + "|" + f[2], f[1]);
                real.put(f[1], f[2]);
                if (f.length > 3) {
                    attributes.put(f[1], Arrays.asList(f[3].split(",")));
                }
            }
        }
    }

    /**
     * @return The symbolic name of a real name of that kind, or null.
     */
    public String getSymbolicName(String kind, String name)
        throws Exception
    {
        return (String)symbolic.get(kind + "|" + name);
    }

    /**
     * @return The real name of a symbolic name, or null.
     */
    public String getRealName(String name)
    {
        return (String)real.get(name);
    }

    public String getStateRealName(String policy, String state)
    {
        return (String)real.get(policy + "|" + state);
    }

    public String getStateSymbolicName(String policy, String state)
    {
        return (String)symbolic.get("state|" + symbolic.get("policy|" + policy) + "|" + state);
    }

    /**
     * @return True if the type or relationship has the attribute, all by symbolic name.
     */
    public boolean hasAttribute(String type, String attribute)
    {
        List list = (List)attributes.get(type);
        return list != null && list.contains(attribute);
    }
}
