package matrix.db;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the matrix host ADK's MQLCommand, which this project cannot
 * have. It knows one command alone, "list KIND $1": the real names of that
 * kind in the local schema file (system property matrix.schema, default
 * stubs/schema.txt) that match the pattern ('*', '?', comma-separated
 * alternatives), one a line.
 */
public class MQLCommand
{
    private String result = "";

    public boolean executeCommand(Context cntx, String command, String... args)
        throws Exception
    {
        String[] words = command.split(" ");
        if (words.length != 3 || !words[0].equals("list") || !words[2].equals("$1")) {
            throw new Exception("unknown MQL command: " + command);
        }
        String schema = System.getProperty("matrix.schema", "stubs/schema.txt");
        StringBuffer buf = new StringBuffer();
        for (String line : Files.readAllLines(Paths.get(schema))) {
            String[] f = line.split("\\|");
            if (f[0].equals(words[1]) && FileSystems.getDefault()
                    .getPathMatcher("glob:{" + args[0] + "}").matches(Paths.get(f[2]))) {
                buf.append(f[2]).append("\n");
            }
        }
        result = buf.toString();
        return true;
    }

    public String getResult()
    {
        return result;
    }
}
