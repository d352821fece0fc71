package com.calnera.mxff;

import java.rmi.RemoteException;

/**
 * What the matrix service reports when it is called before it was
 * initialized; the provider then initializes again and retries.
 */
public class NotInitializedException extends RemoteException
{
    public NotInitializedException(String message)
    {
        super(message);
    }
}
