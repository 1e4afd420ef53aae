/*
 * Posts an XML string to a URL over HTTP and returns the response body as text. The URL comes from
 * the field default, the constructor argument, or the "service.url" key read by init; calling init
 * after construction replaces the constructor value. Each send builds its own client and always
 * shuts down its connection manager when done.
 */
package fr.quanolia.mobilitix.consumer.tools;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpSender implements Sender {

	public HttpSender() {
	}
	
	public HttpSender(String url) {
		this.url = url;
	}
	
	/**
	 * A map without "service.url" leaves the current URL unchanged.
	 */
	public void init(Map<String,String> _config) {
		if (_config.containsKey("service.url")) {
			url = _config.get("service.url");
		}
	}

	private String url = "http://172.19.33.29:8181/cxf/hcpa/1.0?wsdl";

	@Override
	public String send(String _file) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			StringEntity entity = new StringEntity(_file, ContentType.create("text/xml"));
			httpPost.setEntity(entity);
			httpPost.addHeader("Content-Type", "text/xml");
			HttpResponse response = httpclient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RuntimeException("Code http retournÃ© " + response.getStatusLine().getStatusCode());
			}
			
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				return IOUtils.toString(is);
			}
			finally {
				IOUtils.closeQuietly(is);
			}
		}
		catch (Exception excp) {
			// The status-code exception thrown above is also caught here, so callers receive it
			// wrapped in a second RuntimeException.
			throw new RuntimeException(excp);
		}
		finally {
			// Closes this call's connection, also when the body was not read.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
