package fr.quanolia.mobilitix.consumer.tools;

/**
 * The runnables in this package call handleResponse after a SOAP send and addCallBack after a
 * callback send. They call handleError when the send or that follow-up call throws. handleCallBack
 * is never called from this package.
 */
public interface ResponseHandler {
	
	/**
	 * Appelé après l'envoi soap, contient ce qui est répondu à l'écran (rarement utilisable)
	 * @param parameters : la référence interne au client qui avait servi pour l'envoi de la demande à l'éditeur. 
	 * Il peut s'agir d'un tableau contenant un id de projet et un id d'éditeur.
	 * @param response : La réponse renvoyée par l'éditeur.
	 */
	public void handleResponse(String[] parameters, String response);
	
	/**
	 * Appelé si une erreur est renvoyée une fois l'envoi de la demande à l'éditeur et que celui-ci ne répond pas.
	 * @param parameters : la référence interne au client qui avait servi pour l'envoi de la demande à l'éditeur. 
	 * Il peut s'agir d'un tableau contenant un id de projet et un id d'éditeur.
	 */
	public void handleError(String[] parameters);
	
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
