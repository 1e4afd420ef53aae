/*
 * Maps a listener type name to a new listener: "LOGGER" gives a FileLoggerListener and "COUNTER" a
 * CounterListener, matched case-sensitively; any other value, null included, throws a
 * RuntimeException.
 */
package fr.quanolia.mobilitix.consumer.jms;

import javax.jms.MessageListener;

public class ListenerFactory {

    
    public static final MessageListener buildListener(String listenerType, String folderName, String queueName) throws Exception {
        
        if("LOGGER".equals(listenerType)) {
            return new FileLoggerListener(folderName, queueName);
        }
        else if("COUNTER".equals(listenerType)) {
            return new CounterListener(folderName, queueName);
        }
        else {
            throw new RuntimeException("Unknown listener type = "+listenerType); // Erreur fonctionnelle
        }
    }
    
}
