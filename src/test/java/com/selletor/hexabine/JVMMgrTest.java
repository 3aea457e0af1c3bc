/*
 * Drives the manager as a separate process over its line protocol: each test starts it with
 * java(), opens a session with connect() and exchanges lines through send(), which joins
 * multi-line replies into one string. Files in /ffs0/module are deleted before each test, and the
 * manager is killed after each. Tests that restart the manager within one test read back what they
 * committed.
 */
package com.selletor.hexabine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs JVMMgr as its own process, as the README starts it, and talks to it on port 1099.
 */
public class JVMMgrTest {
    static final File module = new File("/ffs0/module");
    static final File log = new File("target/manager.log");
    static String jar;

    Process mgr;
    BufferedReader in;
    OutputStream out;

    /** The test pinclets reach the manager only through this jar. */
    @BeforeClass
    public static void jarPinclets() throws IOException {
        File f = new File("target/pinclets.jar");
        JarOutputStream j = new JarOutputStream(new FileOutputStream(f));
        // Exiter extends Echo, so both classes must be in the jar for Exiter to load.
        for (String c : new String[] {"demo/Echo.class", "demo/Exiter.class"}) {
            j.putNextEntry(new ZipEntry(c));
            j.write(Files.readAllBytes(Paths.get("target/test-classes", c)));
        }
        j.close();
        // The URL needs a scheme, because a bare name such as robot.jar is refused with 502.
        jar = "file:" + f.getAbsolutePath();
    }

    @Before
    public void emptyModule() {
        log.delete();
        module.mkdirs();
        for (File f : module.listFiles())
            f.delete();
    }

    @After
    public void endManager() throws InterruptedException {
        mgr.destroyForcibly().waitFor();
    }

    static Process java(String... args) throws IOException {
        // Four fixed entries come before args, so java("-Dx=1", "Cls", "a") runs java
        // -Djava.library.path=target/native -cp target/classes -Dx=1 Cls a, and JVM options must
        // come before the class name.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Djava.library.path=target/native";
        cmd[2] = "-cp";
        cmd[3] = "target/classes";
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    void startManager() throws Exception {
        mgr = java("com.selletor.hexabine.JVMMgr");
        connect();
    }

    /** Waits for the port and for the previous session to be gone. */
    void connect() throws Exception {
        // Up to 100 tries 100 ms apart, so refused connections while the manager starts up are
        // swallowed and retried.
        for (int i = 0; i < 100; i++) {
            try {
                Socket s = new Socket("127.0.0.1", 1099);
                s.setSoTimeout(20000);
                in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                out = s.getOutputStream();
                // Any other greeting, such as the 440 busy reply while an earlier session is still
                // open, closes this socket and tries again.
                if (in.readLine().startsWith("200 "))
                    return;
                s.close();
            } catch (ConnectException e) {
            }
            Thread.sleep(100);
        }
        throw new IOException("no session on port 1099");
    }

    /** Sends one line; returns the reply's lines, a 211 list without its closing dot. */
    String send(String line) throws IOException {
        out.write((line + "\r\n").getBytes());
        String r = in.readLine();
        // A 211 list runs until a line holding only a dot, which is dropped, so an empty list
        // returns just the status line.
        if (r.startsWith("211 "))
            for (String l; !(l = in.readLine()).equals(".");)
                r += "\n" + l;
        // A line starting with 201- continues the reply, so reading stops at the first line
        // without that mark, as in help, whose last line starts with 201 and a space.
        while (r.substring(r.lastIndexOf('\n') + 1).startsWith("201-"))
            r += "\n" + in.readLine();
        return r;
    }

    @Test
    public void session() throws Exception {
        startManager();
        // Only one session at a time: while the first is open, the second connection gets 440.
        Socket second = new Socket("127.0.0.1", 1099);
        assertEquals("440 GIGABINE Pinclet Manager is busy. Sorry.",
            new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
        assertEquals("261 Pinclet 1.01", send("VERSION"));
        String help = send("help");
        for (String h : new String[] {"ORDER", "URL", "PINCLET", "PROP"})
            assertTrue(help, help.contains("201- " + h + "("));
        assertTrue(help, help.endsWith("\n201 USER PASS VERSION HELP QUIT REBOOT"));
        assertEquals("501 Unknown command.", send("jump"));
        assertEquals("501 Unknown command.", send("prop jump"));
        assertEquals("211 List follows.", send("list"));
        // Sending user starts a login; after the wrong pass, both list, which was answered before,
        // and reboot get 401.
        assertEquals("334 Password required.", send("user robot"));
        assertEquals("530 login incorrect.", send("pass robot"));
        assertEquals("401 please login.", send("list"));
        assertEquals("401 please login.", send("reboot"));
        assertEquals("209 bye.", send("quit"));
        // A new session after quit is not locked, so reboot succeeds and the manager exits with
        // 91.
        connect();
        assertEquals("209 rebooting...", send("reboot"));
        assertEquals(91, mgr.waitFor());
    }

    @Test
    public void pincletsStartWithArgumentsStopListPowerdown() throws Exception {
        startManager();
        assertEquals("201 ok.", send("url add " + jar));
        // Without an argument, Echo.init asks for argument 0 and throws; the 406 reply names the
        // exception.
        assertTrue(send("start demo.Echo").startsWith("406 init() throws exception:java.lang.ArrayIndexOutOfBoundsException"));
        assertEquals("201 ok.", send("start demo.Echo hello"));
        assertEquals("404 Already started.", send("pinclet start demo.Echo again"));
        // Two leading spaces mark a started pinclet, and a dash marks one that is not started, as
        // after powerdown or after a start() that threw.
        assertEquals("211 List follows.\n  demo.Echo", send("list"));
        assertEquals("201 ok.", send("pinclet stop demo.Echo"));
        assertEquals("402 Designated Pinclet is not started.", send("stop demo.Echo"));
        assertEquals("201 ok.", send("start demo.Echo world"));
        assertEquals("201 ok.", send("powerdown"));
        assertEquals("211 List follows.\n- demo.Echo", send("pinclet list"));
        String props = send("prop systemlist");
        // init=hello together with start=world shows that init ran only at the first successful
        // start, and the restart with world ran only start; the surrounding newlines make each
        // entry match a whole line.
        for (String p : new String[] {"init=hello", "stop=hello", "start=world", "powerdown=world"})
            assertTrue(props, props.contains("\necho." + p + "\n"));
    }

    @Test
    public void pincletExitIsRefused() throws Exception {
        startManager();
        send("url add " + jar);
        // System.exit in start() comes back as a SecurityException, and the version reply
        // afterwards shows the manager still answers.
        assertEquals("401 start() throws exception:java.lang.SecurityException", send("start demo.Exiter x"));
        assertEquals("211 List follows.\n- demo.Exiter", send("list"));
        assertEquals("261 Pinclet 1.01", send("version"));
    }

    @Test
    public void urlCommitDiscardAndSessionEnd() throws Exception {
        startManager();
        assertEquals("502 Malformed URL:robot.jar", send("url add robot.jar"));
        send("url add " + jar);
        assertEquals("201 ok.", send("url commit"));
        assertEquals(jar + "\r\n", new String(Files.readAllBytes(Paths.get(JVMFiles.url_file))));
        send("url add file:/robot/x.jar");
        assertEquals("201 ok.", send("url discard"));
        assertEquals("211 List follows.\n" + jar, send("url list"));
        // The delete is never committed, and the next session's list still holds the jar, so
        // uncommitted changes end with the session.
        send("url delete " + jar);
        send("quit");
        connect();
        assertEquals("211 List follows.\n" + jar, send("url list"));
    }

    @Test
    public void orderCommitStartsPincletsAtNextStart() throws Exception {
        startManager();
        send("url add " + jar);
        send("url commit");
        // Index 0 is valid on an empty list, and the words after the class name become the
        // pinclet's arguments.
        assertEquals("201 ok.", send("order insert 0 demo.Echo boot"));
        assertEquals("211 List follows.\ndemo.Echo boot", send("order list"));
        assertEquals("201 ok.", send("order commit"));
        send("reboot");
        mgr.waitFor();
        startManager();
        // After the restart, the committed url and order start demo.Echo with boot, and the init
        // log records the end of startup.
        assertEquals("211 List follows.\n  demo.Echo", send("list"));
        assertTrue(send("prop systemlist").contains("\necho.start=boot\n"));
        assertTrue(new String(Files.readAllBytes(Paths.get(JVMFiles.init_log))).contains("[Initalization finished]"));
    }

    @Test
    public void propEscapesCommitDiscard() throws Exception {
        startManager();
        assertEquals("201 ok.", send("prop add k a\\sb\\tc\\nd\\re\\\\f\\u00e9"));
        String k = "211 List follows.\nk=a\\sb\\tc\\nd\\re\\\\f\\u00E9";
        assertEquals(k, send("prop list"));
        assertEquals("201 ok.", send("prop commit"));
        send("prop delete k");
        send("prop add j v");
        assertEquals("201 ok.", send("prop discard"));
        assertEquals(k, send("prop list"));
        assertTrue(send("prop systemlist").contains("\njava.version="));
    }

    @Test
    public void pdNotifierShutsDown() throws Exception {
        startManager();
        int rc = 2;
        // PdNotifier returns 2 when run with no manager, as checked after shutdown, so up to 50
        // runs are tried until it gives another code.
        for (int i = 0; i < 50 && rc == 2; i++)
            rc = java("com.selletor.hexabine.PdNotifier").waitFor();
        assertEquals(0, rc);
        assertEquals(92, mgr.waitFor());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("LED 000f000f"));
        assertEquals(2, java("com.selletor.hexabine.PdNotifier").waitFor());
    }

    @Test
    public void errorReplies() throws Exception {
        startManager();
        assertEquals("501 start takes one argument [Class name of Pinclet].", send("start"));
        assertEquals("401 No such class.", send("start demo.Nope"));
        assertEquals("504 Designated class is not a subclass of Pinclet.", send("start java.lang.String"));
        assertEquals("502 one is not a number", send("order insert one demo.Echo"));
        // On an empty list, insert accepts only index 0 and delete accepts none, so both indexes
        // here exceed the region.
        assertEquals("503 1 exceeds region", send("order insert 1 demo.Echo"));
        assertEquals("503 0 exceeds region", send("order delete 0"));
        assertEquals("501 prop add takes two arguments [KEY, VALUE]", send("prop add k"));
    }
}
