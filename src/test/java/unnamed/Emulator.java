/*
 * Starts, once per JVM, a local game server process and a headless MicroEmulator running
 * room.GLWorld, and gives tests polling helpers. The server's port goes into a temporary JAD as
 * Game-Server so that the MIDlet connects there.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: one headless MicroEmulator running room.GLWorld, and the stand-in game server of stubs/ on a
 * free loopback port named by the JAD setting Game-Server. Both are started once for the whole test run.
 */
final class Emulator {
    static int port;
    static Process server;
    private static boolean started;

    static synchronized void start() throws Exception {
        // started is set before either launch, so a failed start is not retried by later calls.
        if (started) {
            return;
        }
        started = true;
        startServer();
        File jad = File.createTempFile("junqi", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Junqi, , room.GLWorld\nMIDlet-Name: Junqi\nMIDlet-Vendor: Junqi\nMIDlet-Version: 1.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "Game-Server: socket://127.0.0.1:" + port + "\n");
        out.close();
        // The system class loader makes the MIDlet's classes the same ones the tests use, so
        // UiHelper.world here is the MIDlet's own.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad",
                jad.getPath(), "room.GLWorld"});
        waitFor(new Check() {
            public boolean done() {
                return UiHelper.world != null && UiHelper.world.display != null && current() != null;
            }
        });
    }

    static void startServer() throws Exception {
        // Binding port 0 picks a free port, which is closed again so the server process can bind
        // it.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        server = new ProcessBuilder("java", "stubs/GameServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        // Tries to connect up to 200 times, 100 ms apart, about 20 s in all.
        for (int i = 0; i < 200; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start");
    }

    static Displayable current() {
        return UiHelper.world.display.getCurrent();
    }

    interface Check {
        boolean done();
    }

    /** Waits up to 15 s for the check; fails otherwise. */
    static void waitFor(Check check) throws InterruptedException {
        // 150 checks at 100 ms make the 15 s; a check that is already true returns without
        // sleeping.
        for (int i = 0; i < 150; i++) {
            if (check.done()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }
}
