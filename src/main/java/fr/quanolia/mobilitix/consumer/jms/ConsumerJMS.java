/*
 * Reads a properties file named by the single argument, checks that four required keys are
 * present, then connects to an ActiveMQ broker and starts a daemon thread that attaches one
 * message listener to each subscriber queue. The constructor opens and starts the connection and
 * creates the one session all consumers share. run builds each queue name as prefix plus
 * subscriber and asks ListenerFactory for a listener of the configured type. listenerType defaults
 * to LOGGER and can be replaced from jms.listenerType, but only before start. Any configuration or
 * connection error ends the JVM with status 1 through printError.
 */
package fr.quanolia.mobilitix.consumer.jms;

import java.io.FileInputStream;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang.StringUtils;

/**
 * Consommateur generique de TextMessage
 * Lit la configuration dans un fichier 
 *
 */
public class ConsumerJMS extends Thread implements ExceptionListener{

    /**
     * ListenerFactory accepts only "LOGGER" or "COUNTER", case-sensitive; any other value throws
     * inside run when the first queue is being set up.
     */
    private String listenerType = "LOGGER"; // ou COUNTER 
    private String folderName;
    private String brokerUrl;
    private String queuePrefix;
    private String[] subscribers;
    /**
     * A single non-transacted session, created in the constructor, so it exists before run creates
     * consumers on it.
     */
    Session session;
    
    
    /**
     * The connection is opened and started here, so a bad broker URL fails during construction;
     * main catches that and exits through printError.
     */
    public ConsumerJMS(String folderName, String brokerUrl, String queuePrefix, String[] subscribers) throws Exception {
        super();
        this.folderName = folderName;
        this.brokerUrl = brokerUrl;
        this.queuePrefix = queuePrefix;
        this.subscribers = subscribers;
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER", brokerUrl);
        Connection connection = connectionFactory.createConnection();
        // With this object as the exception listener, asynchronous connection errors are only
        // printed by onException.
        connection.setExceptionListener(this);
        connection.start();
        // false means not transacted; AUTO_ACKNOWLEDGE acknowledges each message once its
        // listener's onMessage returns.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }


    public static void main(String[] args) {
        // printError exits the JVM, so args[0] below is only read when there is exactly one
        // argument.
        if(args==null || args.length != 1) {
            printError("Fichier de configuration manquant");
        }
        Properties props = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(args[0])) {
                props.load(in);
            }
            
            // Recuperation de la configuration
            String lfolderName = props.getProperty("output.foldername");
            // isBlank is true for null, empty or whitespace-only values, and each failed check
            // exits at once.
            if(StringUtils.isBlank(lfolderName)) {
                printError("Propri\u00c3\u00a9t\u00c3\u00a9 [output.foldername] manquante");
            }
            String lbrokerUrl = props.getProperty("jms.broker.url");
            if(StringUtils.isBlank(lbrokerUrl)) {
                printError("Propri\u00c3\u00a9t\u00c3\u00a9 [jms.broker.url] manquante");
            }
            String lqueuePrefix = props.getProperty("jms.queue.prefix");
            if(StringUtils.isBlank(lqueuePrefix)) {
                printError("Propri\u00c3\u00a9t\u00c3\u00a9 [jms.queue.prefix] manquante");
            }
            String lsubscriberRefList = props.getProperty("subscriber.ref.list");
            if(StringUtils.isBlank(lsubscriberRefList)) {
                printError("Propri\u00c3\u00a9t\u00c3\u00a9 [subscriber.ref.list] manquante");
            }

            // For example "A;B" gives ["A","B"], and with prefix "q." run listens on "q.A" and
            // "q.B".
            String[] lsubscribers = lsubscriberRefList.split(";");
            ConsumerJMS main  = new ConsumerJMS(lfolderName, lbrokerUrl, lqueuePrefix, lsubscribers);
            String lListenerType = props.getProperty("jms.listenerType");
            // This has to happen before main.start(), because run reads listenerType when it
            // builds the listeners.
            if(StringUtils.isNotBlank(lListenerType)) {
                main.setListenerType(lListenerType);
            }
            main.setDaemon(true);
            main.start(); // Le main lance le Thread
        }
        catch (Exception e) {
            printError(e.getMessage());
        }
    }
    
    
    private void setListenerType(String lListenerType) {
        this.listenerType = lListenerType;
        
    }


    /**
     * Prints the message and the usage line, then exits with status 1, so callers never continue
     * after it.
     */
    private static void printError(String error) {
        System.err.println(error);
        System.err.println(" Usage :  java -jar consumer.jar [fichier_config]");
        // The JVM exits with status 1 after the usage line is printed.
        System.exit(1);
    }


    /**
     * Creates one consumer per subscriber queue on the shared session; messages then arrive on the
     * JMS provider's threads, and the sleep loop only keeps this thread alive. An exception for
     * one subscriber stops the setup of the ones after it and ends run.
     */
    @Override
    public void run() {
        try {
            System.out.println("Consumer listener starting");
            for (String subscriber : subscribers) {
                System.out.println("Le consommateur ecoute le subscriber "+ subscriber );
                String queueName = queuePrefix+subscriber;
                Queue  queue = session.createQueue(queueName);
                MessageConsumer consumer = session.createConsumer(queue);
                // A new listener is built for each queue, so each FileLoggerListener writes into
                // its own folder named after the queue.
                consumer.setMessageListener(ListenerFactory.buildListener(listenerType, folderName, queueName));
            }
            System.out.println("Consumer listener started");
            try {
                // The loop ends only when the thread is interrupted; run then prints the trace and
                // returns.
                while(true) {
                    Thread.sleep(60000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    @Override
    public void onException(JMSException e) {
        // Only prints the error; nothing here reconnects or stops the consumer.
        e.printStackTrace();
        
    }
    

}
