package fr.quanolia.mobilitix.consumer.tools;

public interface RequestBuilder {
	
	/**
	 * Returns the request content as a string for a project id, an editor id and a name.
	 */
	public String getFile(int id_projet, int id_editeur, String name);

}
