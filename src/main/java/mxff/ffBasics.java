package mxff;

import java.util.Map;

/**
 * What a business object and a relationship share, as the host sees them:
 * the object id, the type's real name and the attributes by real name.
 */
public class ffBasics
{
    private String oid;
    private String type;
    private Map    attributes;

    public String getOid() { return oid; }
    public void setOid(String oid) { this.oid = oid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Map attributesAsMap() { return attributes; }
    public void attributesAsMap(Map attributes) { this.attributes = attributes; }
}
