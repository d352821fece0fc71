/*
 * Tests the web service provider end to end against a matrix service deployed once for the class
 * on a free loopback port, with the schema file and a new temporary store folder. Each test builds
 * its own provider, pointed at that URL through the settings. The service keeps its objects in
 * memory shared by all sessions, so objects from earlier tests stay visible. Each test therefore
 * gives its objects a name of its own and queries by it. Helpers create parts under the EC Part
 * policy and write files into an object's folder for checkin.
 */
package com.calnera.mxff;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import matrix.db.Context;
import mxff.ffBasics;
import mxff.ffBusinessObject;
import mxff.ffFile;
import mxff.ffMatrixServer;
import mxff.ffRelationship;

/**
 * The provider's jobs as the host calls them, against the stand-in service on a free loopback port.
 */
public class ffWebServiceProviderTest
{
    private static SimpleAxisServer server;
    private static String url;
    /**
     * Grows by one each time a name is made.
     */
    private static int count;
    /**
     * "creator" becomes the owner of each object created here and the locker after a locking
     * checkout; "secret" is the password the provider falls back to.
     */
    private final Context cntx = new Context("creator", "secret");

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, bound to localhost with a backlog of 50.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        // Built from the port actually bound, so the URL reaches the socket handed to deploy.
        url = "http://localhost:" + socket.getLocalPort() + "/axis/services/MxffFfMatrixService";
        // The schema path is relative to the working directory; a new temporary store means files
        // of earlier runs never show.
        server = ffMatrixServer.deploy(socket, "stubs/schema.txt",
                                       Files.createTempDirectory("store").toString());
        // true runs the server thread as a daemon, so start returns and the tests can go on.
        server.start(true);
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    /**
     * The URL is put into the given map before init, so a test can add settings first and read
     * what init leaves there afterwards.
     */
    private ffProvider provider(Map settings) throws Exception
    {
        settings.put("serviceURL", url);
        ffProvider provider = new ffWebServiceProvider();
        provider.init(cntx, false, settings, false);
        return provider;
    }

    private ffProvider provider() throws Exception
    {
        return provider(new HashMap());
    }

    // A name no other test uses, so that queries see only this test's objects.
    private String name()
    {
        // For example "N3-" followed by the current nanoTime, so names differ across tests and
        // across runs.
        return "N" + (++count) + "-" + System.nanoTime();
    }

    private ffBusinessObject part(ffProvider p, String type, String name) throws Exception
    {
        // Every helper part has revision "A", so lookups pass "A".
        return p.create(cntx, type, name, "A", "EC Part");
    }

    // The object's folder, where a file is written before checkin.
    private File checkinFile(ffProvider p, String oid, String file) throws Exception
    {
        // preCheckin's "path" is the object's folder under the store, and the file goes in it by
        // name, where the one-call checkin looks for it.
        File f = new File((String)p.preCheckin(cntx, oid, null).get("path"), file);
        // preCheckin does not create the folder (checkinStart does), so it may not exist yet.
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        // Five ASCII characters, hence the size 5 checked after checkin.
        out.write("12345");
        out.close();
        return f;
    }

    @Test
    public void initLoadsTheNamesFromTheService() throws Exception
    {
        Map settings = new HashMap();
        provider(settings);
        ffNames names = (ffNames)settings.get("ffNames");
        // Symbolic names are keyed by kind and real name, so type "Sub Assembly" gives
        // type_SubAssembly.
        assertEquals("type_SubAssembly", names.getSymbolicName("type", "Sub Assembly"));
        // State real names are keyed by the policy's and the state's symbolic names.
        assertEquals("In Work", names.getStateRealName("policy_Document", "state_InWork"));
        // The real policy name EC Part is first turned into its symbolic name, under which the
        // state's real name Review is then found.
        assertEquals("state_Review", names.getStateSymbolicName("EC Part", "Review"));
    }

    @Test
    public void getSymbolicNameFallsBackToTheGivenName() throws Exception
    {
        ffProvider p = provider();
        assertEquals("policy_ECPart", p.getSymbolicName(cntx, "policy", "EC Part"));
        // A name the schema lacks comes back unchanged rather than null.
        assertEquals("Unknown", p.getSymbolicName(cntx, "policy", "Unknown"));
    }

    @Test
    public void commitKeepsAndAbortUndoesACreate() throws Exception
    {
        ffProvider p = provider();
        String kept = name();
        // With doUpdates true the service saves a copy of all objects and file records, which
        // abort restores.
        p.start(cntx, true, false);
        part(p, "Part", kept);
        // prepare fails unless start opened a transaction.
        p.prepare(cntx);
        p.commit(cntx);
        String undone = name();
        p.start(cntx, true, false);
        part(p, "Part", undone);
        // abort restores the copy taken at the second start, which already holds the committed
        // part, so only the second part is gone.
        p.abort(cntx);
        assertNotNull(p.lookupTNR(cntx, "Part", kept, "A"));
        assertNull(p.lookupTNR(cntx, "Part", undone, "A"));
    }

    @Test
    public void createAndLookupTNRGiveRealNames() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        ffBusinessObject created = part(p, "Sub Assembly", name);
        ffBusinessObject found = p.lookupTNR(cntx, "Sub Assembly", name, "A");
        assertEquals(created.getOid(), found.getOid());
        assertEquals("Sub Assembly", found.getType());
        assertEquals("EC Part", found.getPolicy());
        // The object starts in the first state the schema lists for its policy, whose real name
        // here is Preliminary.
        assertEquals("Preliminary", found.getState());
        assertEquals("creator", found.getOwner());
        // A new object gets each attribute the schema lists for its type, with an empty value.
        assertEquals("", found.attributesAsMap().get("Material"));
        // The copy is a deep copy of the object under a new oid, name and revision, so it keeps
        // the type.
        ffBusinessObject copy = p.createCopy(cntx, created.getOid(), name + "-copy", "B");
        assertNotEquals(created.getOid(), copy.getOid());
        assertEquals("Sub Assembly", p.lookupTNR(cntx, "Sub Assembly", name + "-copy", "B").getType());
    }

    @Test
    public void queryMatchesTypeOwnerWhereAndExpand() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        ffBusinessObject part = part(p, "Part", name);
        part(p, "Sub Assembly", name);
        // Only the Part gets a Weight, so the where clause below finds just that one.
        part.attributesAsMap().put("Weight", "12");
        p.setAttributes(cntx, part);
        // "Pa*" goes through MQL to Part; with expand its subtype Sub Assembly comes too.
        assertEquals(1, p.query(cntx, "Pa*", name, "*", "*", "", false, 0).length);
        assertEquals(2, p.query(cntx, "Pa*", name, "*", "*", "", true, 0).length);
        // "*Assembly" matches the real name Sub Assembly; without expand the Part is left out.
        ffBusinessObject[] assemblies = p.query(cntx, "*Assembly", name, "*", "*", "", false, 0);
        assertEquals(1, assemblies.length);
        assertEquals("Sub Assembly", assemblies[0].getType());
        assertEquals(2, p.query(cntx, "*", name, "*", "creator", "", false, 0).length);
        // No object here belongs to another owner, so the result is empty, not null.
        assertEquals(0, p.query(cntx, "*", name, "*", "Test Engineer", "", false, 0).length);
        // The where clause must have the form attribute[NAME]==VALUE, and the value is compared as
        // a string, so "12" must match exactly.
        ffBusinessObject[] heavy = p.query(cntx, "*", name, "*", "*", "attribute[Weight]==12", false, 0);
        assertEquals(1, heavy.length);
        assertEquals(part.getOid(), heavy[0].getOid());
    }

    @Test
    public void queryNextGivesTheRestInSetsOfTheLimit() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        for (int i = 0; i < 3; i++) {
            p.create(cntx, "Part", name, "R" + i, "EC Part");
        }
        // With limit 2 the first call returns two of the three objects, the next call returns the
        // remaining one, and after that the test expects an empty array.
        assertEquals(2, p.query(cntx, "*", name, "*", "*", "", false, 2).length);
        assertEquals(1, p.queryNext(cntx).length);
        assertEquals(0, p.queryNext(cntx).length);
    }

    @Test
    public void connectAndGetRelationships() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        ffBusinessObject from = part(p, "Sub Assembly", name);
        ffBusinessObject to = part(p, "Part", name);
        ffRelationship rel = p.connect(cntx, "EBOM", from.getOid(), to.getOid());
        assertEquals("EBOM", rel.getType());
        assertEquals(from.getOid(), rel.getFrom());
        // The relationship gets the attributes the schema lists for EBOM, each with an empty
        // value.
        assertTrue(rel.attributesAsMap().containsKey("Quantity"));
        String[] oids = {from.getOid()};
        // "EB*" matches the real name EBOM, and fromTo true matches the relationship by its from
        // end.
        assertEquals(rel.getOid(), p.getRelationships(cntx, oids, "EB*", true)[0].getOid());
        // from is no relationship's to end, so none match; the to end in the next line finds the
        // one.
        assertEquals(0, p.getRelationships(cntx, oids, "*", false).length);
        assertEquals(1, p.getRelationships(cntx, new String[] {to.getOid()}, "*", false).length);
    }

    @Test
    public void getBasicsGivesObjectsAndRelationships() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        ffBusinessObject a = part(p, "Part", name);
        ffBusinessObject b = part(p, "Sub Assembly", name);
        ffRelationship rel = p.connect(cntx, "EBOM", b.getOid(), a.getOid());
        assertEquals("Part", ((ffBusinessObject)p.getBasics(cntx, a.getOid())).getType());
        // The results keep the order of the oids given, an object first and then a relationship,
        // each as its own subclass.
        ffBasics[] list = p.getBasicsList(cntx, new String[] {b.getOid(), rel.getOid()});
        assertEquals(name, ((ffBusinessObject)list[0]).getName());
        assertEquals(a.getOid(), ((ffRelationship)list[1]).getTo());
    }

    @Test
    public void setAttributesAndReadThemBack() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        ffBusinessObject a = part(p, "Sub Assembly", name);
        ffBusinessObject b = part(p, "Part", name);
        a.attributesAsMap().put("Material", "steel");
        p.setAttributes(cntx, a);
        assertEquals("steel", p.getAllAttributes(cntx, a.getOid()).get("Material"));
        assertEquals("steel", p.getSingleAttribute(cntx, a.getOid(), "Material"));
        String[] values = p.getSingleAttributeList(cntx, new String[] {a.getOid(), b.getOid()}, "Weight");
        assertEquals(2, values.length);
        // b's Weight is still the empty value it was created with.
        assertEquals("", values[1]);
        // A service that keeps no sessions refuses the call and its retry alike.
        Field sessions = SimpleAxisServer.class.getDeclaredField("doSessions");
        sessions.setAccessible(true);
        // The field is static, hence the null target; the finally block turns it back on so later
        // tests keep their sessions.
        sessions.set(null, false);
        try {
            // When the retry is refused as well, the provider gives null instead of throwing.
            assertNull(p.getAllAttributes(cntx, a.getOid()));
        } finally {
            sessions.set(null, true);
        }
    }

    @Test
    public void hasAttributeFollowsTheSchema() throws Exception
    {
        ffProvider p = provider();
        ffBusinessObject part = new ffBusinessObject();
        part.setType("Part");
        ffRelationship rel = new ffRelationship();
        rel.setType("EBOM");
        // Answers come from the schema's attribute list for the type or relationship alone; no
        // object is read.
        assertTrue(p.hasAttribute(cntx, part, "Weight"));
        assertFalse(p.hasAttribute(cntx, part, "Material"));
        assertTrue(p.hasAttribute(cntx, rel, "Quantity"));
        assertFalse(p.hasAttribute(cntx, rel, "Unknown"));
    }

    @Test
    public void removeTakesTheRelationshipsAlong() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        ffBusinessObject a = part(p, "Part", name);
        ffBusinessObject b = part(p, "Sub Assembly", name);
        p.connect(cntx, "EBOM", b.getOid(), a.getOid());
        // Removing an object also removes each relationship that has it at either end, so b is
        // left with none.
        p.remove(cntx, a.getOid());
        assertNull(p.lookupTNR(cntx, "Part", name, "A"));
        assertEquals(0, p.getRelationships(cntx, new String[] {b.getOid()}, "*", true).length);
    }

    @Test
    public void checkinInStepsThenCheckout() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        String oid = part(p, "Part", name).getOid();
        // With no override, the schema's first store is named, by its symbolic name.
        assertEquals("store_STORE", p.preCheckin(cntx, oid, null).get("store"));
        Map start = p.checkinStart(cntx, oid, "generic", "drawing.txt", "STORE", null, false);
        FileWriter out = new FileWriter((String)start.get("path"));
        out.write("123");
        out.close();
        // The size is the caller's number, 3 for "123"; the service records it without measuring
        // the file.
        p.checkinEnd(cntx, "STORE", oid, "generic", "drawing.txt", 3, false, null);
        ffFile file = p.getFiles(cntx, oid)[0];
        assertEquals("generic", file.getFormat());
        assertEquals("STORE", file.getStore());
        assertEquals(3, file.getSize());
        Map checkout = p.checkout(cntx, oid, "generic", "drawing.txt", true, null);
        // checkout finds the record by format and file name and points at the same file that
        // checkinStart named.
        assertEquals(start.get("path"), checkout.get("path"));
        assertEquals("creator", p.lookupTNR(cntx, "Part", name, "A").getLocker());
    }

    @Test
    public void failedCheckinEndRecordsNothing() throws Exception
    {
        ffProvider p = provider();
        String oid = part(p, "Part", name()).getOid();
        Map start = p.checkinStart(cntx, oid, "generic", "lost.txt", "STORE", null, false);
        new FileWriter((String)start.get("path")).close();
        // failed true deletes the written file and adds no record.
        p.checkinEnd(cntx, "STORE", oid, "generic", "lost.txt", 0, true, null);
        assertEquals(0, p.getFiles(cntx, oid).length);
        assertFalse(new File((String)start.get("path")).exists());
    }

    @Test
    public void checkinInOneCallThenRemoveFile() throws Exception
    {
        ffProvider p = provider();
        String oid = part(p, "Part", name()).getOid();
        File f = checkinFile(p, oid, "notes.txt");
        // The one-call checkin takes the size from the file already in the object's folder.
        p.checkin(cntx, oid, "generic", "STORE", "notes.txt", f.getPath(), false, null);
        assertEquals(5, p.getFiles(cntx, oid)[0].getSize());
        assertTrue(p.removeFile(cntx, oid, "notes.txt"));
        assertFalse(f.exists());
        // The record is gone after the first removal, so a second gives false.
        assertFalse(p.removeFile(cntx, oid, "notes.txt"));
        assertEquals(0, p.getFiles(cntx, oid).length);
    }

    @Test
    public void userAndPasswordComeFromTheSettingsElseTheContext() throws Exception
    {
        Map settings = new HashMap();
        // authUsername overrides the context's user; with no authPassword set, the password comes
        // from the context.
        settings.put("authUsername", "service");
        ffProvider p = provider(settings);
        assertEquals("service", p.getUser(cntx));
        assertEquals("secret", p.getPassword(cntx));
    }

    @Test
    public void aRefusedCallInitializesAgainAndIsRetried() throws Exception
    {
        // Names already in the settings skip the service's init, so the session is not initialized.
        Map settings = new HashMap();
        // The same schema file the service reads, so these names match what init would have
        // loaded.
        ffNames names = new ffNames(new String(Files.readAllBytes(Paths.get("stubs/schema.txt"))));
        settings.put("ffNames", names);
        ffProvider p = provider(settings);
        String name = name();
        assertEquals(name, part(p, "Part", name).getName());
        // A new ffNames in the settings shows that init ran again before the retry.
        assertNotSame(names, settings.get("ffNames"));
    }

    @Test
    public void deletingVaultCallsNothing() throws Exception
    {
        Map settings = new HashMap();
        // Port 1 on localhost is expected to have nothing listening, so the test relies on no call
        // reaching a service.
        settings.put("serviceURL", "http://localhost:1/nothing");
        ffProvider p = new ffWebServiceProvider();
        p.init(cntx, false, settings, true);
        p.start(cntx, true, true);
        // With deletingVault, create gives null, query gives an empty array, checkout gives an
        // empty map and commit does not throw.
        assertNull(p.create(cntx, "Part", "x", "A", "EC Part"));
        assertEquals(0, p.query(cntx, "*", "*", "*", "*", "", false, 0).length);
        assertTrue(p.checkout(cntx, "oid", "generic", "x", false, null).isEmpty());
        p.commit(cntx);
    }

    @Test
    public void unknownNamesGiveNull() throws Exception
    {
        ffProvider p = provider();
        assertNull(p.lookupTNR(cntx, "Unknown", "x", "A"));
        assertNull(p.create(cntx, "Unknown", "x", "A", "EC Part"));
        // A pattern that matches no type gives null, while a known type with no matches gives an
        // empty array.
        assertNull(p.query(cntx, "Unk*", "*", "*", "*", "", false, 0));
        assertNull(p.getRelationships(cntx, new String[0], "Unk*", true));
        assertNull(p.checkout(cntx, "oid", "unknown", "x", false, null));
    }

    @Test
    public void aRemoteFaultReachesTheCallerAsMxffException() throws Exception
    {
        ffProvider p = provider();
        String name = name();
        part(p, "Part", name);
        try {
            // The service refuses a second object with the same type, name and revision, and its
            // message, which contains "exists", reaches the caller inside an mxffException.
            part(p, "Part", name);
            fail("a second object of the same type, name and revision");
        } catch (mxffException ex) {
            assertTrue(ex.getMessage().contains("exists"));
        }
    }
}
