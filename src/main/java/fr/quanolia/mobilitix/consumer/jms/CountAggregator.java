/*
 * Holds a running message count per queue name in a lazily created singleton, whose daemon thread
 * prints every count once a minute. Counts only grow; nothing resets them between printouts.
 */
package fr.quanolia.mobilitix.consumer.jms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Agregateur des comptages d'evenements. 
 * Tache planifiee
 */
public class CountAggregator extends Thread {

    private static CountAggregator instance = null;
    
    /**
     * synchronized so that concurrent first calls from several listeners create and start only one
     * aggregator thread.
     */
    public static synchronized CountAggregator getInstance() {
        if(instance==null) {
            instance = new CountAggregator();
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }
    private final Map<String, Integer> counters = new ConcurrentHashMap<>();

    
    /**
     * synchronized makes the read, increment and put one step; the concurrent map alone would let
     * two calls both read the same value. A queue's first message stores 1.
     */
    public synchronized void addMessage(String queueName) {
        Integer count = counters.get(queueName);
        if(count==null) {
            count = new Integer(0);
        }
        counters.put(queueName, count.intValue()+1);

    }
    
    @Override
    public void run() {
        System.out.println("Starting Counter Listener");
        while(true) {
            try {
                Thread.sleep(60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nothing is printed until at least one message has been counted.
            if(CollectionUtils.isNotEmpty(counters.keySet())) {
                System.out.println("--------------------------------------");
                for (Map.Entry<String, Integer> e : counters.entrySet()) {
                    System.out.println(e.getKey()+" : "+e.getValue());
                }
            }
        }
    }
    
}
