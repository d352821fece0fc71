/*
 * Stand-in for the remote matrix service, which this project cannot have. It implements the
 * generated FfMatrixService in Axis 1.4's own SimpleAxisServer (deployment stubs/ffMatrixServer.wsdd,
 * session scope) and does the work in memory: objects, relationships and file records are shared
 * by all sessions, the files themselves lie in the store folder, one folder an object.
 * Arguments: port, schema file, store folder.
 * No lambdas here: Axis 1.4 reads this class's bytecode for parameter names.
 */
package mxff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

import com.calnera.mxff.NotInitializedException;

public class ffMatrixServer implements FfMatrixService
{
    private static final Map<String, MxffFfBasics> objects = new LinkedHashMap<String, MxffFfBasics>();
    private static final Map<String, List<MxffFfFile>> files = new HashMap<String, List<MxffFfFile>>();
    private static final AtomicInteger lastOid = new AtomicInteger();
    private static String schemaFile;
    private static String schema;
    private static List<String[]> rows;
    private static File store;

    // The session's own: whether init ran, the open transaction's saved state, the query's rest.
    private boolean initialized;
    private Object[] saved;
    private List<MxffFfBusinessObject> pending = new ArrayList<MxffFfBusinessObject>();
    private int limit;

    public static void main(String[] args) throws Exception
    {
        deploy(new ServerSocket(Integer.parseInt(args[0])), args[1], args[2]).start(false);
    }

    /** Load the schema and deploy the service on the socket; the caller starts the server. */
    public static SimpleAxisServer deploy(ServerSocket socket, String schemaPath, String storePath)
        throws Exception
    {
        schemaFile = schemaPath;
        load();
        store = new File(storePath).getAbsoluteFile();
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(new FileProvider("stubs/ffMatrixServer.wsdd"));
        server.setServerSocket(socket);
        return server;
    }

    public String init(MxffFfNVPair[] args, boolean updateSchema) throws RemoteException
    {
        try {
            if (updateSchema) {
                load();
            }
        } catch (Exception ex) {
            throw AxisFault.makeFault(ex);
        }
        initialized = true;
        return schema;
    }

    private void check() throws RemoteException
    {
        if (!initialized) {
            throw AxisFault.makeFault(new NotInitializedException("init was not called in this session"));
        }
    }

    public void start(boolean doUpdates) throws RemoteException
    {
        check();
        if (doUpdates) {
            saved = (Object[])copy(new Object[] {new HashMap<String, MxffFfBasics>(objects),
                                                 new HashMap<String, List<MxffFfFile>>(files)});
        }
    }

    public void prepare() throws RemoteException
    {
        check();
        if (saved == null) {
            throw new AxisFault("no transaction is open");
        }
    }

    public void commit() throws RemoteException
    {
        check();
        saved = null;
    }

    @SuppressWarnings("unchecked")
    public void abort() throws RemoteException
    {
        check();
        if (saved != null) {
            synchronized (objects) {
                objects.clear();
                objects.putAll((Map<String, MxffFfBasics>)saved[0]);
                files.clear();
                files.putAll((Map<String, List<MxffFfFile>>)saved[1]);
            }
            saved = null;
        }
    }

    public MxffFfBusinessObject lookupTNR(String user, String type, String name, String revision)
        throws RemoteException
    {
        check();
        for (MxffFfBusinessObject o : businessObjects()) {
            if (o.getType().equals(type) && o.getName().equals(name) && o.getRevision().equals(revision)) {
                return o;
            }
        }
        return null;
    }

    public MxffFfBusinessObject[] query(String user, String types, String name, String revision,
                                        String owners, String where, boolean expand, int limit)
        throws RemoteException
    {
        check();
        String attribute = null;
        String value = null;
        if (where != null && where.trim().length() > 0) {
            Matcher m = Pattern.compile("attribute\\[(.+)\\]\\s*==\\s*(.*)").matcher(where.trim());
            if (!m.matches()) {
                throw new AxisFault("unsupported where clause: " + where);
            }
            attribute = symbolic("attribute", m.group(1));
            value = m.group(2);
        }
        pending.clear();
        for (MxffFfBusinessObject o : businessObjects()) {
            if (isA(types, o.getType(), expand) && matches(name, o.getName())
                && matches(revision, o.getRevision()) && named(owners, "user", o.getOwner())
                && (attribute == null || value.equals(value(o, attribute))))
            {
                pending.add(o);
            }
        }
        this.limit = limit;
        MxffFfBusinessObject[] result = queryNext();
        return result == null ? new MxffFfBusinessObject[0] : result;
    }

    public MxffFfBusinessObject[] queryNext() throws RemoteException
    {
        check();
        if (pending.isEmpty()) {
            return null;
        }
        List<MxffFfBusinessObject> next = pending.subList(0, limit > 0 ? Math.min(limit, pending.size()) : pending.size());
        MxffFfBusinessObject[] result = next.toArray(new MxffFfBusinessObject[0]);
        next.clear();
        return result;
    }

    public MxffFfRelationship[] getRelationships(String user, MxffFfString[] oids, String types, boolean fromTo)
        throws RemoteException
    {
        check();
        List<String> ends = strings(oids);
        List<MxffFfRelationship> result = new ArrayList<MxffFfRelationship>();
        for (MxffFfBasics b : snapshot()) {
            if (b instanceof MxffFfRelationship) {
                MxffFfRelationship r = (MxffFfRelationship)b;
                if (named(types, "relationship", r.getType()) && ends.contains(fromTo ? r.getFrom() : r.getTo())) {
                    result.add(r);
                }
            }
        }
        return result.toArray(new MxffFfRelationship[0]);
    }

    public MxffFfBasics getBasics(String user, String oid) throws RemoteException
    {
        check();
        return get(oid);
    }

    public MxffFfBasics[] getBasicsList(String user, MxffFfString[] oids) throws RemoteException
    {
        check();
        List<MxffFfBasics> result = new ArrayList<MxffFfBasics>();
        for (String oid : strings(oids)) {
            result.add(get(oid));
        }
        return result.toArray(new MxffFfBasics[0]);
    }

    public MxffFfNVPair[] getAllAttributes(String user, String oid) throws RemoteException
    {
        check();
        return get(oid).getAttributes();
    }

    public String getSingleAttribute(String user, String oid, String attribute) throws RemoteException
    {
        check();
        return value(get(oid), attribute);
    }

    public MxffFfString[] getSingleAttributeList(String user, MxffFfString[] oids, String attribute)
        throws RemoteException
    {
        check();
        List<MxffFfString> result = new ArrayList<MxffFfString>();
        for (String oid : strings(oids)) {
            result.add(new MxffFfString(value(get(oid), attribute)));
        }
        return result.toArray(new MxffFfString[0]);
    }

    public void setAttributes(String user, MxffFfBasics basics) throws RemoteException
    {
        check();
        MxffFfBasics o = get(basics.getOid());
        List<MxffFfNVPair> attributes = new ArrayList<MxffFfNVPair>(Arrays.asList(o.getAttributes()));
        next:
        for (MxffFfNVPair sent : basics.getAttributes()) {
            for (MxffFfNVPair pair : attributes) {
                if (pair.getName().equals(sent.getName())) {
                    pair.setValue(sent.getValue());
                    continue next;
                }
            }
            attributes.add(sent);
        }
        o.setAttributes(attributes.toArray(new MxffFfNVPair[0]));
        if (o instanceof MxffFfBusinessObject) {
            ((MxffFfBusinessObject)o).setModified(new Date().toString());
        }
    }

    public MxffFfBusinessObject create(String user, String type, String name, String revision, String policy)
        throws RemoteException
    {
        if (lookupTNR(user, type, name, revision) != null) {
            throw new AxisFault("business object " + type + " " + name + " " + revision + " exists");
        }
        String now = new Date().toString();
        String pcy = symbolic("policy", policy);
        String state = null;
        for (String[] f : rows) {
            if (state == null && f[0].equals("state") && f[1].equals(pcy)) {
                state = f[2];
            }
        }
        MxffFfBusinessObject o = new MxffFfBusinessObject(newOid(), type, emptyAttributes("type", type), name,
            revision, symbolic("user", user), "", pcy, state, now, now);
        put(o);
        return o;
    }

    public MxffFfBusinessObject createCopy(String user, String oid, String name, String revision)
        throws RemoteException
    {
        check();
        MxffFfBusinessObject o = (MxffFfBusinessObject)copy(get(oid));
        o.setOid(newOid());
        o.setName(name);
        o.setRevision(revision);
        put(o);
        return o;
    }

    public MxffFfRelationship connect(String user, String type, String fromOid, String toOid)
        throws RemoteException
    {
        check();
        get(fromOid);
        get(toOid);
        MxffFfRelationship r = new MxffFfRelationship(newOid(), type,
            emptyAttributes("relationship", type), fromOid, toOid, null);
        put(r);
        return r;
    }

    public void remove(String user, String oid) throws RemoteException
    {
        check();
        get(oid);
        synchronized (objects) {
            objects.remove(oid);
            files.remove(oid);
            for (MxffFfBasics b : snapshot()) {
                if (b instanceof MxffFfRelationship && (oid.equals(((MxffFfRelationship)b).getFrom())
                                                        || oid.equals(((MxffFfRelationship)b).getTo())))
                {
                    objects.remove(b.getOid());
                }
            }
        }
    }

    public MxffFfFile[] getFiles(String user, String oid) throws RemoteException
    {
        check();
        get(oid);
        return records(oid).toArray(new MxffFfFile[0]);
    }

    public boolean removeFile(String user, String oid, String file) throws RemoteException
    {
        check();
        get(oid);
        boolean removed = false;
        synchronized (objects) {
            for (MxffFfFile f : new ArrayList<MxffFfFile>(records(oid))) {
                if (f.getFile().equals(file)) {
                    removed = records(oid).remove(f);
                }
            }
        }
        new File(folder(oid), file).delete();
        return removed;
    }

    public MxffFfNVPair[] checkout(String user, String oid, String format, String file, boolean lock,
                                   String storeOverride)
        throws RemoteException
    {
        check();
        MxffFfBasics o = get(oid);
        String fmt = symbolic("format", format);
        for (MxffFfFile f : records(oid)) {
            if (f.getFormat().equals(fmt) && (file == null || file.length() == 0 || file.equals(f.getFile()))) {
                if (lock) {
                    ((MxffFfBusinessObject)o).setLocker(symbolic("user", user));
                }
                return new MxffFfNVPair[] {
                    new MxffFfNVPair("path", new File(folder(oid), f.getFile()).getPath()),
                    new MxffFfNVPair("size", String.valueOf(f.getSize()))};
            }
        }
        throw new AxisFault("no file " + file + " of format " + format + " in " + oid);
    }

    public MxffFfNVPair[] preCheckin(String user, String oid, String storeOverride) throws RemoteException
    {
        check();
        get(oid);
        return new MxffFfNVPair[] {
            new MxffFfNVPair("store", storeName(storeOverride)),
            new MxffFfNVPair("path", folder(oid).getPath())};
    }

    public MxffFfNVPair[] checkinStart(String user, String oid, String store, String storeOverride,
                                       String format, String file, boolean append)
        throws RemoteException
    {
        check();
        get(oid);
        folder(oid).mkdirs();
        return new MxffFfNVPair[] {
            new MxffFfNVPair("store", storeName(store)),
            new MxffFfNVPair("format", symbolic("format", format)),
            new MxffFfNVPair("path", new File(folder(oid), file).getPath())};
    }

    public void checkinEnd(String user, String oid, String store, String format, String file, long size,
                           boolean failed, String storeOverride)
        throws RemoteException
    {
        check();
        get(oid);
        if (failed) {
            new File(folder(oid), file).delete();
        } else {
            record(oid, format, store, storeOverride, file, size);
        }
    }

    public void checkin(String user, String oid, String format, String store, String file, boolean append,
                        String storeOverride)
        throws RemoteException
    {
        check();
        get(oid);
        record(oid, format, store, storeOverride, file, new File(folder(oid), file).length());
    }

    // Record a file of an object, in place of one with the same format and name.
    private void record(String oid, String format, String store, String location, String file, long size)
    {
        MxffFfFile f = new MxffFfFile(symbolic("format", format), storeName(store),
            location == null ? "" : symbolic("location", location), file, "", new Date().toString(), size, 0, 0, 0);
        synchronized (objects) {
            List<MxffFfFile> list = records(oid);
            for (MxffFfFile old : new ArrayList<MxffFfFile>(list)) {
                if (old.getFormat().equals(f.getFormat()) && old.getFile().equals(file)) {
                    list.remove(old);
                }
            }
            list.add(f);
        }
    }

    private List<MxffFfFile> records(String oid)
    {
        synchronized (objects) {
            List<MxffFfFile> list = files.get(oid);
            if (list == null) {
                list = new ArrayList<MxffFfFile>();
                files.put(oid, list);
            }
            return list;
        }
    }

    private File folder(String oid)
    {
        return new File(store, oid);
    }

    // The store by its symbolic name: the one given, else the schema's first.
    private String storeName(String name)
    {
        if (name != null && name.length() > 0) {
            return symbolic("store", name);
        }
        for (String[] f : rows) {
            if (f[0].equals("store")) {
                return f[1];
            }
        }
        return null;
    }

    private String newOid()
    {
        return "oid" + lastOid.incrementAndGet();
    }

    private void put(MxffFfBasics b)
    {
        synchronized (objects) {
            objects.put(b.getOid(), b);
        }
    }

    private MxffFfBasics get(String oid) throws RemoteException
    {
        synchronized (objects) {
            MxffFfBasics b = objects.get(oid);
            if (b == null) {
                throw new AxisFault("unknown oid " + oid);
            }
            return b;
        }
    }

    private List<MxffFfBasics> snapshot()
    {
        synchronized (objects) {
            return new ArrayList<MxffFfBasics>(objects.values());
        }
    }

    private List<MxffFfBusinessObject> businessObjects()
    {
        List<MxffFfBusinessObject> result = new ArrayList<MxffFfBusinessObject>();
        for (MxffFfBasics b : snapshot()) {
            if (b instanceof MxffFfBusinessObject) {
                result.add((MxffFfBusinessObject)b);
            }
        }
        return result;
    }

    private static List<String> strings(MxffFfString[] src)
    {
        List<String> result = new ArrayList<String>();
        for (MxffFfString s : src) {
            result.add(s.getString());
        }
        return result;
    }

    private static String value(MxffFfBasics b, String attribute)
    {
        for (MxffFfNVPair pair : b.getAttributes()) {
            if (pair.getName().equals(attribute)) {
                return pair.getValue();
            }
        }
        return null;
    }

    private MxffFfNVPair[] emptyAttributes(String kind, String type)
    {
        String[] f = row(kind, type);
        List<MxffFfNVPair> result = new ArrayList<MxffFfNVPair>();
        if (f != null && f.length > 3 && f[3].length() > 0) {
            for (String name : f[3].split(",")) {
                result.add(new MxffFfNVPair(name, ""));
            }
        }
        return result.toArray(new MxffFfNVPair[0]);
    }

    // Read the schema file, and split its lines into their fields.
    private static void load() throws Exception
    {
        String text = new String(Files.readAllBytes(Paths.get(schemaFile)));
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                lines.add(line.split("\\|", -1));
            }
        }
        schema = text;
        rows = lines;
    }

    // The schema line of that kind whose symbolic or real name is the name, or null.
    private static String[] row(String kind, String name)
    {
        for (String[] f : rows) {
            if (f[0].equals(kind) && (f[1].equals(name) || f[2].equals(name))) {
                return f;
            }
        }
        return null;
    }

    // The symbolic name of a symbolic or real name, or the name as given when the schema has none.
    private static String symbolic(String kind, String name)
    {
        String[] f = row(kind, name);
        return f == null ? name : f[1];
    }

    private static boolean matches(String pattern, String name)
    {
        return FileSystems.getDefault().getPathMatcher("glob:{" + pattern + "}")
            .matches(Paths.get(name == null ? "" : name));
    }

    // Whether the pattern matches the symbolic name or its real name.
    private static boolean named(String pattern, String kind, String name)
    {
        String[] f = row(kind, name);
        return matches(pattern, name) || f != null && matches(pattern, f[2]);
    }

    // Whether the pattern matches the type or, with expand, one of its parents.
    private static boolean isA(String pattern, String type, boolean expand)
    {
        String[] f = row("type", type);
        return named(pattern, "type", type)
            || expand && f != null && f.length > 4 && f[4].length() > 0 && isA(pattern, f[4], true);
    }

    private static Object copy(Object o) throws RemoteException
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception ex) {
            throw AxisFault.makeFault(ex);
        }
    }
}
