/*
 * Counts every received message, of any JMS type, under the queue name given at construction by
 * calling the shared CountAggregator, which starts its printing thread on first use.
 */
package fr.quanolia.mobilitix.consumer.jms;

import java.io.IOException;

import javax.jms.Message;
import javax.jms.MessageListener;

public class CounterListener implements MessageListener {

    
    public String queueName;
    
    public CounterListener(String folderName, String queueName) throws IOException {
        super();
        this.queueName = queueName;
    }
    
    @Override
    public void onMessage(Message message) {
        CountAggregator.getInstance().addMessage(queueName);
    }

}
