/*
 * Command-line entry point that terminates the subscriptions listed in an earlier result file.
 * main reads the required -c properties file, -o output path and -i input path. checkConfiguration
 * then validates the mode and keys, creates the executors and opens the ResultFileBuilder.
 * generate starts the builder and runs a SoapHandlerThread that sends terminate requests through
 * TerminateRequestBuilder and TerminateSubscriptionResponseHandler. It polls every five seconds
 * until the SOAP executor has terminated, then terminates the builder; JMS settings are validated
 * and stored, but generate sends only over SOAP.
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

public class TerminateSubscriptionGenerator {

	private Sender sender;

	/**
	 * Stays null unless the mode is dual or soap-only, and checkSoapCompletion clears it again
	 * once it has terminated.
	 */
	ThreadPoolExecutor soapExecutor;
	ThreadPoolExecutor jmsExecutor;

	private String[] jmsUrls;

	private String jmsRequestQueue;

	private String jmsRequestResponse;

	private String[] soapUrls;

	private String soapServiceTemplateUrl;

	/**
	 * Comma-separated subscriber references read from "subscriber.list" and handed to
	 * SoapHandlerThread.
	 */
	private String[] subscriberRefList;

	private ResultFileBuilder resultBuilder;

	private String inputFile;
	private String outputFile;

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Keeps every non-blank line that does not start with "#", in file order; a missing file
	 * throws, and main reports it.
	 */
	private List<String> buildSubList(String _filename) throws Exception {
		List<String> subList = new ArrayList<String>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(_filename)));

			String strLine;
			while ((strLine = br.readLine()) != null) {
				if (StringUtils.isNotBlank(strLine) && !strLine.startsWith("#"))
					subList.add(strLine);
			}
			return subList;
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	public static void main(String[] args) {
		Options options = new Options();

		// All three options are required, so parse throws when one is missing and the catch below
		// prints the reason.
		Option o = new Option("c", "conf", true, "Chemin vers le fichier de configuration");
		o.setRequired(true);
		options.addOption(o);

		o = new Option("o", "output", true, "Fichier de sortie");
		o.setRequired(true);
		options.addOption(o);

		o = new Option("i", "input", true, "Fichier de d'entrÃ©e");
		o.setRequired(true);
		options.addOption(o);

		CommandLineParser parser = new PosixParser();

		try {
			CommandLine cmd = parser.parse(options, args);
			TerminateSubscriptionGenerator generator = new TerminateSubscriptionGenerator();

			Map<String, String> configuration = null;
			// If the properties file cannot be read, the map is empty, "subscription.mode" is
			// null, and checkConfiguration throws its unknown-mode exception.
			if (cmd.hasOption("c")) {
				configuration = generator.initConfigurationFromFile(cmd.getOptionValue("c"));
			}

			if (cmd.hasOption("o"))
				generator.setOutputFile(cmd.getOptionValue("o"));

			if (cmd.hasOption("i"))
				generator.setInputFile(cmd.getOptionValue("i"));

			// Must run before generate: it creates the executors, reads the URL and subscriber
			// lists, and opens resultBuilder, which generate starts.
			generator.checkConfiguration(configuration);
			List<String> subList = generator.buildSubList(generator.getInputFile());

			generator.generate(subList);

		} catch (Exception exp) {
			exp.printStackTrace();
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
		}

	}

	public String getInputFile() {
		return inputFile;
	}

	private void generate(List<String> subList) {
		resultBuilder.start();
		ResponseHandler responseHandler = new TerminateSubscriptionResponseHandler(resultBuilder);
		// The builder filters lines itself, so the size passed to SoapHandlerThread below counts
		// lines that it may discard.
		RequestBuilder requestBuilder = new TerminateRequestBuilder(1,subList);
		if (soapExecutor != null) {
			SoapHandlerThread thread = new SoapHandlerThread(soapExecutor, subList.size(), soapServiceTemplateUrl,
					soapUrls, subscriberRefList, requestBuilder, responseHandler);
			thread.start();
		}

		boolean isCompleted = false;
		// Wait For Termination
		while (!isCompleted) {
			try {
				// The first check comes only after a five-second sleep, even when no SOAP executor
				// exists, as in jms-only mode.
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt is only printed; the loop keeps polling until completion is
				// reported.
				isCompleted = false;
			}
			isCompleted = checkSoapCompletion();

		}

		resultBuilder.terminate();
	}

	private boolean checkSoapCompletion() {
		if (soapExecutor != null) {
			System.out.println("Soap Processing :  " + soapExecutor.getCompletedTaskCount() + "/" + soapExecutor.getTaskCount());
			// SoapHandlerThread shuts the executor down after its last submission. Once every task
			// has run, the executor is cleared, so later calls return true at once.
			boolean res = soapExecutor.isTerminated();

			if (res) {
				System.out.println("Terminate Soap Processing");
				soapExecutor = null;
			}

			return res;
		}
		return true;
	}

	private void checkConfiguration(Map<String, String> configuration) throws Exception {
		// A missing or unknown mode, for example "soap", throws before any executor is built.
		String requestMode = configuration.get("subscription.mode");
		if ("dual".equals(requestMode)) {
			checkSoapMode(configuration);
			checkJmsMode(configuration);
		} else if ("soap-only".equals(requestMode)) {
			checkSoapMode(configuration);

		} else if ("jms-only".equals(requestMode)) {
			checkJmsMode(configuration);

		} else
			throw new Exception("La valeur du [subscription.mode] n'est pas connu : " + configuration.get("subscription.mode"));

		subscriberRefList = getArray("subscriber.list", configuration);

		// The output builder is opened only after every required key has been validated.
		resultBuilder = new ResultFileBuilder(outputFile);

	}

	private void checkJmsMode(Map<String, String> configuration) throws Exception {

		int threadCount = getInt("subscription.jms.threadcount", configuration);

		// Fixed pool with an unbounded queue, unlike the bounded SOAP queue.
		jmsExecutor = new ThreadPoolExecutor(threadCount, threadCount, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		jmsUrls = getArray("subscription.jms.broker.url", configuration);
		jmsRequestQueue = getString("subscription.queue.request", configuration);
		jmsRequestResponse = getString("subscription.queue.response", configuration);
	}

	private String getString(String _key, Map<String, String> _configuration) throws Exception {

		String value = _configuration.get(_key);
		if (StringUtils.isBlank(value))
			throw new Exception("La valeur du [" + _key + "] est obligatoire ");

		return value;
	}

	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b"; a blank value throws.
	 */
	private String[] getArray(String _key, Map<String, String> _configuration) throws Exception {

		String value = _configuration.get(_key);
		if (StringUtils.isBlank(value))
			throw new Exception("La valeur du [" + _key + "] est obligatoire ");

		return value.split(",");
	}

	/**
	 * A value such as "abc", or one beyond int range, throws with the raw value in the message.
	 */
	private int getInt(String _key, Map<String, String> configuration) throws Exception {
		String value = configuration.get(_key);
		if (StringUtils.isBlank(value))
			throw new Exception("La valeur du [" + _key + "] est obligatoire ");

		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new Exception("La valeur du [" + _key + "] n'est pas un entier : " + value);
		}
	}

	private void checkSoapMode(Map<String, String> configuration) throws Exception {
		int threadCount = getInt("subscription.soap.threadcount", configuration);

		// Fixed-size pool; the SOAP task queue holds at most 50000 waiting tasks, and when it is full
		// the submitting thread runs the task itself.
		soapExecutor = new ThreadPoolExecutor(threadCount, threadCount, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50000),
				new ThreadPoolExecutor.CallerRunsPolicy());
		soapUrls = getArray("subscription.soap.url.list", configuration);
		soapServiceTemplateUrl = getString("subscription.soap.url.template", configuration);

	}

	/**
	 * Copies every loaded property into a plain String map; on any read or parse failure the error
	 * is printed, and whatever was loaded, usually nothing, is returned.
	 */
	private Map<String, String> initConfigurationFromFile(String filePath) {
		Map<String, String> conf = new HashMap<String, String>();
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filePath));
			props.load(fis);

			for (Map.Entry<Object, Object> entry : props.entrySet())
				conf.put(entry.getKey().toString(), entry.getValue().toString());

			return conf;
		} catch (Exception excp) {
			excp.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
		}

		return conf;
	}

}
