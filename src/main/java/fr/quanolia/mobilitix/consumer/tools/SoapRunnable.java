package fr.quanolia.mobilitix.consumer.tools;

/**
 * Implementation basique d'un thread responsable de l'envoi d'un fichier xml
 * @see Sender
 * 
 *
 */
public class SoapRunnable implements Runnable {

	private Sender sender;
	private ResponseHandler responseHandler;
	private String[] parameters;
	private String file;

	/**
	 * Constructeur simple
	 * @param _sender : la source correspond à l'éditeur qui sera utilisée pour envoyer le xml.
	 * @param _responseHandler : l'enregistreur de l'identifiant renvoyé pour l'éditeur.
	 * @param _parameters : un tableau de string donné dans un callback.
	 */
	public SoapRunnable(Sender _sender, ResponseHandler _responseHandler, String _file, String[] _parameters) {
		this.sender = _sender;
		this.responseHandler = _responseHandler;
		this.file = _file;
		this.parameters = _parameters;
	}

	/**
	 * Implementation du run pour la gestion soap.
	 * 
	 */
	public void run() {

		try {
			String result = sender.send(file);
			// The reply from send is passed as is, so here it is the response body rather than an
			// identifier.
			responseHandler.handleResponse(parameters, result);
		} catch (Exception e) {
			// An exception from handleResponse also lands here, so handleError can follow a
			// response that was partly handled.
			responseHandler.handleError(parameters);
		}

	}

}
