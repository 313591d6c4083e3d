/*
 * JAXB-bound model of a ServiceLandscapeDirectory XML document, read and written through its
 * fields rather than its accessors. It holds the SLD location, which the binding marks as
 * required, an optional login credential nested as its own element, and the component ID and type,
 * which are kept in SPIdentity and SPType.
 */
package com.sap.b1.sld.client.model.xml;

import com.sap.b1.sld.common.utils.Assert;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ServiceLandscapeDirectory")
@XmlAccessorType(XmlAccessType.FIELD)
public class SLDXMLConfig {
	
	@XmlElement(name="location", required=true)
	private String location;
	@XmlElement(name="loginCredential")
	private LoginCredential logCred;
	@XmlElement(name="componentID")
	private String SPIdentity;
	@XmlElement(name="componentType")
	private String SPType;
	
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public LoginCredential getLogCredential() {
		return logCred;
	}
	public void setLogCredential(LoginCredential logCred) {
		this.logCred = logCred;
	}
	/**
	 * Both values go through Assert.hasLength before a new LoginCredential replaces any credential
	 * already held.
	 */
	public void setLogCredential(String userName, String password) {
		Assert.hasLength(userName);
		Assert.hasLength(password);
		this.logCred = new LoginCredential();
		this.logCred.setName(userName);
		this.logCred.setPassword(password);
	}
	public String getSPType() {
		return SPType;
	}
	public void setSPType(String sPType) {
		SPType = sPType;
	}
	public String getSPIdentity() {
		return SPIdentity;
	}
	public void setSPIdentity(String sPIdentity) {
		SPIdentity = sPIdentity;
	}
	
	/**
	 * Nested credential element; with field access, its children bind under the field names name
	 * and password.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class LoginCredential{
		private String name;
		private String password;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
	}
	
}
