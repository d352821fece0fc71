package com.calnera.mxff;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;

import mxff.FfMatrixService;
import mxff.FfMatrixServiceServiceLocator;
import mxff.MxffFfBasics;
import mxff.MxffFfBusinessObject;
import mxff.MxffFfFile;
import mxff.MxffFfMatrixServiceSoapBindingStub;
import mxff.MxffFfNVPair;
import mxff.MxffFfRelationship;
import mxff.MxffFfString;
import mxff.ffBasics;
import mxff.ffBusinessObject;
import mxff.ffFile;
import mxff.ffRelationship;

/**
 * The ffWebServiceProvider is a provider implementation that talks to a
 * remote matrix service through the generated SOAP client stubs.  Every
 * remote call is retried once after re-initializing when the server
 * reports that it is not initialized.
 */
public class ffWebServiceProvider
    extends ffServiceProviderBase
    implements ffProvider
{
    /**
     * Each remote call gets at most two tries: the first, then one more after reInit when the
     * server reports that it is not initialized. If the second try also fails that way, the loop
     * ends and the method falls through to its trailing return, usually null, false or nothing.
     */
    private static final int INIT_ATTEMPTS = 2;

    FfMatrixService  service  = null;
    ffNames          names    = null;
    boolean          updates  = false;
    boolean          active   = false;
    private boolean  _deletingVault;
    private Map      _settings;

    /**
     * Matrix allows for wild card searches.  Patterns containing wildcards are
     * expanded through MQL into an explicit list, which is then mapped to the
     * symbolic names known to the service.  A pattern starting with an asterisk
     * is sent along unchanged.
     *
     * @param cntx      -- The context input parameter.
     * @param type      -- The admin object type (type, user, relationship, ...).
     * @param pattern   -- The pattern to match.
     * @return The comma separated list of symbolic names, or the pattern starting with "*".
     */
    private String expandPattern(Context cntx,
                                 String  type,
                                 String  pattern)
        throws Exception
    {
        // Any pattern whose first character is an asterisk is sent along unchanged. It is neither
        // expanded nor mapped to symbolic names.
        if (pattern.startsWith("*")) {
            return pattern;
        }
        StringTokenizer token = null;
        // A pattern without wildcards is split on commas locally with no MQL round trip. For
        // example, "Part,Document" yields two names, each mapped on its own.
        if (pattern.indexOf("*") < 0 &&
            pattern.indexOf("?") < 0)
        {
            token = new StringTokenizer(pattern, ",");
        } else {
            MQLCommand mql = new MQLCommand();
            // The pattern goes in as the $1 argument instead of being pasted into the command
            // text. The output lists one matching name per line.
            mql.executeCommand(cntx, "list "+type+" $1", pattern);
            token = new StringTokenizer(mql.getResult(), "\n");
        }
        StringBuffer buf = new StringBuffer();
        while (token.hasMoreTokens()) {
            String name = token.nextToken();
            // Names with no symbolic name are dropped. If none map, the result is an empty string,
            // and query and getRelationships return null for that.
            String value = names.getSymbolicName(type, name);
            if (value != null) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(value);
            }
        }
        return buf.toString();
    }

    /**
     * Turn a null string into an empty one.
     *
     * @param s              -- The input string.
     * @return The sanitized string.
     */
    private String sanitize(String s)
    {
        // The direction from the server uses this so the local objects never hold null strings.
        return (s == null? "": s);
    }

    /**
     * Return the FfMatrixService and mark this provider as active, so that
     * commit and abort are only sent to the server once the service was used.
     *
     * @return The FFMatrixService.
     */
    private FfMatrixService getService()
    {
        // active is set before the call is made, so it stays true even when the remote call then
        // fails. commit and abort rely on it to decide whether anything has to be sent to the
        // server.
        active = true;
        return service;
    }

    /**
     * Marshal a soap ff object into a mxff ff object, mapping symbolic names
     * to real names.
     *
     * @param src            -- The source object.
     * @return The marshaled dest ffBasics.
     * @exception Exception  -- Any exceptions that can occur.
     */
    private ffBasics marshal(MxffFfBasics src)
        throws Exception
    {
        // A null input returns null before any name lookup.
        if (src == null) {
            return null;
        }
        ffBasics dst = null;
        if (src instanceof MxffFfBusinessObject) {
            MxffFfBusinessObject srcb = (MxffFfBusinessObject)src;
            ffBusinessObject     dstb = new ffBusinessObject();
            dstb.setType(sanitize(names.getRealName(srcb.getType())));
            dstb.setName(sanitize(srcb.getName()));
            dstb.setRevision(sanitize(srcb.getRevision()));
            dstb.setOwner(sanitize(names.getRealName(srcb.getOwner())));
            dstb.setLocker(sanitize(names.getRealName(srcb.getLocker())));
            dstb.setPolicy(sanitize(names.getRealName(srcb.getPolicy())));
            // The state is looked up with the policy as it came from the server, before the policy
            // is mapped to its real name.
            dstb.setState(sanitize(names.getStateRealName(
                    srcb.getPolicy(), srcb.getState())));
            dstb.setCreated(sanitize(srcb.getCreated()));
            dstb.setModified(sanitize(srcb.getModified()));
            dst = dstb;
        } else if (src instanceof MxffFfRelationship) {
            MxffFfRelationship srcb = (MxffFfRelationship)src;
            ffRelationship     dstb = new ffRelationship();
            dstb.setType(sanitize(names.getRealName(srcb.getType())));
            dstb.setTo(sanitize(srcb.getTo()));
            dstb.setFrom(sanitize(srcb.getFrom()));
            dstb.setRule(sanitize(names.getRealName(srcb.getRule())));
            dst = dstb;
        } else {
            throw new Exception("expected ffBasics, got " + src.toString());
        }
        // The oid is copied as it is, and a null oid stays null, unlike the sanitized string
        // fields.
        dst.setOid(src.getOid());

        // A null attribute array from the server becomes a null map here.
        dst.attributesAsMap(marshal(src.getAttributes()));

        return dst;
    }

    /**
     * Like the method above, but the reverse direction.
     *
     * @param src            -- The source object.
     * @return The marshaled dest ffBasics.
     * @exception Exception  -- Any exceptions that can occur.
     */
    private MxffFfBasics marshal(ffBasics src)
        throws Exception
    {
        if (src == null) {
            return null;
        }
        MxffFfBasics dst = null;
        if (src instanceof ffBusinessObject) {
            ffBusinessObject     srcb = (ffBusinessObject)src;
            MxffFfBusinessObject dstb = new MxffFfBusinessObject();
            // Nothing is sanitized in this direction. A real name with no symbolic name, or a null
            // field, goes to the server as null.
            dstb.setType(names.getSymbolicName("type", srcb.getType()));
            dstb.setName(srcb.getName());
            dstb.setRevision(srcb.getRevision());
            dstb.setOwner(names.getSymbolicName("user", srcb.getOwner()));
            dstb.setLocker(names.getSymbolicName("user", srcb.getLocker()));
            dstb.setPolicy(names.getSymbolicName("policy", srcb.getPolicy()));
            // Here the policy is still the real name, matching the real state name it is paired
            // with.
            dstb.setState(names.getStateSymbolicName(
                    srcb.getPolicy(), srcb.getState()));
            dstb.setCreated(srcb.getCreated());
            dstb.setModified(srcb.getModified());
            dst = dstb;
        } else if (src instanceof ffRelationship) {
            ffRelationship     srcb = (ffRelationship)src;
            MxffFfRelationship dstb = new MxffFfRelationship();
            dstb.setType(names.getSymbolicName("relationship", srcb.getType()));
            dstb.setTo(srcb.getTo());
            dstb.setFrom(srcb.getFrom());
            dstb.setRule(names.getSymbolicName("rule", srcb.getRule()));
            dst = dstb;
        } else {
            throw new Exception("expected ffBasics, got " + src.toString());
        }
        dst.setOid(src.getOid());

        dst.setAttributes(marshal(src.attributesAsMap()));

        return dst;
    }

    /**
     * Marshal a soap file description into an ffFile, mapping symbolic
     * names to real names.
     *
     * @param src            -- The source object.
     * @return The marshaled dest ffFile.
     * @exception Exception  -- Any exceptions that can occur.
     */
    private ffFile marshal(MxffFfFile src)
        throws Exception
    {
        if (src == null) {
            return null;
        }
        ffFile dst = new ffFile();
        // The format, store and location are mapped to real names. The size, mode, uid and gid
        // numbers are copied unchanged.
        dst.setFormat(sanitize(names.getRealName(src.getFormat())));
        dst.setStore(sanitize(names.getRealName(src.getStore())));
        dst.setLocation(sanitize(names.getRealName(src.getLocation())));
        dst.setFile(sanitize(src.getFile()));
        dst.setAlias(sanitize(src.getAlias()));
        dst.setSize(src.getSize());
        dst.setMode(src.getMode());
        dst.setUid(src.getUid());
        dst.setGid(src.getGid());
        dst.setTimestamp(sanitize(src.getTimestamp()));
        return dst;
    }

    /**
     * Like the method above, but the reverse direction.
     *
     * @param src            -- The source object.
     * @return The marshaled dest MxffFfFile.
     * @exception Exception  -- Any exceptions that can occur.
     */
    private MxffFfFile marshal(ffFile src)
        throws Exception
    {
        if (src == null) {
            return null;
        }
        MxffFfFile dst = new MxffFfFile();
        // Names with no symbolic name go to the server as null.
        dst.setFormat(names.getSymbolicName("format", src.getFormat()));
        dst.setStore(names.getSymbolicName("store", src.getStore()));
        dst.setLocation(names.getSymbolicName("location", src.getLocation()));
        dst.setFile(src.getFile());
        dst.setAlias(src.getAlias());
        dst.setSize(src.getSize());
        dst.setMode(src.getMode());
        dst.setUid(src.getUid());
        dst.setGid(src.getGid());
        dst.setTimestamp(src.getTimestamp());
        return dst;
    }

    /**
     * A conversion from an array of datatype name value pair into a
     * java.util.map.
     *
     * @param src            -- The input name value pairs.
     * @return The output java.util.map.
     * @exception Exception  -- Any exceptions that can occur.
     */
    private Map marshal(MxffFfNVPair[] src)
        throws Exception
    {
        if (src == null) {
            return null;
        }
        Map map = new HashMap();
        for (int i = 0; i < src.length; i++) {
            String name = src[i].getName();
            String mapped = null;
            // names is null until the schema is loaded, and these converters are used during init.
            // Without this check the first init would fail.
            if (names != null) {
                mapped = names.getRealName(name);
                // A name with no real name is kept as sent. If two pairs map to the same real
                // name, the later pair wins.
                if (mapped != null) {
                    name = mapped;
                }
            }
            map.put(name, src[i].getValue());
        }
        return map;
    }

    /**
     * Same as above in reverse (from map to datatype object).
     *
     * @param src             -- The input map.
     * @return The output array of name value pairs.
     * @exception Exception   -- Any exceptions that can occur.
     */
    private MxffFfNVPair[] marshal(Map src)
        throws Exception
    {
        if (src == null) {
            return null;
        }
        Set      set        = src.entrySet();
        Iterator itr        = set.iterator();
        // The array is sized from the entry set, so every map entry fills exactly one slot.
        MxffFfNVPair[] dst  = new MxffFfNVPair[set.size()];
        int i = 0;
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();
            String name = (String)entry.getKey();
            String mapped = null;
            // As in the other direction, an attribute with no symbolic name keeps its real name.
            if (names != null) {
                mapped = names.getSymbolicName("attribute", name);
                if (mapped != null) {
                    name = mapped;
                }
            }
            // Each value must be a String, or the cast throws ClassCastException. The order of the
            // pairs follows the map's iteration order, which a HashMap does not define.
            dst[i] = new MxffFfNVPair(name, (String)entry.getValue());
            i++;
        }
        return dst;
    }

    /**
     * Converting from a datatype string array into a string array.
     *
     * @param src            -- The input datatype array.
     * @return The output string array.
     */
    private String[] marshal(MxffFfString[] src)
    {
        if (src == null) {
            return null;
        }
        // The output has the same length and order as the input. A null element in the input
        // throws NullPointerException.
        String[] dst = new String[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i].getString();
        }
        return dst;
    }

    /**
     * Marshal a String Array into an MxffFfString Array.
     *
     * @param src             -- The input StringArray.
     * @return The array of strings.
     */
    private MxffFfString[] marshal(String[] src)
    {
        if (src == null) {
            return null;
        }
        // Each string is wrapped one to one, in the same order.
        MxffFfString[] dst = new MxffFfString[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = new MxffFfString(src[i]);
        }
        return dst;
    }

    /**
     * Drop the cached names and initialize again with the saved settings.
     *
     * @param cntx  -- The context input parameter.
     */
    public void reInit(Context cntx)
        throws Exception
    {
        // Both the field and the cached settings entry must be cleared. If the entry stayed, init
        // would pick up the stale names again and never reload the schema from the server. Calling
        // this before init has run leaves _settings null.
        names = null;
        _settings.remove("ffNames");
        // updateSchema and deletingVault are always false here, and the settings from the last
        // init are reused. This rebuilds the stub, reloads the schema, and sends any "server"
        // arguments again.
        init(cntx, false, _settings, false);
    }

    /**
     * This method initializes the web service client from the settings and,
     * when no names are cached yet, asks the server for its schema and
     * loads the names from it.
     *
     * @param cntx          -- The context input parameter.
     * @param updateSchema  -- Passed on to the server and the schema loading.
     * @param settings      -- The hierarchical settings input parameter.
     * @param deletingVault -- If true, nothing is initialized.
     */
    public void init(Context   cntx,
                     boolean   updateSchema,
                     Map       settings,
                     boolean   deletingVault)
        throws Exception
    {
        // The settings and the flag are saved before the early return. That way reInit, getUser
        // and getPassword still find the settings when nothing else was initialized.
        _settings = settings;
        _deletingVault = deletingVault;

        if (_deletingVault) {
            return;
        }

        FfMatrixServiceServiceLocator locator =
            new FfMatrixServiceServiceLocator();

        String url = (String)settings.get("serviceURL");
        if (url == null) {
            url = locator.getMxffFfMatrixServiceAddress();
        }
        // Without explicit credentials in the settings, the context's user and password are used
        // to authenticate.
        String username = (String)settings.get("authUsername");
        if (username == null) {
            username = cntx.getUser();
        }
        String password = (String)settings.get("authPassword");
        if (password == null) {
            password = cntx.getPassword();
        }
        // The stub is rebuilt on every init, so reInit also brings in a changed URL or credentials
        // from the settings.
        service = locator.getMxffFfMatrixService(new URL(url));

        MxffFfMatrixServiceSoapBindingStub stub =
            (MxffFfMatrixServiceSoapBindingStub)service;
        // Keeping the session means every call goes through one server session, so state set by
        // one call is there for the next. This covers start, query followed by queryNext,
        // checkinStart followed by checkinEnd, and prepare, commit and abort.
        stub.setMaintainSession(true);
        stub.setUsername(username);
        stub.setPassword(password);

        String timeOut = (String)settings.get("timeout");
        if (timeOut == null) {
            timeOut = "300";
        }
        // The timeout setting is in seconds and the stub takes milliseconds, so the default "300"
        // becomes 300000. A value that is not a number throws NumberFormatException. A value above
        // 2147483 overflows the int product.
        stub.setTimeout(Integer.parseInt(timeOut) * 1000);

        // Names cached in the settings under "ffNames" skip the server init and schema parsing.
        // reInit removes that entry first so the next init asks the server again.
        names = (ffNames)settings.get("ffNames");
        if (names == null) {
            Map args = (Map)settings.get("server");
            try {
                // The names field is still null at this point, so marshal(args) keeps the server
                // argument names as they are, and a null args map is sent as null.
                String schema = service.init(marshal(args), updateSchema);
                cntx.printTrace("VERBOSE", schema);
                // The call below parses the schema and stores the names in the settings as
                // "ffNames". The field must be read back from there, or it stays null.
                super.init(cntx, settings, updateSchema, schema);
                names = (ffNames)settings.get("ffNames");
            } catch (RemoteException ex) {
                throw new mxffException(ex);
            }
        }
    }

    /**
     * Check whether the server reported that it is not initialized, in which
     * case the caller should initialize again and retry.
     *
     * @param ex             -- The exception.
     * @return True if not initialized.
     */
    private boolean checkNotInit(RemoteException ex)
    {
        String message = ex.getMessage();
        // Two forms are accepted. One is the exception type itself. The other is a remote fault
        // whose message text carries that class name.
        return
            ex instanceof NotInitializedException ||
            message != null && message.indexOf("NotInitializedException") >= 0;
    }

    /**
     * This method tells the server to prepare for any updates if they are scheduled.
     *
     * @param cntx          -- The context input parameter.
     * @param doUpdates     -- If true, start an update on the server.
     * @param deletingVault -- If true, nothing is done.
     */
    public void start(Context cntx, boolean doUpdates, boolean deletingVault)
        throws Exception
    {
        _deletingVault = deletingVault;

        if (_deletingVault) {
            return;
        }

        try {
            if (doUpdates) {
                int attempts = INIT_ATTEMPTS;
                while (attempts-- > 0) {
                    try {
                        getService().start(doUpdates);
                        // updates becomes true only after the server accepted start. If both tries
                        // report not initialized, the loop ends quietly and updates stays false,
                        // so prepare sends nothing.
                        updates = true;
                        break;
                    } catch (RemoteException ex) {
                        if (checkNotInit(ex)) {
                            reInit(cntx);
                        } else {
                            // This RemoteException is rethrown out of the loop and wrapped into an
                            // mxffException by the outer catch.
                            throw ex;
                        }
                    }
                }
            }
        } catch (RemoteException ex) {
            throw new mxffException(ex);
        }
    }

    /**
     * Commit on the server if the service was used.
     *
     * @param cntx  -- The context input parameter.
     */
    public void commit(Context cntx)
        throws Exception
    {
        if (_deletingVault) {
            return;
        }

        try {
            // updates is cleared before the remote call, so it is false even if the commit fails.
            // active is cleared only after success, so after a failed commit an abort still
            // reaches the server.
            updates = false;
            if (active) {
                getService().commit();
                active = false;
            }
        } catch (RemoteException ex) {
            throw new mxffException(ex);
        }
    }

    /**
     * Abort on the server if the service was used.
     *
     * @param cntx  -- The context input parameter.
     */
    public void abort(Context cntx)
        throws Exception
    {
        if (_deletingVault) {
            return;
        }

        try {
            // Same ordering as in commit. The flags are only reset this way when the server
            // accepted the abort.
            updates = false;
            if (active) {
                getService().abort();
                active = false;
            }
        } catch (RemoteException ex) {
            throw new mxffException(ex);
        }
    }

    /**
     * Look up a business object by type, name and revision.
     *
     * @param cntx  -- The context input parameter.
     * @param ffType   -- The object type
     * @param name  -- The object name
     * @param rev   -- The object revision
     * @return The object, or null if the type is unknown.
     */
    public ffBusinessObject lookupTNR(Context cntx,
                                      String  ffType,
                                      String  name,
                                      String  rev)
        throws Exception
    {
        if (_deletingVault) {
            return null;
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The name is looked up inside the try block so a retry after reInit uses the
                // reloaded names. An unknown type returns null without a server call.
                String type = names.getSymbolicName("type", ffType);
                if (type == null) {
                    return null;
                }
                MxffFfBusinessObject obj =
                    getService().lookupTNR(cntx.getUser(), type, name, rev);
                return (ffBusinessObject)marshal(obj);
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Query business objects by type, name, revision and owner patterns,
     * refined with the optional where clause.  If expand is true, sub types
     * are included.
     *
     * @param cntx       -- The context parameter.
     * @param ffType     -- The type pattern.
     * @param name       -- The name pattern.
     * @param revision   -- The revision pattern.
     * @param owner      -- The owner pattern.
     * @param where      -- The optional where clause.
     * @param expand     -- If true, expand type.
     * @param limit      -- The result limit.
     * @return The result of query.
     */
    public ffBusinessObject[] query(Context  cntx,
                                    String   ffType,
                                    String   name,
                                    String   revision,
                                    String   owner,
                                    String   where,
                                    boolean  expand,
                                    int limit)
        throws Exception
    {
        if (_deletingVault) {
            return new ffBusinessObject[0];
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // Both patterns are expanded again on each try, so a retry uses the names loaded
                // by reInit.
                String type = expandPattern(cntx, "type", ffType);
                String owners = expandPattern(cntx, "user", owner);
                // A pattern that maps to no symbolic name gives null, not an empty array. Callers
                // must handle both, because the deleting-vault case returns an empty array.
                if (type.length() == 0 || owners.length() == 0) {
                    return null;
                }
                MxffFfBusinessObject[] soap =
                    getService().query(cntx.getUser(),
                          type, name, revision, owners, where, expand, limit);
                // A null reply from the server is also passed on as null.
                if (soap == null) {
                    return null;
                }
                ffBusinessObject[] result = new ffBusinessObject[soap.length];
                for (int i = 0; i < soap.length; i++) {
                    result[i] = (ffBusinessObject)marshal(soap[i]);
                }
                return result;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Get the next set of results from the last query, returning an
     * empty array when done.
     *
     * @param cntx       -- The context parameter.
     * @return The next set of results from a query.
     */
    public ffBusinessObject[] queryNext(Context  cntx)
        throws Exception
    {
        if (_deletingVault) {
            return new ffBusinessObject[0];
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                MxffFfBusinessObject[] soap = getService().queryNext();
                // A null reply means the last query's results are used up. It becomes an empty
                // array so callers can loop until they see length zero.
                if (soap == null) {
                    return new ffBusinessObject[0];
                }
                ffBusinessObject[] result = new ffBusinessObject[soap.length];
                for (int i = 0; i < soap.length; i++) {
                    result[i] = (ffBusinessObject)marshal(soap[i]);
                }
                return result;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Get the relationships of the given objects.
     *
     * @param cntx       -- The context parameter.
     * @param oids        -- The object ids.
     * @param ffType     -- The relationship type pattern.
     * @param fromTo     -- The direction flag passed to the server.
     * @return The relationships.
     */
    public ffRelationship[] getRelationships(Context  cntx,
                                             String[] oids,
                                             String   ffType,
                                             boolean  fromTo)
        throws Exception
    {
        if (_deletingVault) {
            return new ffRelationship[0];
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The relationship type pattern gets the same expansion and the same
                // empty-means-null rule as in query.
                String type = expandPattern(cntx, "relationship", ffType);
                if (type.length() == 0) {
                    return null;
                }
                MxffFfRelationship[] soap =
                    getService().getRelationships(cntx.getUser(),
                              marshal(oids),
                              type,
                              fromTo);
                if (soap == null) {
                    return null;
                }
                ffRelationship[] result = new ffRelationship[soap.length];
                for (int i = 0; i < soap.length; i++) {
                    result[i] = (ffRelationship)marshal(soap[i]);
                }
                return result;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Get the lightweight structure that defines the business object or
     * relationship.
     *
     * @param cntx      -- The context input parameter.
     * @param oid       -- The object ID.
     * @return The ffBasics.
     */
    public ffBasics getBasics(Context cntx, String oid)
        throws Exception
    {
        if (_deletingVault) {
            return null;
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The server's basics are converted to a business object or a relationship
                // according to the runtime type of the reply. Any other type throws a plain
                // Exception, which is not retried.
                return marshal(getService().getBasics(cntx.getUser(), oid));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * The same as the above for multiples based on an array of object ids.
     *
     * @param cntx          -- The context input parameter.
     * @param oids          -- The object ids.
     * @return The basics of the objects.
     */
    public ffBasics[] getBasicsList(Context cntx, String[] oids)
        throws Exception
    {
        if (_deletingVault) {
            return new ffBasics[0];
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                MxffFfBasics[] soap =
                    getService().getBasicsList(cntx.getUser(), marshal(oids));
                if (soap == null) {
                    return null;
                }
                ffBasics[] basics = new ffBasics[soap.length];
                for (int i = 0; i < soap.length; i++) {
                    basics[i] = marshal(soap[i]);
                    // Each source slot is cleared once it is converted, so the reply's entries can
                    // be freed while the loop is still running.
                    soap[i] = null;
                }
                return basics;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Gives back a map of all attributes of the object.
     *
     * @param cntx   -- The context input parameter.
     * @param oid    -- The object ID.
     * @return The attribute map.
     */
    public Map getAllAttributes(Context cntx, String oid)
        throws Exception
    {
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                return marshal(getService().getAllAttributes(cntx.getUser(), oid));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Map a real name to its symbolic name.  If no symbolic name exists,
     * the real name is returned.
     *
     * @param cntx          -- The context to run against.
     * @param ffType        -- The admin object type.
     * @param name          -- The real name.
     * @return The symbolic name or the real name.
     */
    public String getSymbolicName(Context cntx, String ffType, String name)
        throws Exception
    {
        try {
            String symbolicName = names.getSymbolicName(ffType, name);
            // The cached names answer this without a server call. When no symbolic name exists,
            // the given name is returned.
            if (symbolicName != null) {
                return symbolicName;
            }
            return name;
        } catch (RemoteException ex) {
            throw new mxffException(ex);
        }
    }

    /**
     * Pull a single attribute value of an object from the server.
     *
     * @param cntx       -- The context parameter.
     * @param oid        -- The object ID.
     * @param attribute  -- The attribute name.
     * @return The attribute value, or null if the attribute is unknown.
     */
    public String getSingleAttribute(Context cntx, String oid, String attribute)
        throws Exception
    {
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The symbolic attribute name is looked up again on each try, so a retry after
                // reInit uses the reloaded names.
                String aName = names.getSymbolicName("attribute", attribute);
                if (aName == null) {
                    return null;
                }
                return getService().getSingleAttribute(cntx.getUser(), oid, aName);
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * The same as the above, but for multiple object ids.
     *
     * @param cntx       -- The context parameter.
     * @param oids        -- The object ids.
     * @param attribute  -- The attribute name.
     * @return The attribute values, or null if the attribute is unknown.
     */
    public String[] getSingleAttributeList(Context   cntx,
                                           String[]  oids,
                                           String    attribute)
        throws Exception
    {
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // An attribute with no symbolic name returns null without a server call. The
                // values come back in the order the server sends them.
                String aName = names.getSymbolicName("attribute", attribute);
                if (aName == null) {
                    return null;
                }
                return marshal(
                    getService().getSingleAttributeList(cntx.getUser(),
                        marshal(oids), aName));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * By ffBasics object, check if that object has a particular attribute.
     *
     * @param cntx     -- The context input parameter.
     * @param basics   -- The business object or relationship basics.
     * @param attribute -- The attribute name.
     *
     * @return True if attribute found.
     */
    public boolean hasAttribute(Context cntx, ffBasics basics, String attribute)
        throws Exception
    {
        // This is answered from the cached schema names with no server call. An attribute with no
        // symbolic name is reported as absent.
        String aName = names.getSymbolicName("attribute", attribute);
        if (aName == null) {
            return false;
        }
        String tName = null;
        // Anything that is not a business object is looked up as a relationship type.
        if (basics instanceof ffBusinessObject) {
            tName = names.getSymbolicName("type", basics.getType());
        } else {
            tName = names.getSymbolicName("relationship", basics.getType());
        }
        return names.hasAttribute(tName, aName);
    }

    /**
     * Sets the attributes of the object on the server side.
     *
     * @param cntx        -- Input context parameter.
     * @param basics      -- Business object or relationship.
     */
    public void setAttributes(Context cntx, ffBasics basics)
        throws Exception
    {
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // marshal throws a plain Exception for any ffBasics other than a business object
                // or a relationship. That is not a RemoteException, so it is not retried.
                getService().setAttributes(cntx.getUser(), marshal(basics));
                return;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
    }

    /**
     * Create a business object and return its structure.
     *
     * @param cntx       -- The context parameter.
     * @param ffType     -- The object type.
     * @param name       -- The object name.
     * @param revision   -- The object revision.
     * @param policy     -- The policy to use.
     *
     * @return The created object, or null if the type is unknown.
     */
    public ffBusinessObject create(Context  cntx,
                                   String   ffType,
                                   String   name,
                                   String   revision,
                                   String   policy)
        throws Exception
    {
        if (_deletingVault) {
            return null;
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // An unknown type returns null without a server call.
                String type = names.getSymbolicName("type", ffType);
                if (type == null) {
                    return null;
                }
                // Unlike the type, a policy with no symbolic name is sent under the name it was
                // given.
                String pcy = names.getSymbolicName("policy", policy);
                if (pcy == null) {
                    pcy = policy;
                }
                return (ffBusinessObject)marshal(
                    getService().create(cntx.getUser(), type, name, revision, pcy));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Create a copy of an object under a new name and revision.
     *
     * @param cntx       -- The context parameter.
     * @param oid        -- The object ID.
     * @param name       -- The new object name.
     * @param revision   -- The new object revision.
     * @return The new copy object.
     */
    public ffBusinessObject createCopy(Context  cntx,
                                       String   oid,
                                       String   name,
                                       String   revision)
        throws Exception
    {
        if (_deletingVault) {
            return null;
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // A null reply from the server converts to null.
                return (ffBusinessObject)
                    marshal(
                        getService().createCopy(
                            cntx.getUser(), oid, name, revision));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Connect between two objects using a given relationship type.
     *
     * @param cntx       -- The context parameter.
     * @param ffType     -- The relationship type.
     * @param fromOid     -- The from object.
     * @param toOid       -- The to object.
     * @return The relationship, or null if the type is unknown.
     */
    public ffRelationship connect(Context cntx, String ffType, String fromOid, String toOid)
        throws Exception
    {
        if (_deletingVault) {
            return null;
        }

        // The type is mapped once, before the loop, so a retry after reInit reuses this symbolic
        // name.
        String type = names.getSymbolicName("relationship", ffType);
        if (type == null) {
            return null;
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                return
                    (ffRelationship)marshal(
                        getService().connect(cntx.getUser(), type, fromOid, toOid));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Remove the object on the server side.
     *
     * @param cntx       -- The context parameter.
     * @param oid       -- The object.
     */
    public void remove(Context cntx, String oid)
        throws Exception
    {
        if (_deletingVault) {
            return;
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // Only a not-initialized reply is retried. Any other remote error is wrapped and
                // thrown on the first try.
                getService().remove(cntx.getUser(), oid);
                return;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
    }

    /**
     * List all the files associated with this oid.
     *
     * @param cntx          -- Open database context.
     * @param oid           -- Object on the server side.
     * @return The file list.
     */
    public ffFile[] getFiles(Context cntx, String oid)
        throws Exception
    {
        if (_deletingVault) {
            return new ffFile[0];
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // A null reply is passed on as null, while the deleting-vault case returns an
                // empty array.
                MxffFfFile[] soap = getService().getFiles(cntx.getUser(), oid);
                if (soap == null) {
                    return null;
                }
                ffFile[] objs = new ffFile[soap.length];
                for (int i = 0; i < soap.length; i++) {
                    objs[i] = marshal(soap[i]);
                    // Same clearing of converted slots as in getBasicsList.
                    soap[i] = null;
                }
                return objs;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Remove one of the files on the list.
     *
     * @param cntx          -- Open database context.
     * @param oid           -- Object on the server side.
     * @param file          -- File to remove.
     * @return True if successful removal.
     */
    public boolean removeFile(Context cntx, String oid, String file)
        throws Exception
    {
        if (_deletingVault) {
            return false;
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // A plain false from the server is returned as it is. false is also the result
                // when both tries report not initialized.
                return getService().removeFile(cntx.getUser(), oid, file);
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return false;
    }

    /**
     * Ask the server for the information needed to check out a file.
     *
     * @param cntx              -- The context input parameter.
     * @param oid               -- The object ID.
     * @param format            -- The file format.
     * @param file              -- The file name.
     * @param lock              -- The lock flag.
     * @param storeOverride     -- The location override.
     * @return The checkout information, or null if the format is unknown.
     */
    public Map checkout(Context   cntx,
                        String    oid,
                        String    format,
                        String    file,
                        boolean   lock,
                        String    storeOverride)
        throws Exception
    {
        if (_deletingVault) {
            return new HashMap();
        }

        // An unknown format returns null before any server call. The deleting-vault case returns
        // an empty map instead.
        String fmt = names.getSymbolicName("format", format);
        if (fmt == null) {
            return null;
        }
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The server's name-value pairs come back as a map keyed by real names where a
                // mapping exists.
                return
                    marshal(
                        getService().checkout(
                            cntx.getUser(), oid, fmt, file, lock, storeOverride));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Ask the server for the information needed before a checkin.
     *
     * @param cntx                  -- The context input parameter.
     * @param oid                   -- The object ID.
     * @param storeOverride         -- The location override.
     * @return The checkin information.
     */
    public Map preCheckin(Context cntx, String oid, String storeOverride)
        throws Exception
    {
        if (_deletingVault) {
            return new HashMap();
        }

        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The reply is converted the same way as in checkout. The deleting-vault case
                // returns an empty map without a server call.
                return marshal(getService().preCheckin(cntx.getUser(), oid, storeOverride));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Start a checkin and retrieve the information the client needs to write
     * the file.
     *
     * @param cntx              -- The context input parameter.
     * @param oid               -- The object ID.
     * @param ffFormat          -- The file format.
     * @param file              -- The file name.
     * @param ffStore           -- The store.
     * @param storeOverride     -- The location override.
     * @param append            -- The append flag.
     * @return The checkin information.
     */
    public Map checkinStart(Context   cntx,
                            String    oid,
                            String    ffFormat,
                            String    file,
                            String    ffStore,
                            String    storeOverride,
                            boolean   append)
        throws Exception
    {
        if (_deletingVault) {
            return new HashMap();
        }

        // Unlike checkout, a format or store with no symbolic name is not rejected here. It is
        // sent to the server as null.
        ffFormat = names.getSymbolicName("format", ffFormat);
        ffStore  = names.getSymbolicName("store", ffStore);
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                return
                    marshal(
                        getService().checkinStart(
                             cntx.getUser(), oid, ffStore, storeOverride, ffFormat, file, append));
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
        return null;
    }

    /**
     * Indicate the checkin was finished.
     *
     * @param cntx          -- The context input parameter.
     * @param store         -- The store.
     * @param oid           -- The object ID.
     * @param format        -- The file format.
     * @param file          -- The file name.
     * @param size          -- The file size.
     * @param failed        -- True if the checkin failed.
     * @param storeOverride -- The location override.
     */
    public void checkinEnd(Context   cntx,
                           String    store,
                           String    oid,
                           String    format,
                           String    file,
                           long      size,
                           boolean   failed,
                           String    storeOverride)
        throws Exception
    {
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The user, oid, store and file details go straight to the server. Only the
                // not-initialized case triggers a second try.
                getService().checkinEnd(
                    cntx.getUser(), oid, store, format, file, size, failed, storeOverride);
                return;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
    }

    /**
     * Tell the server to prepare the commit if updates were started.
     *
     * @param cntx       -- The context parameter.
     */
    public void prepare(Context cntx)
        throws Exception
    {
        if (_deletingVault) {
            return;
        }

        try {
            // prepare is sent only between a successful start with updates and the next commit or
            // abort, since those reset updates.
            if (updates) {
                getService().prepare();
            }
        } catch (RemoteException ex) {
            throw new mxffException(ex);
        }
    }

    /**
     * Check in a file in a single call.  The path is not sent to the server.
     *
     * @param cntx          -- The context input parameter.
     * @param oid           -- The object ID.
     * @param format        -- The file format.
     * @param store         -- The store.
     * @param file          -- The file name.
     * @param path          -- The file path.
     * @param append        -- The append flag.
     * @param storeOverride -- The location override.
     */
    public void checkin(Context cntx,
                        String  oid,
                        String  format,
                        String  store,
                        String  file,
                        String  path,
                        boolean append,
                        String  storeOverride)
        throws Exception
    {
        int attempts = INIT_ATTEMPTS;
        while (attempts-- > 0) {
            try {
                // The path parameter is not part of this call. All other arguments go to the
                // server as given.
                getService().checkin(
                    cntx.getUser(), oid, format, store, file, append, storeOverride);
                return;
            } catch (RemoteException ex) {
                if (checkNotInit(ex)) {
                    reInit(cntx);
                } else {
                    throw new mxffException(ex);
                }
            }
        }
    }

    /**
     * Get the password used for the service.
     *
     * @param cntx       -- The database context.
     * @return The password.
     */
    public String getPassword(Context cntx)
    {
        // This uses the same fallback as init, so it reports the password the stub was given. init
        // must have run first, or _settings is null.
        String password = (String)_settings.get("authPassword");
        if (password == null) {
            password = cntx.getPassword();
        }
        return password;
    }

    /**
     * Get the user name used for the service.
     *
     * @param cntx       -- The database context.
     * @return The user name.
     */
    public String getUser(Context cntx)
    {
        // This uses the same fallback as init, so it reports the user name the stub was given.
        // init must have run first, or _settings is null.
        String username = (String)_settings.get("authUsername");
        if (username == null) {
            username = cntx.getUser();
        }
        return username;
    }    
}
