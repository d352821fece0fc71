package com.calnera.mxff;

import java.util.Map;

import matrix.db.Context;

/**
 * What all service providers share: loading the names of the schema.
 */
public abstract class ffServiceProviderBase
{
    /**
     * Parse the schema text into an ffNames and save it in the settings
     * as "ffNames".
     *
     * @param cntx          -- The context input parameter.
     * @param settings      -- The settings that receive the names.
     * @param updateSchema  -- True when the schema was read again.
     * @param schema        -- The schema text.
     */
    public void init(Context cntx, Map settings, boolean updateSchema, String schema)
        throws Exception
    {
        settings.put("ffNames", new ffNames(schema));
    }
}
