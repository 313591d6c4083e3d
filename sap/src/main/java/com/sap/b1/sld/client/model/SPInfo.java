/*
 * Base model for a service provider entry. Subclasses assign spType and implement
 * toJSON4Regisration, which can reuse toCommonJSON4Registration for the shared members. The enum
 * constant name drives the entity names: getEntityName returns it as is, and the singular forms
 * cut off its last letter. isValid needs both spType and identity to be set. Status starts as
 * "Online", and extra access URLs collect in a set.
 */
package com.sap.b1.sld.client.model;

import com.sap.b1.sld.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class SPInfo {

	public enum SPType {
		LicenseServers, Mailers, AnalyticsServices, PresentationServers, XAppServices, RSPServices, B1WebServers, B1ServiceLayers, BackupServices, MobileServices, UAPServices, CommonDBServices, NonManagedEntity, WorkflowServers
	}

	private String identity;
	/**
	 * Protected so that subclasses can assign it. Until they do, every method that calls
	 * spType.name() throws NullPointerException.
	 */
	protected SPType spType;
	private String name;
	private String description;
	private String hostMachine;
	private String boundDBName;
	private String accessURL;
	/**
	 * A HashSet, so adding the same URL twice keeps one copy and the iteration order is undefined.
	 * getExtAccessURL hands out this live set rather than a copy.
	 */
	private Set<String> extAccessURL = new HashSet<String>();
	/**
	 * A new entry reports "Online" unless setStatus changes it.
	 */
	private String status = "Online";
	private String version;
	private String lifeCycleStatus;
	private String serverType;
	private String metaData;

	public String getEntityName() {
		return this.spType.name();
	}

	public String getNameInServiceUnit() {
		return this.getSingularEntityName();
	}

	public String getBoundDBName() {
		return boundDBName;
	}

	public void setBoundDBName(String boundDBName) {
		this.boundDBName = boundDBName;
	}

	public String getDetailEntityName() {
		return "ServerDetail";
	}

	/**
	 * Returns defaultValue whenever StringUtils.isEmpty reports strValue as empty. This lets the
	 * JSON builder write a fallback instead of an empty field.
	 */
	protected String getValue(String strValue, String defaultValue) {
		if (StringUtils.isEmpty(strValue)) {
			return defaultValue;
		}
		return strValue;
	}

	public abstract String toJSON4Regisration();
	
	/**
	 * Cloud registration sends the same JSON as toJSON4Regisration unless a subclass overrides
	 * this method.
	 */
	public String toJSON4CloudRegistration() {
		return this.toJSON4Regisration();
	}

	/**
	 * Builds only a comma-separated list of JSON members with no outer braces, so the caller must
	 * wrap it in its own object. When hostMachine is empty, the Machine host name falls back to
	 * the host parsed from accessURL. MetaData is Base64-encoded, and MetaData and ServerType are
	 * added only when non-empty. Each optional member carries its own leading comma because the
	 * last fixed member ends without one.
	 */
	protected String toCommonJSON4Registration() {
		StringBuilder sb = new StringBuilder();
		sb.append("\"Description\":\"" + this.getValue(this.getDescription(), "") + "\",")
				.append("\"Status\":\"" + this.getValue(this.getStatus(), "") + "\",")
				.append("\"LifeCycleStatus\":\"" + this.getValue(this.getLifeCycleStatus(), "") + "\",")
				.append("\"Machine\":{\"Hostname\":\"" + this.getValue(this.getHostMachine(), this.getHostInfo().getHostName()) + "\"},")
				.append("\"Status\":\"" + this.getValue(this.getStatus(), "Online") + "\"");
		
		if(!StringUtils.isEmpty(metaData)){
			sb.append(", \"MetaData\":\"" + StringUtils.encodeBase64(metaData) + "\"");
		}
		if(!StringUtils.isEmpty(serverType)){
			sb.append(", \"ServerType\":\"" + serverType + "\"");
		}
		return sb.toString();
	}

	/**
	 * Defaults are no DB binding and a dominant service-unit binding. A subclass can override
	 * either one.
	 */
	public boolean isDBBindingRequired() {
		return false;
	}
	
	public boolean isDominantSUBinding() {
		return true;
	}

	public boolean isValid() {
		if (spType == null) {
			return false;
		}
		if (identity == null) {
			return false;
		}
		return true;
	}

	public String getAccessURL() {
		return accessURL;
	}

	public void setAccessURL(String acessURL) {
		this.accessURL = acessURL;
	}

	public Set<String> getExtAccessURL() {
		return this.extAccessURL;
	}

	public void addExtAccessURL(String acessURL) {
		this.extAccessURL.add(acessURL);
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getEntityNameInSU() {
		return this.getSingularEntityName();
	}

	/**
	 * Drops the final character of the enum name, for example LicenseServers becomes
	 * LicenseServer.
	 */
	protected String getSingularEntityName() {
		return spType.name().substring(0, spType.name().length() - 1);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SPType getSPType() {
		return spType;
	}

	public String getHostMachine() {
		return hostMachine;
	}

	public void setHostMachine(String hostName) {
		this.hostMachine = hostName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLifeCycleStatus() {
		return lifeCycleStatus;
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		this.lifeCycleStatus = lifeCycleStatus;
	}

	/**
	 * Splits accessURL with StringUtils.getHostInfoFromURL. Element 1 becomes the host name,
	 * element 2 is parsed as the port, and element 0 is passed as the third HostInfo argument.
	 * Returns null when accessURL is empty or cannot be parsed.
	 */
	protected HostInfo getHostInfo() {
		if (!StringUtils.isEmpty(this.accessURL)) {
			String[] hostInfo = StringUtils.getHostInfoFromURL(this.accessURL);
			if (hostInfo != null) {
				return new HostInfo(hostInfo[1], StringUtils.parseInt(hostInfo[2]), hostInfo[0]);
			}
		}
		return null;
	}

	/**
	 * Leaves out hostMachine, boundDBName, version and lifeCycleStatus.
	 */
	@Override
	public String toString() {
		return "SPInfo [identity=" + identity + ", spType=" + spType + ", name=" + name + ", description=" + description + ", accessURL=" + accessURL
				+ ", extAccessURL=" + extAccessURL + ", status=" + status + ", metaData=" + metaData + ", serverType=" + serverType + "]";
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}
}
