package hr.galbelix.toolbox;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.Socket;

/* Starts the stand-in server (stubs/server) as its own JVM for a test class or the start, and stops it after */
public class StandIn extends ExternalResource {

    private final String newest;
    private final File apk;
    private Process process;

    public StandIn(String newest, File apk) {
        this.newest = newest;
        this.apk = apk;
    }

    @Override
    protected void before() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java",
                "target/stub-server.p12", newest, apk.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        // Polls up to 300 times, 100 ms apart, so about 30 seconds plus connect time. Any TCP
        // connection on port 443 counts as ready, and the loop ends early if the child JVM exits.
        for (int i = 0; i < 300 && process.isAlive(); i++) {
            try (Socket socket = new Socket("toolbox.example", 443)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start");
    }

    @Override
    protected void after() {
        // Waiting for the process to exit means port 443 is released before any later start.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }
}
