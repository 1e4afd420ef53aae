/*
 * Builds terminate-subscription requests from the result lines of an earlier subscription run. The
 * constructor keeps only lines with four semicolon fields whose second field is OK, grouping the
 * fourth field under the third (the subscriber), and it loads the terminate template. Each getFile
 * call for a subscriber fills the template with that subscriber's next unused id, tracked in
 * counterPerSubscriber, and returns null once none remain.
 */
package fr.quanolia.mobilitix.consumer.subscription;

import fr.quanolia.mobilitix.consumer.tools.RequestBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

public class TerminateRequestBuilder implements RequestBuilder {	
	Map<String,List<String>> terminateInfoPerSub = new HashMap<String, List<String>>();
	private String template;
	public TerminateRequestBuilder(int i,List<String> subList) {
		for (String line:subList)
		{
			// For example "x;OK;S1;42" adds 42 under S1, while "x;KO;S1;42" or a line with a
			// different field count is printed and skipped.
			String[] splittedLine = line.split(";");
			if (splittedLine.length != 4){
				System.out.println("Discarding line :" +line);
				continue;
			}
			
			if (! "OK".equals(splittedLine[1])){
				System.out.println("Discarding line :" +line);
				continue;
			}
			
			List<String> list = terminateInfoPerSub.get(splittedLine[2]);
			if (list == null){
				list = new ArrayList<String>();
				terminateInfoPerSub.put(splittedLine[2], list);
			}
			list.add(splittedLine[3]);
		}
		try {
			InputStream is = getClass().getResourceAsStream("/resources/terminate.template");
			if (is == null)
				is = getClass().getResourceAsStream("/terminate.template");
			template = IOUtils.toString(is);
		} catch (IOException e) {
				e.printStackTrace();
		}
	}

	Map<String,Integer> counterPerSubscriber = new HashMap<String, Integer>();
	
	@Override
	public String getFile(int soapEventCount, int count, String subscriber) {
		
		// The position comes from the per-subscriber counter, not from the count arguments, so
		// repeated calls for "S1" walk its ids in input order.
		List<String> list = terminateInfoPerSub.get(subscriber);
		if (list == null){
			System.out.println("No info for subscriber ["+subscriber+"]");
			return null;
		}
		
		
		int localCount = 0;
		if (counterPerSubscriber.containsKey(subscriber))
			localCount = counterPerSubscriber.get(subscriber);
		
		
		// With two ids stored for a subscriber, the third call for it lands here and returns null.
		if (localCount>= list.size()){
			System.out.println("No info for subscriber ["+subscriber+"] at position ["+localCount+"]");
			return null;
		}
			
		String subId = list.get(localCount);
		String result = template;
		

		result = StringUtils.replace(result, "${request_id}", String.valueOf(RandomUtils.nextInt()));
		result = StringUtils.replace(result,"${subscriber_ref}",subscriber);
		result = result.replace("${subscription_id}", subId);
		
		
		localCount++;
		counterPerSubscriber.put(subscriber, localCount);
		
		return result;
	}

}
