/*
 * Checks two command-line paths of Main. With --list-eth, run in this JVM, it must print exactly
 * the names of the interfaces that are up, neither virtual nor loopback, in NetworkInterface's
 * order, and then return. An out-of-range --ch must end a separate JVM with exit status 1 and a
 * message naming the channel.
 */
package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CommandLineTest {

    @Test
    public void listEthPrintsTheUpInterfacesAndReturns() throws Exception {
        List<String> expected = new ArrayList<>();
        // The lists are compared with assertEquals, so Main must print the same names in the same
        // enumeration order.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isVirtual() && !ni.isLoopback() && ni.isUp()) {
                expected.add(ni.getName());
            }
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[]{"--list-eth"});
        } finally {
            System.setOut(stdout);
        }
        List<String> names = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            // Lines indented by two spaces are taken as details under an interface, so only the
            // name lines are compared.
            if (!line.isEmpty() && !line.startsWith("  ")) {
                names.add(line);
            }
        }
        assertEquals(expected, names);
    }

    @Test
    public void channelOutside5To8ExitsWith1() throws Exception {
        // A child JVM with the same java executable and class path, so the exit status can be read
        // with waitFor.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "--ip", "127.0.0.1", "--ch", "9")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(output, output.contains("Invalid channel number: 9"));
    }
}
