// Stand-in for the DB server that names the fleet portal's address: listens on port 1978 and answers
// the line "*ANDROID" with one word "OK|<host>:<port>#" for the portal it was started with.
// Start it with: java stubs/DbServer.java <portal host> <portal port>
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class DbServer {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/DbServer.java <portal host> <portal port>");
            System.exit(2);
        }
        try (ServerSocket server = new ServerSocket(1978)) {
            System.out.println("DB server listening on port 1978 for portal " + args[0] + ":" + args[1]);
            while (true) {
                try (Socket client = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    if ("*ANDROID".equals(line)) {
                        new PrintStream(client.getOutputStream(), true).println("OK|" + args[0] + ":" + args[1] + "#");
                    }
                }
            }
        }
    }
}
