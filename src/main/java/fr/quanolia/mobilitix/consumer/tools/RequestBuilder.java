package fr.quanolia.mobilitix.consumer.tools;

public interface RequestBuilder {
	
	/**
	 * Returns the content of request number count, in a run of soapEventCount events per
	 * subscriber, for subscriber.
	 */
	public String getFile(int soapEventCount, int count, String subscriber);

}
