/*
 * Turns the reply to one subscription request into a semicolon-separated result line and hands it
 * to the shared ResultFileBuilder. handleResponse parses the reply with a DOM parser from the
 * factory set up in the constructor and reads SubscriptionRef through a fixed XPath. It writes
 * "first;OK;second;ref" when a reference is found, or "first;KO;second" otherwise, where first and
 * second are the two request parameters. handleError writes the same KO line without a reply, and
 * the callback methods do nothing.
 */
package fr.quanolia.mobilitix.consumer.subscription;

import fr.quanolia.mobilitix.consumer.tools.ResponseHandler;

import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SubscriptionResponseHandler implements ResponseHandler {
	protected static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionResponseHandler.class);
	private static final String SOAP_SUBSCRIPTION_REF_PATH = "/Envelope/Body/SubscriptionResponse/ResponseStatus/SubscriptionRef";
	private ResultFileBuilder builder;
	DocumentBuilderFactory builderFactory;

	public SubscriptionResponseHandler(ResultFileBuilder resultFileBuilder) {
		builder = resultFileBuilder;
		builderFactory = DocumentBuilderFactory.newInstance();
		// Refuse les DOCTYPE pour empêcher la résolution d'entités externes
		try {
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleResponse(String[] _parameters, String _response) {
		DocumentBuilder documentbuilder = null;
	

		try {
			documentbuilder = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// Exactly two parameters are required; any other shape, including null, writes no line, so
		// that request is absent from the result file.
		if (_parameters == null || _parameters.length != 2)
			return;

		StringBuffer line = new StringBuffer();
		line.append(_parameters[0]);

		// A null, empty or whitespace-only reply counts as a failure without any parsing.
		if (StringUtils.isBlank(_response))
			line.append(";KO;").append(_parameters[1]);
		else {
			try {
				String subscriptionId = retrieveSubscriptionId(documentbuilder, _response);
				// evaluate yields an empty string when the path matches nothing, so a well-formed
				// reply without SubscriptionRef also becomes KO; parameters "A" and "B" with ref
				// "123" give "A;OK;B;123".
				if (StringUtils.isNotBlank(subscriptionId))
					line.append(";OK;").append(_parameters[1]).append(";").append(subscriptionId);
				else
					line.append(";KO;").append(_parameters[1]);

			} catch (Exception e) {
				// Any parse or XPath failure is printed and recorded as KO, so one bad reply does
				// not stop the run.
				e.printStackTrace();
				line.append(";KO;").append(_parameters[1]);
			}
		}

		builder.addLine(line.toString());
	}

	
	private String retrieveSubscriptionId(DocumentBuilder documentbuilder,String _response) throws Exception {
		retrieveProperXPath(_response);
		XPath xPath = XPathFactory.newInstance().newXPath();
		PrintWriter pw = null;
		Document document = null;

		try {
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(_response));
			document = documentbuilder.parse(is);
		} finally {
			IOUtils.closeQuietly(pw);
		}

		// Returns the text of the first matching element, or an empty string if there is none.
		return xPath.compile(SOAP_SUBSCRIPTION_REF_PATH).evaluate(document);
	}

	private String retrieveProperXPath(String _response) {
		return null;
	}

	@Override
	public void handleError(String[] _parameters) {
		if (_parameters == null || _parameters.length != 2)
			return;
		StringBuffer line = new StringBuffer();
		line.append(_parameters[0]);
		line.append(";KO;").append(_parameters[1]);
		builder.addLine(line.toString());
	}

	@Override
	public void addCallBack(String[] parameters, String identifier) {
	}

	@Override
	public void handleCallBack(String identifier, String content) {
	}

}
