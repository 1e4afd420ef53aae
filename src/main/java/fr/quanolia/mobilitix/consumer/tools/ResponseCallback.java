package fr.quanolia.mobilitix.consumer.tools;

/**
 * Its method signatures match those in ResponseHandler, but neither interface extends the other,
 * so an implementation must declare each one.
 */
public interface ResponseCallback {
	
	/**
	 * Appelé quand une réponse en callback est renvoyée par un éditeur
	 * @param parameters : La référence interne au client correspondante à la demande qui avait été envoyée.
	 * @param identifier : L'identifiant renvoyé par l'éditeur dans la réponse.
	 */
	public void addCallBack(String[] parameters, String identifier);
	
	/**
	 * Appelé pour gérer une fin de simulation quand la demande chez l'éditeur est terminée.
	 * @param identifier : L'identifiant renvoyé par l'éditeur dans la réponse.
	 * @param calculsfile : le xml récupéré chez l'éditeur.
	 */
	public void handleCallBack(String identifier, String calculsfile);
}
