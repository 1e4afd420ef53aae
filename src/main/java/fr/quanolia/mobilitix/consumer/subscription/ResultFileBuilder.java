/*
 * Single writer thread that moves lines from a queue into one file. Any thread may call addLine;
 * run writes out whatever is queued, flushes, and sleeps a second, repeating until terminate
 * clears running, then drains what is left and closes the file. The file is created or truncated
 * in the constructor, before start.
 */
package fr.quanolia.mobilitix.consumer.subscription;

import java.io.File;
import java.io.PrintWriter;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.IOUtils;

/**
 * Permet d'ecrire les resultats des abonnements
 */
public class ResultFileBuilder extends   Thread {
    
    /**
     * File d'attente d'ecriture
     */
    Queue<String> queue = new LinkedBlockingQueue<>();
    /**
     * PrintWriter(File) creates or truncates the file at once and throws if the path cannot be
     * opened.
     */
    PrintWriter writer = null;
    /**
     * volatile so that terminate, called from another thread, is seen by the run loop.
     */
    private volatile boolean running = false;
    
    /**
     * Constructeur
     */
    
    public ResultFileBuilder(String path) throws Exception  {
        // Creation du fichier reponse
        File file = new File(path);
        writer = new PrintWriter(file);
    }


    /**
     * @param line la ligne a ajouter
     */
    public void addLine(String line) {
        queue.add(line);
    }


    @Override
    public void run() {
        String text = null;
        // running is set on entry to run, so a terminate call that comes before the thread reaches
        // this line does not stop the loop.
        running = true;
        while (running) {
            // Empties the queue completely before sleeping; lines added during the one-second
            // sleep wait until the next pass.
            do {
                text = queue.poll();
                if(text!=null) {
                    writer.println(text);
                }
                writer.flush();
            } while (text != null);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Waiting for writing process to finish");
        
        // The final drain writes lines queued before running was seen as false; close then flushes
        // and closes the file.
        do {
            text = queue.poll();
            if(text!=null) {
                writer.println(text);
            }
        } while (text != null);
        
        this.close();

        System.out.println("Finished!!!!");    
   
    }


    public void terminate() {
        running = false;
    }


    public void close() {
        IOUtils.closeQuietly(writer);        
    }

 
}
