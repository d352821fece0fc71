package com.calnera.mxff;

/**
 * What the matrix service reports when it is called before it was
 * initialized; the provider then initializes again and retries.
 */
public class NotInitializedException extends Exception
{
    public NotInitializedException(String message)
    {
        super(message);
    }
}
