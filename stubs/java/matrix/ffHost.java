/*
 * Stand-in for the matrix host, which this project cannot have: the short example that does the
 * host's part. It creates the provider, inits it and calls its jobs, printing what each returns.
 * Arguments: the service URL (default: the WSDL's address), then settings as NAME=VALUE
 * (authUsername, authPassword, timeout; server.NAME goes into the "server" map).
 */
package matrix;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import com.calnera.mxff.ffProvider;
import com.calnera.mxff.ffWebServiceProvider;

import mxff.ffBusinessObject;
import mxff.ffFile;
import mxff.ffRelationship;

public class ffHost
{
    public static void main(String[] args) throws Exception
    {
        Context cntx = new Context("creator", "");
        Map settings = new HashMap();
        Map server = new HashMap();
        for (int i = 1; i < args.length; i++) {
            String[] nv = args[i].split("=", 2);
            if (nv[0].startsWith("server.")) {
                server.put(nv[0].substring(7), nv[1]);
                settings.put("server", server);
            } else {
                settings.put(nv[0], nv[1]);
            }
        }
        if (args.length > 0) {
            settings.put("serviceURL", args[0]);
        }
        ffProvider provider = new ffWebServiceProvider();
        provider.init(cntx, false, settings, false);
        provider.start(cntx, true, false);

        String name = "P-" + System.currentTimeMillis();
        ffBusinessObject part = provider.create(cntx, "Part", name, "A", "EC Part");
        ffBusinessObject assembly = provider.create(cntx, "Sub Assembly", name, "A", "EC Part");
        print("create", part);
        print("create", assembly);
        part.attributesAsMap().put("Weight", "12");
        provider.setAttributes(cntx, part);
        System.out.println("setAttributes: " + provider.getAllAttributes(cntx, part.getOid()));
        print("connect", provider.connect(cntx, "EBOM", assembly.getOid(), part.getOid()));

        ffBusinessObject[] found = provider.query(cntx, "*", name, "*", "*", "", false, 1);
        while (found.length > 0) {
            for (int i = 0; i < found.length; i++) {
                print("query", found[i]);
            }
            found = provider.queryNext(cntx);
        }
        ffRelationship[] rels = provider.getRelationships(cntx, new String[] {assembly.getOid()}, "*", true);
        for (int i = 0; i < rels.length; i++) {
            print("getRelationships", rels[i]);
        }

        System.out.println("preCheckin: " + provider.preCheckin(cntx, part.getOid(), null));
        Map where = provider.checkinStart(cntx, part.getOid(), "generic", "part.txt", "STORE", null, false);
        System.out.println("checkinStart: " + where);
        String text = "the part's drawing\n";
        FileWriter out = new FileWriter((String)where.get("path"));
        out.write(text);
        out.close();
        provider.checkinEnd(cntx, "STORE", part.getOid(), "generic", "part.txt", text.length(), false, null);
        ffFile[] files = provider.getFiles(cntx, part.getOid());
        for (int i = 0; i < files.length; i++) {
            print("getFiles", files[i]);
        }
        System.out.println("checkout: " + provider.checkout(cntx, part.getOid(), "generic", "part.txt", true, null));
        provider.commit(cntx);
        System.out.println("commit: done");
    }

    private static void print(String job, Object o) throws Exception
    {
        StringBuffer buf = new StringBuffer(job + ":");
        PropertyDescriptor[] props = Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors();
        for (int i = 0; i < props.length; i++) {
            buf.append(" " + props[i].getName() + "=" + props[i].getReadMethod().invoke(o));
        }
        System.out.println(buf);
    }
}
