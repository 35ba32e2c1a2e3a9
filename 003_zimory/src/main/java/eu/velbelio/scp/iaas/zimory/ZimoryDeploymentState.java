/*
 * States a deployment can report; updateFromDeploymentElement maps matching state text onto these.
 */
package eu.velbelio.scp.iaas.zimory;

public enum ZimoryDeploymentState {
	PENDING, RUNNING, STOPPED,STOPPING, PROVISIONING
}
