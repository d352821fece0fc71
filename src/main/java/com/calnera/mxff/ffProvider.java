/*
 * Declares the calls the matrix host makes on a provider: init first, then start, prepare and
 * commit, or abort, around changes, with object, relationship, attribute and file calls in
 * between. Each call takes the host's Context. All except getUser and getPassword may throw.
 * Objects are addressed by oid strings, and type, policy and format names go in and come out as
 * real names.
 */
package com.calnera.mxff;

import java.util.Map;

import matrix.db.Context;

import mxff.ffBasics;
import mxff.ffBusinessObject;
import mxff.ffFile;
import mxff.ffRelationship;

/**
 * The calls through which the matrix host uses a provider. Names in and
 * out are the host's real names.
 */
public interface ffProvider
{
    /**
     * settings is a map the call may fill as well as read; the base class's init leaves the parsed
     * ffNames there under the key "ffNames".
     */
    void init(Context cntx, boolean updateSchema, Map settings, boolean deletingVault) throws Exception;
    void reInit(Context cntx) throws Exception;
    void start(Context cntx, boolean doUpdates, boolean deletingVault) throws Exception;
    void prepare(Context cntx) throws Exception;
    void commit(Context cntx) throws Exception;
    void abort(Context cntx) throws Exception;
    /**
     * The test expects null when no object has that type, name and revision.
     */
    ffBusinessObject lookupTNR(Context cntx, String ffType, String name, String rev) throws Exception;
    /**
     * Type, name, revision and owner take glob patterns such as "Pa*"; limit 0 means all at once,
     * and a positive limit leaves the rest for queryNext.
     */
    ffBusinessObject[] query(Context cntx, String ffType, String name, String revision, String owner,
                             String where, boolean expand, int limit) throws Exception;
    ffBusinessObject[] queryNext(Context cntx) throws Exception;
    /**
     * fromTo picks the end that must be one of the oids: true the from end, false the to end.
     */
    ffRelationship[] getRelationships(Context cntx, String[] oids, String ffType, boolean fromTo) throws Exception;
    ffBasics getBasics(Context cntx, String oid) throws Exception;
    ffBasics[] getBasicsList(Context cntx, String[] oids) throws Exception;
    Map getAllAttributes(Context cntx, String oid) throws Exception;
    String getSymbolicName(Context cntx, String ffType, String name) throws Exception;
    String getSingleAttribute(Context cntx, String oid, String attribute) throws Exception;
    String[] getSingleAttributeList(Context cntx, String[] oids, String attribute) throws Exception;
    boolean hasAttribute(Context cntx, ffBasics basics, String attribute) throws Exception;
    void setAttributes(Context cntx, ffBasics basics) throws Exception;
    ffBusinessObject create(Context cntx, String ffType, String name, String revision, String policy) throws Exception;
    ffBusinessObject createCopy(Context cntx, String oid, String name, String revision) throws Exception;
    ffRelationship connect(Context cntx, String ffType, String fromOid, String toOid) throws Exception;
    void remove(Context cntx, String oid) throws Exception;
    ffFile[] getFiles(Context cntx, String oid) throws Exception;
    boolean removeFile(Context cntx, String oid, String file) throws Exception;
    Map checkout(Context cntx, String oid, String format, String file, boolean lock,
                 String storeOverride) throws Exception;
    Map preCheckin(Context cntx, String oid, String storeOverride) throws Exception;
    /**
     * Checkin in steps: checkinStart gives a path, the caller writes the file there, then
     * checkinEnd reports the size, or failed true to record nothing.
     */
    Map checkinStart(Context cntx, String oid, String ffFormat, String file, String ffStore,
                     String storeOverride, boolean append) throws Exception;
    void checkinEnd(Context cntx, String store, String oid, String format, String file, long size,
                    boolean failed, String storeOverride) throws Exception;
    /**
     * Unlike the stepped checkin, path names a file the caller has already written.
     */
    void checkin(Context cntx, String oid, String format, String store, String file, String path,
                 boolean append, String storeOverride) throws Exception;
    String getUser(Context cntx);
    String getPassword(Context cntx);
}
