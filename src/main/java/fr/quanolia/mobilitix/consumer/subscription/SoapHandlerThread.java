/*
 * Submits soapEventCount rounds of SOAP requests to the given pool, one request for each
 * subscriber in each round. URLs are taken from the list in turn by a global request index. The
 * request body comes from requestBuilder; a blank body skips that request but still advances the
 * index. The pool is shut down in finally, even after an exception, which is how the generator's
 * isTerminated poll detects the end.
 */
package fr.quanolia.mobilitix.consumer.subscription;

import fr.quanolia.mobilitix.consumer.tools.HttpSender;
import fr.quanolia.mobilitix.consumer.tools.RequestBuilder;
import fr.quanolia.mobilitix.consumer.tools.ResponseHandler;
import fr.quanolia.mobilitix.consumer.tools.SoapRunnable;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.StringUtils;

/**
 * Thread de traitement des abonnements SOAP
 */
public class SoapHandlerThread extends Thread {
    
    
    ThreadPoolExecutor soapExecutor;
    int soapEventCount;
    String soapServiceTemplateUrl;
    String[] requesterRefList;
    
    String[]soapUrlList;
    RequestBuilder requestBuilder;
    ResponseHandler responseHandler;
    
    
    
    public SoapHandlerThread(ThreadPoolExecutor soapExecutor, int soapEventCount,
            String soapServiceTemplateUrl, String[] soapUrlList, String[] requesterRefList,
            RequestBuilder requestBuilder, ResponseHandler responseHandler) {
        super();
        this.soapExecutor = soapExecutor;
        this.soapEventCount = soapEventCount;
        this.soapServiceTemplateUrl = soapServiceTemplateUrl;
        this.requesterRefList = requesterRefList;
        this.soapUrlList = soapUrlList;
        this.requestBuilder = requestBuilder;
        this.responseHandler = responseHandler;
    }


    @Override
    public void run() {
        // Global request index across all rounds: with 3 rounds and 2 subscribers it runs from 0
        // to 5.
        int count = 0;
        System.out.println("soapEventCount "+soapEventCount);
        try {
            for(int i=0; i<soapEventCount;i++) {  // Charge
                for (String subscriber : requesterRefList) {
                    String url = buildUrl(count);
                
                    //La requete est rejouable 
                    String file = requestBuilder.getFile(soapEventCount, count, subscriber);
                    if(StringUtils.isNotBlank(file)) {
                        SoapRunnable runnable = new SoapRunnable(new HttpSender(url),
                                responseHandler,
                                file,
                                new String[]{url,subscriber});
                    
                        // If the pool's bounded queue is full, this thread runs the task itself.
                        soapExecutor.execute(runnable);
                    }
                
                    // Incremented even for skipped requests, so URL rotation and the index passed
                    // to getFile stay tied to the request's position.
                    count++;
                }
    
            }
        } finally {
            // No task is submitted after this: the queued ones still run, then the pool terminates.
            soapExecutor.shutdown();
        }

    }


    /**
     * Round-robin choice: with 3 URLs, count 4 picks index 1, and that entry replaces "${url}" in
     * the template.
     */
    private String buildUrl(int count) {
        String url = soapUrlList[count%soapUrlList.length];
        return  StringUtils.replace(soapServiceTemplateUrl, "${url}", url);
    }

}
