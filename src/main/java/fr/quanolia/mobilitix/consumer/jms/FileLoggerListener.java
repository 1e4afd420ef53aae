/*
 * Saves each received TextMessage as a file in a folder named after the queue, beneath folderName,
 * and ignores other message types. The constructor creates that folder and an XML parser with
 * external entities turned off. onMessage parses the text, uses a SubscriptionRef found by XPath
 * as the file name prefix, and otherwise picks a fixed prefix by searching the raw text. It
 * appends a timestamp and nanoTime, makes sure the resolved path stays inside the queue folder,
 * and writes the text. Any failure is printed and that message is not written.
 */
package fr.quanolia.mobilitix.consumer.jms;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FileLoggerListener implements MessageListener {

    /**
     * Absolute path, so it matches only when the document root is StopMonitoringServiceDelivery.
     */
    private static final String SUBSCRIPTION_REF_PATH = "/StopMonitoringServiceDelivery/StopMonitoringDelivery/SubscriptionRef";
    /**
     * These three are searched as plain substrings of the raw text, not evaluated as XPath.
     */
    private static final String CHECKSTATUS_REF_PATH = "CheckStatusResponseMessage";
    private static final String SUB_REQUEST_REF_PATH = "SubscriptionResponse";
    private static final String TERMINATE_REF_PATH = "TerminateSubscriptionResponse";
    
    public String folderName;
    public String queueName;
    private File queueFolder;
    DocumentBuilder builder;
    
    public FileLoggerListener(String folderName, String queueName) throws IOException {
        super();
        this.folderName = folderName;
        this.queueName = queueName;
        // For example folderName "out" and queueName "q.A" give out/q.A; forceMkdir creates
        // missing parents and throws an IOException if a plain file is in the way.
        queueFolder = new File(new File(folderName), queueName); // Creation du repertoire
        FileUtils.forceMkdir(queueFolder);
        // Analyseur d'evenement
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // If configuration fails, builder stays null, so every later parse throws a
        // NullPointerException, which onMessage catches and prints.
        try {
            // Desactivation des entites externes
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references stay as nodes in the tree rather than being replaced by their
            // expanded text.
            builderFactory.setExpandEntityReferences(false);
            builder = builderFactory.newDocumentBuilder();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onMessage(Message message) {
        if(message instanceof TextMessage) {
            TextMessage tMessage = (TextMessage) message; // Cast en TextMessage
            XPath xPath = XPathFactory.newInstance().newXPath(); 
            PrintWriter pw = null;
            try {
                InputSource is = new InputSource();
                // Lecture du contenu pour determiner le nom du fichier
                Document document = null; 
                String txt =  tMessage.getText();
                is.setCharacterStream(new StringReader(txt));
                // Text that is not well-formed XML throws here, so no file is written for that
                // message.
                document = builder.parse(is);
                String fileName = null;

                // Cas de reponse d'un abonnement SXA --> Sauvegarde contexte : requestor
                String subref = xPath.compile(SUBSCRIPTION_REF_PATH).evaluate(document);
                // For example subref "S1" gives "S1--" followed by the timestamp, the nanos and
                // ".xml". The value comes from the message, so resolveInQueueFolder checks where
                // it leads.
                if(StringUtils.isNotBlank(subref)) {
                    fileName = subref + "--" + convertFromNano() +".xml";
                } else {
                    if(txt.indexOf(CHECKSTATUS_REF_PATH)!=-1) {
                        fileName = "checkstatusresp--" + convertFromNano() +".xml";
                    }
                    else if(txt.indexOf(TERMINATE_REF_PATH)!=-1) {
                        fileName = "unsubscriberesp--" + convertFromNano() +".xml";
                    } 
                    else if(txt.indexOf(SUB_REQUEST_REF_PATH)!=-1) {
                        fileName = "subscriberesp--" + convertFromNano() +".xml";
                    }
                    else { // Cas par defaut.
                        fileName = "other--" + convertFromNano() +".xml";
                    }
                }
                File file = resolveInQueueFolder(fileName);
                // Sauvegarde du message dans un fichier
                pw = new PrintWriter(file);
                pw.write(tMessage.getText());

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closing flushes the buffered text to the file; closeQuietly ignores a null
                // writer when an earlier step failed.
                IOUtils.closeQuietly(pw);
            }
        }
        
    }
    
    
    /**
     * The pattern ends with "-" so that the nanoTime digits appended by convertFromNano are
     * separated from the milliseconds.
     */
    FastDateFormat format = FastDateFormat.getInstance("yyyy-MM-dd-HH-mm-ss-SSS-");
    
    
    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before comparing. The
     * trailing separator on base keeps a sibling folder such as "q.A2" from passing as a child of
     * "q.A". A name like "../x.xml" resolves outside the folder and throws an IOException.
     */
    private File resolveInQueueFolder(String fileName) throws IOException {
        File file = new File(queueFolder, fileName);
        String base = queueFolder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Nom de fichier hors du repertoire de la file : " + fileName);
        }
        return file;
    }
    
    
    /**
     * Returns the current time formatted to milliseconds followed by System.nanoTime(), which
     * tells apart messages saved within the same millisecond.
     */
    protected final String convertFromNano() {

        return format.format(System.currentTimeMillis())+System.nanoTime();
    }
}
