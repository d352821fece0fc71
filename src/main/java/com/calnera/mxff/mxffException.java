package com.calnera.mxff;

import java.rmi.RemoteException;

/**
 * The exception a provider throws when the remote matrix service reports
 * an error; it wraps the service's RemoteException.
 */
public class mxffException extends Exception
{
    public mxffException(RemoteException ex)
    {
        super(ex.getMessage(), ex);
    }
}
