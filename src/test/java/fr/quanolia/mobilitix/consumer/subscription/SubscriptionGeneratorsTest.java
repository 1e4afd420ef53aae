/*
 * Runs the HCPA service from stubs/HcpaService.java once as a child JVM on a free loopback port,
 * learns its URL from its first output line, and collects the rest of its output in serviceLog.
 * Tests then run HCPASubscriptionGenerator or TerminateSubscriptionGenerator through main, using a
 * config and a three-stop file written to a temporary folder. Output files are read by polling,
 * and each generator line is matched against what the service printed. serviceLog grows across
 * tests, but every ref the service hands out is new, so a lookup by ref finds one entry.
 */
package fr.quanolia.mobilitix.consumer.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.UnixOperatingSystemMXBean;

import fr.quanolia.mobilitix.consumer.tools.HttpSender;

/**
 * Runs both generators through their main against the HCPA stand-in (stubs/HcpaService.java),
 * started on a free loopback port.
 */
class SubscriptionGeneratorsTest {

    private static Process service;
    private static String url;
    /**
     * Synchronized because the reader thread adds to it while test threads search it.
     */
    private static final List<String> serviceLog = Collections.synchronizedList(new ArrayList<>());

    @TempDir
    Path dir;

    @BeforeAll
    static void startService() throws Exception {
        // Runs the source file directly with the JDK running the tests; the relative stubs path
        // needs the project root as working folder.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Merging stderr sends stack traces to the same log, and that single pipe is drained by
        // the reader thread.
        service = new ProcessBuilder(java, "stubs/HcpaService.java", "0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(service.getInputStream()));
        // Blocks until the service prints its first line; it is null if the process exits first.
        String first = reader.readLine();
        assertTrue(first != null && first.startsWith("HCPA stand-in listening on http://"), first);
        url = first.substring(first.indexOf("http://")) + "cxf/hcpa/1.0";
        Thread logReader = new Thread(() -> reader.lines().forEach(serviceLog::add));
        // A daemon thread, so it never keeps the test JVM from exiting.
        logReader.setDaemon(true);
        logReader.start();
    }

    @AfterAll
    static void stopService() {
        service.destroy();
    }

    private Path conf(String mode, String subscribers, int count) throws Exception {
        Path stops = dir.resolve("stops.txt");
        // The tests expect only S1, S2 and S3 from this file: the comment line, the blank line and
        // "first stop" after S1 add no stop.
        Files.writeString(stops, "# stops\nS1 first stop\nS2\n\nS3\n");
        Path conf = dir.resolve("hcpa.conf");
        Files.writeString(conf, "subscription.mode=" + mode + "\n"
                + "subscription.soap.threadcount=2\n"
                + "subscription.soap.count=" + count + "\n"
                + "subscription.soap.url.list=" + url.substring("http://".length(), url.indexOf("/cxf")) + "\n"
                + "subscription.soap.url.template=http://${url}/cxf/hcpa/1.0\n"
                + "nb.pat.per.sub=2\n"
                + "subscriber.list=" + subscribers + "\n"
                + "pat.filename=" + stops.toString().replace('\\', '/') + "\n");
        return conf;
    }

    /** The writer flushes within a second of the end of main. */
    private static List<String> waitForLines(Path file, int count) throws Exception {
        // Returns after 10 s even with too few lines; callers then fail on the size. The sort
        // removes the order in which the two sender threads finished.
        long end = System.currentTimeMillis() + 10000;
        while ((!Files.exists(file) || Files.readAllLines(file).size() < count) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        List<String> lines = Files.readAllLines(file);
        Collections.sort(lines);
        return lines;
    }

    private List<String> subscribe(String subscribers, int count) throws Exception {
        Path out = dir.resolve("subscriptions.txt");
        HCPASubscriptionGenerator.main(new String[] { "-c", conf("soap-only", subscribers, count).toString(), "-o", out.toString() });
        // "SUB1,SUB2" with count 2 waits for 2 × 2 = 4 lines.
        return waitForLines(out, count * subscribers.split(",").length);
    }

    @Test
    void subscriptionWritesOneOkLinePerRequestWithTheStopsInRotation() throws Exception {
        List<String> lines = subscribe("SUB1,SUB2", 2);

        assertEquals(4, lines.size());
        List<String> stopsPerSubscriber = new ArrayList<>();
        for (String line : lines) {
            // Each line is url;OK;subscriber;SubscriptionRef.
            String[] fields = line.split(";");
            assertEquals(List.of(url, "OK"), List.of(fields[0], fields[1]), line);
            String logged = "subscribed " + fields[3] + " for " + fields[2] + " to ";
            String entry = serviceLog.stream().filter(l -> l.startsWith(logged)).findFirst().orElseThrow();
            stopsPerSubscriber.add(fields[2] + ":" + entry.substring(logged.length()));
        }
        // Requests 0 to 3 alternate between the subscribers; each takes two stops from its index on.
        Collections.sort(stopsPerSubscriber);
        // Request 0 gives SUB1 S1,S2, request 1 SUB2 S2,S3, request 2 SUB1 S3,S1 (wrapping back to
        // S1), and request 3 SUB2 S1,S2.
        assertEquals(List.of("SUB1:S1,S2", "SUB1:S3,S1", "SUB2:S1,S2", "SUB2:S2,S3"), stopsPerSubscriber);
    }

    @Test
    void terminateSendsOneRequestPerOkLine() throws Exception {
        List<String> subscriptions = subscribe("SUB1", 3);
        Path in = dir.resolve("terminate-in.txt");
        List<String> input = new ArrayList<>(subscriptions);
        input.add(url + ";KO;SUB1");
        input.add(url + ";OK;SUB1;UNKNOWN");
        Files.write(in, input);
        Path out = dir.resolve("terminations.txt");

        TerminateSubscriptionGenerator.main(new String[] { "-c", conf("soap-only", "SUB1", 1).toString(), "-i", in.toString(), "-o", out.toString() });

        List<String> expected = new ArrayList<>(subscriptions);
        expected.add(url + ";KO;SUB1");
        Collections.sort(expected);
        // Four lines are expected: the three subscriptions and the KO line, which comes out
        // unchanged. The UNKNOWN ref, which the service answers without a ref, adds none.
        assertEquals(expected, waitForLines(out, 4));
        for (String line : subscriptions) {
            String ref = line.split(";")[3];
            assertTrue(serviceLog.contains("terminated " + ref + " of SUB1"), ref);
        }
    }

    @Test
    void unknownModeWritesNoOutput() throws Exception {
        Path out = dir.resolve("never.txt");
        HCPASubscriptionGenerator.main(new String[] { "-c", conf("soap-and-more", "SUB1", 1).toString(), "-o", out.toString() });
        // The output path is also the input path here, and it does not exist; neither run may
        // create it.
        TerminateSubscriptionGenerator.main(new String[] { "-c", conf("soap-and-more", "SUB1", 1).toString(), "-i", out.toString(), "-o", out.toString() });
        assertFalse(Files.exists(out));
    }

    @Test
    void runsThatSendNothingLeaveNoWriterRunning() throws Exception {
        Path conf = conf("soap-only", "SUB1", 1);
        // Without pat.filename the subscription run has no stops, and the terminate run reads a
        // file that is not there.
        Files.writeString(conf, Files.readString(conf).replaceAll("pat.filename=.*\n", ""));
        HCPASubscriptionGenerator.main(new String[] { "-c", conf.toString(), "-o", dir.resolve("a.txt").toString() });
        TerminateSubscriptionGenerator.main(new String[] { "-c", conf.toString(), "-i", dir.resolve("missing.txt").toString(), "-o", dir.resolve("b.txt").toString() });

        long end = System.currentTimeMillis() + 5000;
        while (writerAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(writerAlive());
    }

    private static boolean writerAlive() {
        // Looks for any live thread of type ResultFileBuilder, including writers left by earlier
        // tests; the loop above gives them 5 s to end.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ResultFileBuilder);
    }

    @Test
    void refusedRequestsLeaveNoConnectionOpen() {
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++) {
            // "<Other/>" is no SOAP envelope, so the service answers 400, and the test expects
            // HttpSender to throw.
            assertThrows(RuntimeException.class, () -> new HttpSender(url).send("<Other/>"));
        }
        // A descriptor kept open per request would add about 50; the limit of 25 leaves room for
        // the JVM's own files.
        assertTrue(os.getOpenFileDescriptorCount() - before < 25);
    }
}
