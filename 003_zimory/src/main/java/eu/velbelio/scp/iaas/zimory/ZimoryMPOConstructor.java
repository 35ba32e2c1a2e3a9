/*
 * Builds unattached XML element trees on one shared DOM document for deployment creation,
 * deployment modification, network interfaces and delegate roles. Each method makes fresh elements
 * through the held document and returns only the root. The caller must append that root into the
 * document to place it. Both deployment builders follow one layout and embed a single NIC element
 * from getNICMpo, flagged as default. Integer arguments are written as decimal text.
 */
package eu.velbelio.scp.iaas.zimory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ZimoryMPOConstructor {

	/**
	 * Factory for every element and text node made here, so all returned trees belong to this
	 * document and can be appended to it without importing.
	 */
	protected Document doc;

	/**
	 * No null check is made, so a null document fails with a NullPointerException on the first
	 * createElement call of any builder.
	 */
	public ZimoryMPOConstructor(Document doc) {
		this.doc = doc;
	}

	/**
	 * Children are appended in this fixed order: name, applianceId, defaultDelegateRole,
	 * customProperties, performanceUnit, memoryMb, virtualCPUs, account, providerId, qualifierId,
	 * NICs, deploymentPlugs. For example, memoryMb 2048 yields a memoryMb child whose text is
	 * 2048.
	 */
	public Element getDeploymentCreationMpo(String name, int applianceId,
			int networkId, int performanceUnit, int memoryMb, int cpuCount) {
		Element deploymentCreationInfoNode = doc.createElement("deploymentCreationInfo");

		Element nameNode = doc.createElement("name");
		// The name goes in as a text node, so characters such as < are escaped when serialized
		// rather than read as markup.
		nameNode.appendChild(doc.createTextNode(name));
		deploymentCreationInfoNode.appendChild(nameNode);

		Element applianceIdNode = doc.createElement("applianceId");
		applianceIdNode.appendChild(doc.createTextNode(applianceId + ""));
		deploymentCreationInfoNode.appendChild(applianceIdNode);

		Element defaultDelegateRoleNode = doc.createElement("defaultDelegateRole");
		Element defaultDelegateRoleIdNode = doc.createElement("id");
		// The delegate role id, account id and provider id are fixed at 1, and the qualifier id at
		// 50, whatever arguments are passed.
		defaultDelegateRoleIdNode.appendChild(doc.createTextNode("1"));
		defaultDelegateRoleNode.appendChild(defaultDelegateRoleIdNode);
		deploymentCreationInfoNode.appendChild(defaultDelegateRoleNode);

		// customProperties and deploymentPlugs are always emitted with no children.
		Element customPropertiesNode = doc.createElement("customProperties");
		deploymentCreationInfoNode.appendChild(customPropertiesNode);

		Element performanceUnitNode = doc.createElement("performanceUnit");
		performanceUnitNode.appendChild(doc.createTextNode(performanceUnit + ""));
		deploymentCreationInfoNode.appendChild(performanceUnitNode);

		Element memoryNode = doc.createElement("memoryMb");
		memoryNode.appendChild(doc.createTextNode(memoryMb + ""));
		deploymentCreationInfoNode.appendChild(memoryNode);

		Element virtualCPUsNode = doc.createElement("virtualCPUs");
		virtualCPUsNode.appendChild(doc.createTextNode(cpuCount + ""));
		deploymentCreationInfoNode.appendChild(virtualCPUsNode);

		Element accountNode = doc.createElement("account");
		Element accountIdNode = doc.createElement("accountId");
		accountIdNode.appendChild(doc.createTextNode("1"));
		accountNode.appendChild(accountIdNode);
		deploymentCreationInfoNode.appendChild(accountNode);

		Element providerIdNode = doc.createElement("providerId");
		providerIdNode.appendChild(doc.createTextNode("1"));
		deploymentCreationInfoNode.appendChild(providerIdNode);

		Element qualifierIdNode = doc.createElement("qualifierId");
		qualifierIdNode.appendChild(doc.createTextNode("50"));
		deploymentCreationInfoNode.appendChild(qualifierIdNode);

		Element NICsNode = doc.createElement("NICs");
		// Exactly one NIC is added, always marked default, and networkId is its only input.
		NICsNode.appendChild(getNICMpo(networkId, true));
		deploymentCreationInfoNode.appendChild(NICsNode);

		Element deploymentPlugsNode = doc.createElement("deploymentPlugs");
		deploymentCreationInfoNode.appendChild(deploymentPlugsNode);

		return deploymentCreationInfoNode;
	}

	/**
	 * Same layout as the creation builder, minus applianceId, providerId and qualifierId. Here
	 * deploymentPlugs comes before NICs, the reverse of the creation order.
	 */
	public Element getDeploymentModificationMpo(String name, int networkId, int performanceUnit,
			int memoryMb, int cpuCount) {
		Element deploymentModificationInfoNode = doc.createElement("deploymentModificationInfo");

		Element nameNode = doc.createElement("name");
		nameNode.appendChild(doc.createTextNode(name));
		deploymentModificationInfoNode.appendChild(nameNode);

		Element defaultDelegateRoleNode = doc.createElement("defaultDelegateRole");
		Element defaultDelegateRoleIdNode = doc.createElement("id");
		defaultDelegateRoleIdNode.appendChild(doc.createTextNode("1"));
		defaultDelegateRoleNode.appendChild(defaultDelegateRoleIdNode);
		deploymentModificationInfoNode.appendChild(defaultDelegateRoleNode);

		Element customPropertiesNode = doc.createElement("customProperties");
		deploymentModificationInfoNode.appendChild(customPropertiesNode);

		Element performanceUnitNode = doc.createElement("performanceUnit");
		performanceUnitNode.appendChild(doc.createTextNode(performanceUnit + ""));
		deploymentModificationInfoNode.appendChild(performanceUnitNode);

		Element memoryNode = doc.createElement("memoryMb");
		memoryNode.appendChild(doc.createTextNode(memoryMb + ""));
		deploymentModificationInfoNode.appendChild(memoryNode);

		Element virtualCPUsNode = doc.createElement("virtualCPUs");
		virtualCPUsNode.appendChild(doc.createTextNode(cpuCount + ""));
		deploymentModificationInfoNode.appendChild(virtualCPUsNode);

		Element accountNode = doc.createElement("account");
		Element accountIdNode = doc.createElement("accountId");
		accountIdNode.appendChild(doc.createTextNode("1"));
		accountNode.appendChild(accountIdNode);
		deploymentModificationInfoNode.appendChild(accountNode);

		Element deploymentPlugsNode = doc.createElement("deploymentPlugs");
		deploymentModificationInfoNode.appendChild(deploymentPlugsNode);

		Element NICsNode = doc.createElement("NICs");
		NICsNode.appendChild(getNICMpo(networkId, true));
		deploymentModificationInfoNode.appendChild(NICsNode);

		return deploymentModificationInfoNode;
	}

	/**
	 * networkId is appended before default. For example, networkId 7 with isDefault false gives a
	 * NIC holding networkId 7 and then default false.
	 */
	public Element getNICMpo(int networkId, boolean isDefault) {
		Element NICNode = doc.createElement("NIC");

		Element networkIdNode = doc.createElement("networkId");
		networkIdNode.appendChild(doc.createTextNode(networkId + ""));

		Element defaultNode = doc.createElement("default");
		defaultNode.appendChild(doc.createTextNode(isDefault ? "true" : "false"));

		NICNode.appendChild(networkIdNode);
		NICNode.appendChild(defaultNode);
		return NICNode;
	}

	/**
	 * Unlike the defaultDelegateRole block in the deployment builders, which carries only a fixed
	 * id, this element carries both the given id and the name.
	 */
	public Element getDelegateRoleMpo(int id, String name) {

		Element delegateRoleNode = doc.createElement("delegateRole");

		Element idNode = doc.createElement("id");
		idNode.appendChild(doc.createTextNode(id + ""));

		Element nameNode = doc.createElement("name");
		nameNode.appendChild(doc.createTextNode(name));

		delegateRoleNode.appendChild(idNode);
		delegateRoleNode.appendChild(nameNode);
		return delegateRoleNode;
	}

}
