/*
 * Starts one in-memory ActiveMQ broker on a loopback port for the whole class, then has each test
 * write a properties file into its own temporary folder and call ConsumerJMS.main with it. The
 * test then sends text messages to queues named by a prefix plus the subscriber refs A and B, and
 * polls until the effect shows: files in the output folder, counts in CountAggregator's private
 * map, or a line on System.err. The class never stops the consumers it starts, so each test uses
 * its own queue prefix to keep its messages apart.
 */
package fr.quanolia.mobilitix.consumer.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ConsumerJMS through its main, as java -jar does, against an embedded broker on loopback.
 */
class ConsumerJMSTest {

    /**
     * Shared by every test; startBroker must run before send or startConsumer can reach it.
     */
    private static BrokerService broker;
    private static String brokerUrl;

    @TempDir
    Path dir;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        // The broker keeps messages in memory only, so every run starts with empty queues.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        broker.waitUntilStarted();
        brokerUrl = broker.getTransportConnectors().get(0).getConnectUri().toString();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * With A;B as refs, prefix "LOG." gives the queues LOG.A and LOG.B. The returned folder may
     * not exist yet when main returns.
     */
    private Path startConsumer(String prefix, String listenerType) throws Exception {
        Path output = dir.resolve("out");
        Path conf = dir.resolve("consumer.properties");
        // Backslashes become slashes because, if the file is read as Java properties, a backslash
        // would be taken as an escape.
        Files.writeString(conf, "output.foldername=" + output.toString().replace('\\', '/') + "\n"
                + "jms.broker.url=" + brokerUrl + "\n"
                + "jms.queue.prefix=" + prefix + "\n"
                + "subscriber.ref.list=A;B\n"
                + "jms.listenerType=" + listenerType + "\n");
        ConsumerJMS.main(new String[] { conf.toString() });
        return output;
    }

    private static void send(String queue, String... texts) throws Exception {
        // Each call opens and closes its own connection; the finally block closes it even when a
        // send throws.
        Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue(queue));
            for (String text : texts) {
                producer.send(session.createTextMessage(text));
            }
        } finally {
            connection.close();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 10 s, then checks once more so that a timeout fails with
        // the message below.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
    }

    private static String notification(String ref) {
        return "<StopMonitoringServiceDelivery><StopMonitoringDelivery><SubscriptionRef>" + ref
                + "</SubscriptionRef></StopMonitoringDelivery></StopMonitoringServiceDelivery>";
    }

    @Test
    void loggerSavesEachMessageUnderItsQueueNamedByItsContent() throws Exception {
        Path output = startConsumer("LOG.", "LOGGER");
        File queueFolder = output.resolve("LOG.A").toFile();
        String notification = notification("HCPA-1");
        // The escaping ref comes first: once the later messages are saved, it has been handled.
        send("LOG.A", notification("../x"), notification,
                "<CheckStatusResponseMessage/>",
                "<SubscriptionResponse/>",
                "<TerminateSubscriptionResponse/>",
                "<Other/>");
        // list() gives null until the consumer has created the folder. Five files for six messages
        // means the "../x" one produced none.
        waitFor(() -> queueFolder.list() != null && queueFolder.list().length == 5);

        Map<String, String> contentPerPrefix = new TreeMap<>();
        for (File file : queueFolder.listFiles()) {
            assertTrue(file.getName().endsWith(".xml"), file.getName());
            // The part before "--" is kept, so "HCPA-1--….xml" is filed under "HCPA-1".
            contentPerPrefix.put(file.getName().split("--")[0], Files.readString(file.toPath()));
        }
        // TreeMap sorts the keys, and uppercase "HCPA-1" comes before the lowercase type names.
        assertEquals(List.of("HCPA-1", "checkstatusresp", "other", "subscriberesp", "unsubscriberesp"),
                new ArrayList<>(contentPerPrefix.keySet()));
        assertEquals(notification, contentPerPrefix.get("HCPA-1"));
        assertEquals("<TerminateSubscriptionResponse/>", contentPerPrefix.get("unsubscriberesp"));
        // Only the two queue folders stand in the output folder: "../x" wrote nothing beside them.
        String[] names = output.toFile().list();
        Arrays.sort(names);
        assertArrayEquals(new String[] { "LOG.A", "LOG.B" }, names);
    }

    @Test
    void counterCountsTheMessagesOfEachQueue() throws Exception {
        startConsumer("CNT.", "COUNTER");
        send("CNT.A", "<a/>", "<b/>", "<c/>");
        send("CNT.B", "<d/>", "<e/>");

        // Reads the singleton's private map by reflection; the test sees it live while the
        // listener threads update it.
        Field field = CountAggregator.class.getDeclaredField("counters");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Integer> counters = (Map<String, Integer>) field.get(CountAggregator.getInstance());
        waitFor(() -> counters.getOrDefault("CNT.A", 0) >= 3 && counters.getOrDefault("CNT.B", 0) >= 2);
        // The extra wait lets any surplus delivery be counted: a duplicate would turn CNT.A's 3
        // into 4 and fail the check below.
        Thread.sleep(500);
        assertEquals(3, counters.get("CNT.A"));
        assertEquals(2, counters.get("CNT.B"));
    }

    @Test
    void unknownListenerTypeIsReportedAndNothingIsSaved() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            Path output = startConsumer("BAD.", "FOO");
            send("BAD.A", notification("HCPA-2"));
            waitFor(() -> captured.toString().contains("Unknown listener type = FOO"));
            Thread.sleep(500);
            // Passes if the output folder was never made or stays empty after a message had half a
            // second to be written.
            assertTrue(!output.toFile().exists() || output.toFile().list().length == 0);
        } finally {
            System.setErr(err);
        }
    }
}
