package fr.quanolia.mobilitix.consumer.tools;

/**
 * Implementation basique d'un thread responsable de l'envoi d'un fichier xml
 * @see Sender
 * 
 *
 */
public class JMSRunnable extends Thread {

	private Sender sender;
	private ResponseHandler responseHandler;
	private String[] parameters;
	private String file;
	private String identifier;
	
	/**
	 * Constructeur simple
	 * @param _sender : la source correspond à l'éditeur qui sera utilisée pour envoyer le xml.
	 * @param _responseHandler : l'enregistreur de l'identifiant renvoyé pour l'éditeur.
	 * @param _parameters : un tableau de string donné dans un callback.
	 */
	public JMSRunnable(Sender _sender, ResponseHandler _responseHandler, String _file, String[] _parameters, String _identifier) {
		this.sender = _sender;
		this.responseHandler = _responseHandler;
		this.identifier = _identifier;
		this.file = _file;
		this.parameters = _parameters;
	}

	/**
	 * Implementation du run pour la gestion par callback.
	 * 
	 */
	public void run() {

		try {
			// The value returned by send is treated as the remote identifier, so it goes to
			// addCallBack rather than handleResponse.
			String identifier = sender.send(file);
			responseHandler.addCallBack(parameters, identifier);
		} catch (Exception e) {
			// Exceptions from send and from addCallBack both end here; handleError receives only
			// the parameters, never the cause.
			responseHandler.handleError(parameters);
		}

	}

}
