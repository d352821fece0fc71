/*
 * Holds the record of one file checked into an object, as plain get and set pairs with no checks.
 * Format and store are real names, and file is the name within the object's folder.
 */
package mxff;

/**
 * A file checked into a business object, as the host sees it.
 */
public class ffFile
{
    private String format;
    private String store;
    private String location;
    private String file;
    private String alias;
    private String timestamp;
    /**
     * Bytes as recorded at checkin: the test expects 3 after checkinEnd reports 3, and 5 after a
     * one-call checkin of a five-byte file.
     */
    private long   size;
    /**
     * mode, uid and gid stay 0 when never set.
     */
    private int    mode;
    private int    uid;
    private int    gid;

    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getStore() { return store; }
    public void setStore(String store) { this.store = store; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getFile() { return file; }
    public void setFile(String file) { this.file = file; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public int getGid() { return gid; }
    public void setGid(int gid) { this.gid = gid; }
}
