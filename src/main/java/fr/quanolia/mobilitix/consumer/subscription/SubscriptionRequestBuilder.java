/*
 * Produces the XML body of one subscription request by filling a classpath template with a random
 * request id, the subscriber reference and a run of MonitoringRef elements. The template is loaded
 * once in the constructor, from "/resources/subscription.template" or else
 * "/subscription.template". The references are picked from patNames in round-robin order, starting
 * at the call's count.
 */
package fr.quanolia.mobilitix.consumer.subscription;

import fr.quanolia.mobilitix.consumer.tools.RequestBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

public class SubscriptionRequestBuilder implements RequestBuilder {

	// Le nombre de pattern par subscription
	private int nbPatPerSub;
	// Le template du fichier XML
	private String template;

	// La liste des PAT pour un abonnement
	private List<String> patNames;

	public SubscriptionRequestBuilder(int nbPatPerSub, List<String> patNames) {
		this.patNames = patNames;
		this.nbPatPerSub = nbPatPerSub;
		try {
			InputStream is = getClass().getResourceAsStream("/resources/subscription.template");
			if (is == null)
				is = getClass().getResourceAsStream("/subscription.template");
			template = IOUtils.toString(is);
		} catch (IOException e) {
				e.printStackTrace();
		}		
	}

	@Override
	public String getFile(int soapEventCount,int count, String subscriber) {
		String result = template;

		// The first reference is taken at count modulo the list size, so counts past the end wrap
		// around; an empty patNames list makes the modulo throw ArithmeticException.
		String monitoringRef = "<MonitoringRef>" + patNames.get(count % patNames.size()) + "</MonitoringRef>\n";
		StringBuffer sb = new StringBuffer();

		// Adds nbPatPerSub - 1 further references after the first, also wrapping: count 5,
		// nbPatPerSub 3 and four names give index 1 above, then 2 and 3 here, while nbPatPerSub of
		// 1 or less adds none.
		for (int i = count + 1; i < count + nbPatPerSub; i++)
			sb.append("<ns4:MonitoringRef>").append(patNames.get(i % patNames.size())).append("</ns4:MonitoringRef>\n");

		result = StringUtils.replace(result, "${request_id}", String.valueOf(RandomUtils.nextInt()));
		result = StringUtils.replace(result,"${subscriber_ref}",subscriber);
		result = result.replace("${monitoringRef}", monitoringRef);
		result = result.replace("${monitoringRefs}", sb.toString());
		
		
		return result;
	}

}
