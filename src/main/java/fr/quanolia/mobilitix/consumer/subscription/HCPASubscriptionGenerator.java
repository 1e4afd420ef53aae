/*
 * Command-line load generator that sends SOAP subscription requests and writes their results to an
 * output file. main parses the required -c and -o options, loads the properties file and validates
 * it for the chosen mode; that builds the executor(s) and the ResultFileBuilder. It then reads the
 * names listed in pat.filename and calls generate. generate starts the writer thread and a
 * SoapHandlerThread that feeds soapExecutor, and polls every five seconds until the pool has
 * terminated before telling the writer to finish. Only SOAP work is submitted by generate; the JMS
 * settings are read and checked but not used in any submission.
 */
package fr.quanolia.mobilitix.consumer.subscription;

import fr.quanolia.mobilitix.consumer.tools.RequestBuilder;
import fr.quanolia.mobilitix.consumer.tools.ResponseHandler;
import fr.quanolia.mobilitix.consumer.tools.Sender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Generateur de logs d'abonnements
 * Example :
 *  -c C:\dev\SI_FR\SI_FR_simulation\src\main\resources\hcpa-subscription.conf -o C:\dev\SI_FR\result\patList-ok.sub
 *
 */
public class HCPASubscriptionGenerator {

	
	    private Sender sender;
	    ThreadPoolExecutor soapExecutor;
	    ThreadPoolExecutor jmsExecutor;
	    private int jmsEventCount;
	    private String[] jmsUrls;
	    private String jmsRequestQueue;
	    private String jmsRequestResponse;

	    private int soapEventCount;
	    private String[] soapUrls;
	    private String soapServiceTemplateUrl;
		/**
		 * Passed to SubscriptionRequestBuilder together with the names read by buildPatNames.
		 */
		private int nbPatPerSub;

		private ResultFileBuilder resultBuilder; 
	    private String[] subscriberRefList;
	    private String outputFile;

	    
	    /**
	     * @param outputFile le outputFile à modifier
	     */
	    public void setOutputFile(String outputFile) {
	        this.outputFile = outputFile;
	    }
	    
	    
	    /**
	     * Skips blank lines and lines starting with "#", then keeps the trimmed text up to the
	     * first space; for example "  P1 extra" gives "P1". The "#" test runs before trimming, so
	     * "  #x" is kept as "#x".
	     */
	    private List<String> buildPatNames(String _filename) throws Exception {
	        List<String> patNames = new ArrayList<>();
	        BufferedReader br = null;
	        try {
	            // FileReader decodes with the platform default charset; a missing file throws, and
	            // main prints the reason.
	            br = new BufferedReader(new FileReader(new File(_filename)));
	            String strLine;
	            while ((strLine = br.readLine()) != null) {
	                if(StringUtils.isNotBlank(strLine) && !strLine.startsWith("#")) {
	                    strLine = StringUtils.trim(strLine);
	                    if(strLine.indexOf(" ")>=0) {
	                        patNames.add(strLine.substring(0,strLine.indexOf(" ")));
	                    }
	                    else {
	                        patNames.add(strLine);
	                    }
	                }
	                
	            }
	        }
	        finally {
	            IOUtils.closeQuietly(br);
	        }
	        
	        return patNames;
	        
	    }


	
	    public static void main(String[] args) {
	        // create the command line parser
	        Options options = new Options();
	        
	        // Both options are required, so parse throws when either is absent and the hasOption
	        // checks below hold after a successful parse.
	        Option o = new Option( "c", "conf", true, "Chemin vers le fichier de configuration" );
	        o.setRequired(true);
	        options.addOption( o);
	        
	        o = new Option( "o", "output", true, "Fichier de sortie" );
            o.setRequired(true);
            options.addOption( o);


	        CommandLineParser parser = new PosixParser();
	        try {
	            CommandLine cmd = parser.parse( options, args);
	            HCPASubscriptionGenerator generator = new HCPASubscriptionGenerator();
	            
	            Map<String, String> configuration = null;
	            // Recuperation de la configuration 
	            if( cmd.hasOption( "c" ) ) {
	                // On a read error this returns an empty map, and checkConfiguration then fails
	                // with an unknown mode of null.
	                configuration = generator.initConfigurationFromFile(cmd.getOptionValue("c"));
	            }
	            // Recuperation du fichier de sortie 
	            if( cmd.hasOption( "o" ) ) {
	                generator.setOutputFile(cmd.getOptionValue("o"));
	            }
	            // This must come after setOutputFile, because it opens the result file at
	            // outputFile. Its writer thread is started by generate.
	            generator.checkConfiguration(configuration);
	            // Without pat.filename nothing is sent, although checkConfiguration has already
	            // created the output file.
	            if(configuration.containsKey("pat.filename")){
	                String fileName = configuration.get("pat.filename");
	                List<String> patNames = generator.buildPatNames(fileName);
                    generator.generate(patNames);
	            }
	  
	        }
	        catch(Exception exp) {
	            // Errors are only printed; main returns normally whatever failed.
	            exp.printStackTrace();
	            System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
	        }
	    }


		/**
		 * Starts the writer, runs the SOAP load on its own thread and polls every 5 s until the pool
		 * has terminated. Then it tells the writer to drain and stop.
		 */
		private void generate(List<String> patNames) {
		    resultBuilder.start();
		    ResponseHandler responseHandler = new SubscriptionResponseHandler(resultBuilder); // Defini un proxy de traitement des reponse : Dans notre cas, on ecrit en console. On pourrait mettre a jour la base de donnee par exemple
		    RequestBuilder requestBuilder = new  SubscriptionRequestBuilder(this.nbPatPerSub, patNames);
		    // soapExecutor is null in jms-only mode, so no SOAP thread starts and the first poll
		    // reports completion.
		    if(soapExecutor!=null) {
		        SoapHandlerThread thread = 
		                new SoapHandlerThread(soapExecutor, soapEventCount, soapServiceTemplateUrl, soapUrls, 
		                                      subscriberRefList, requestBuilder, responseHandler);
		        thread.start();
		    }
		
		    boolean isCompleted = false;
		    // Tant que le traitement SOAP n'est pas fini, on attend
		    while(!isCompleted) {
		        try {
		            Thread.sleep(5000);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
		        // Five-second granularity: completion is noticed up to five seconds after the last
		        // task finishes.
		        isCompleted = checkSoapCompletion();
		    }
		    // Envoi le signal d'arret au moniteur de Write dans le fichier
		    resultBuilder.terminate();
		}
		
		/**
		 * SoapHandlerThread shuts the pool down after its last submission. Once every task has
		 * run, this nulls the field, so later calls return true at once.
		 */
		private boolean checkSoapCompletion() {
		    if(soapExecutor!=null) {
	            // getTaskCount is an approximate total of submitted tasks, for example "120/500"
	            // midway through a run.
	            System.out.println("Soap Processing :  "+ soapExecutor.getCompletedTaskCount()+"/"+soapExecutor.getTaskCount());
	            boolean res = soapExecutor.isTerminated();
	            if(res) { // On arrete la charge
	                System.out.println("Terminate Soap Processing");
	                this.soapExecutor = null;
	            }
	            return res;
		    }
		    else {
		        return true;
		    }
		}

		/**
		 * The mode must be exactly "dual", "soap-only" or "jms-only"; every check throws an
		 * Exception naming the missing or non-integer key, and main prints it.
		 */
		private void checkConfiguration(Map<String, String> configuration) throws Exception {
		    String requestMode = configuration.get("subscription.mode");
		    if("dual".equals(requestMode)) {
		        checkSoapMode(configuration);
		        checkJmsMode(configuration);
		    }
		    else if("soap-only".equals(requestMode)) {
	            checkSoapMode(configuration);
		    }
		    else if("jms-only".equals(requestMode)) {
                checkJmsMode(configuration);
		    }
		    else {
		        throw new Exception("La valeur du [subscription.mode] n'est pas connu : " + configuration.get("subscription.mode"));
		    }
		
		    // nb.pat.per.sub and subscriber.list are required in every mode, after the
		    // mode-specific keys.
		    this.nbPatPerSub =  getInt("nb.pat.per.sub", configuration);
		    this.subscriberRefList = getArray("subscriber.list", configuration);
		    // initialisation de l'ecrivain de fichier
		    resultBuilder = new ResultFileBuilder(outputFile);
		    
		} 
		
		
		private void checkJmsMode(Map<String, String> configuration) throws Exception {
		    int threadCount = getInt("subscription.jms.threadcount", configuration);
		    
		    // Fixed-size pool of threadCount threads with an unbounded queue; a threadcount of
		    // zero or less makes the constructor throw an IllegalArgumentException.
		    jmsExecutor = new ThreadPoolExecutor(threadCount, threadCount,
		            10, TimeUnit.SECONDS, new LinkedBlockingQueue()); 
		    
		    jmsEventCount = getInt("subscription.jms.count", configuration);
		    
		    jmsUrls = getArray("subscription.jms.broker.url", configuration);
		    
		    jmsRequestQueue =  getString("subscription.queue.request", configuration);
		    
		    jmsRequestResponse =  getString("subscription.queue.response", configuration);
		    
		}
		
		/**
		 * getString, getArray and getInt all treat a null, empty or whitespace-only value as
		 * missing and throw with the key name.
		 */
		private String getString(String _key, Map<String, String> _configuration) throws Exception {
		    String value = _configuration.get(_key);
		    if(StringUtils.isBlank(value)) {
		        throw new Exception("La valeur du ["+_key+"] est obligatoire ");
		    }
		    return value;
		}
		
		private String[] getArray(String _key, Map<String, String> _configuration) throws Exception {
		    String value = _configuration.get(_key);
		    if(StringUtils.isBlank(value)) {
		        throw new Exception("La valeur du ["+_key+"] est obligatoire ");
		    }
		    // Parts are not trimmed: "A, B" gives "A" and " B".
		    return value.split(",");
		}
		
		
		private int getInt(String _key, Map<String, String> configuration) throws Exception {
		    String value = configuration.get(_key);
		    if(StringUtils.isBlank(value)) {
		        throw new Exception("La valeur du ["+_key+"] est obligatoire ");
		    }
		    try {
		        // parseInt accepts a sign, so "-1" passes this check and is rejected only where
		        // the value is used.
		        return Integer.parseInt(value);
		    } catch (NumberFormatException e) {
		        throw new Exception("La valeur du ["+_key+"] n'est pas un entier : " + value);
		    }
		}



		private void checkSoapMode(Map<String, String> configuration) throws Exception {
		    int threadCount = getInt("subscription.soap.threadcount", configuration);
		    // threadcount must be at least 1. With 50000 tasks waiting and every thread busy,
		    // SoapHandlerThread runs the task itself.
		    soapExecutor = new ThreadPoolExecutor(threadCount, threadCount,
		            10, TimeUnit.SECONDS, new LinkedBlockingQueue(50000), new ThreadPoolExecutor.CallerRunsPolicy()); 
		    
		    // SoapHandlerThread makes this many rounds, each with one request per subscriber, so
		    // 10 rounds and 3 subscribers give 30 requests.
		    soapEventCount = getInt("subscription.soap.count", configuration);
		    
			soapUrls = getArray("subscription.soap.url.list", configuration);
			
			// buildUrl replaces each "${url}" in this template with one entry of the URL list; a
			// template without it is used unchanged.
			soapServiceTemplateUrl = getString("subscription.soap.url.template", configuration);
		}



		/**
		 * Copies every property as a string pair; a read error is printed and whatever was loaded,
		 * possibly nothing, is returned.
		 */
		private  Map<String, String> initConfigurationFromFile(String filePath) {
	        Map<String, String>conf = new HashMap<>();
	        Properties props = new Properties();
	        FileInputStream fis = null;
	        try {
	            fis = new FileInputStream(new File(filePath));
	            props.load(fis);
	            for (Map.Entry<Object, Object> entry : props.entrySet()) {
	                conf.put(entry.getKey().toString(), entry.getValue().toString());
	            }
	        } catch (Exception excp) {
	            excp.printStackTrace();
	        } finally {
	            IOUtils.closeQuietly(fis);
	        }
	        return conf;
	    }

}
