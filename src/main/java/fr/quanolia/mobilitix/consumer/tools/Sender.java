package fr.quanolia.mobilitix.consumer.tools;

/**
 * Implementations signal failure by throwing, and both runnables route any exception to
 * handleError.
 */
public interface Sender {

	/**
	 * Envoie le xml passé en paramètre, puis renvoie le xml envoyé par l'éditeur s'il est en SOAP
	 * ou l'identifiant s'il est en callback
	 * @param _file : le fichier xml en chaine de caractères
	 * @return le xml ou l'identifiant suivant le cas.
	 */
	public String send(String _file);

}
