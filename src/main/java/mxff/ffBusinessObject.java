/*
 * Holds a business object's own fields on top of the oid, type and attributes it inherits, as
 * plain get and set pairs with no checks. Every value is a string. The test reads owner and locker
 * as the context's user after a create and a locking checkout.
 */
package mxff;

/**
 * A business object as the host sees it, with real names.
 */
public class ffBusinessObject extends ffBasics
{
    private String name;
    private String revision;
    private String owner;
    private String locker;
    /**
     * policy and state are real names; a state's name holds only within its policy, as ffNames
     * keys it.
     */
    private String policy;
    private String state;
    private String created;
    private String modified;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRevision() { return revision; }
    public void setRevision(String revision) { this.revision = revision; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getLocker() { return locker; }
    public void setLocker(String locker) { this.locker = locker; }
    public String getPolicy() { return policy; }
    public void setPolicy(String policy) { this.policy = policy; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getModified() { return modified; }
    public void setModified(String modified) { this.modified = modified; }
}
