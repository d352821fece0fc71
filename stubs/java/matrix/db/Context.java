package matrix.db;

/**
 * Stand-in for the matrix host ADK's Context, which this project cannot
 * have: the user and password the host runs as, and its trace output.
 */
public class Context
{
    private String user;
    private String password;

    public Context(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public String getUser() { return user; }
    public String getPassword() { return password; }

    public void printTrace(String type, String text)
    {
        System.err.println(type + ": " + text);
    }
}
