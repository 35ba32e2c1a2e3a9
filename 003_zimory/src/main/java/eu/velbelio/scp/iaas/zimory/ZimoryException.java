/*
 * Checked exception for this package: ZimoryConnection throws it when not initialized, and
 * ZimoryDeployment throws it for an element that is not a deployment. Each constructor passes its
 * arguments to Exception.
 */
package eu.velbelio.scp.iaas.zimory;

public class ZimoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZimoryException(String message) {
        super(message);
    }

    public ZimoryException(Throwable cause) {
        super(cause);
    }

    public ZimoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public ZimoryException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
