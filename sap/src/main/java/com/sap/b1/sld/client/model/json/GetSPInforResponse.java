/*
 * Models a single-server response where d is one TopResult rather than an array. It carries the
 * ID, access URL, status, name, URL, metadata and link, plus a nested ServerDetail. Unlike
 * QuerySPInforResponse, it includes both the link and the detail object.
 */
package com.sap.b1.sld.client.model.json;

public class GetSPInforResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {
		private String ID;
		private String AccessURL;
		private String Status;
		private String Name;
		private String URL;
		/**
		 * Kept exactly as received; nothing in this class decodes it.
		 */
		private String MetaData;
		private String Link;
		/**
		 * The field shares its name with its type. Java keeps field and type names apart, so the
		 * declaration still refers to the ServerDetail class.
		 */
		private ServerDetail ServerDetail;

		public String getLink() {
			return Link;
		}

		public void setLink(String link) {
			Link = link;
		}

		public String getMetaData() {
			return MetaData;
		}

		public void setMetaData(String metaData) {
			MetaData = metaData;
		}

		public String getID() {
			return ID;
		}

		public void setID(String iD) {
			ID = iD;
		}

		public String getAccessURL() {
			return AccessURL;
		}

		public void setAccessURL(String accessURL) {
			AccessURL = accessURL;
		}

		public String getStatus() {
			return Status;
		}

		public void setStatus(String status) {
			Status = status;
		}

		public String getName() {
			return Name;
		}

		public void setName(String name) {
			Name = name;
		}

		public String getURL() {
			return URL;
		}

		public void setURL(String uRL) {
			URL = uRL;
		}

		public ServerDetail getServerDetail() {
			return ServerDetail;
		}

		public void setServerDetail(ServerDetail serverDetail) {
			ServerDetail = serverDetail;
		}
	}
	
	/**
	 * ExternalUrls and SpType stay raw strings. Nothing here splits the URL list or maps SpType
	 * onto SPInfo.SPType.
	 */
	public class ServerDetail {
		private String ID;
		private String ExternalUrls;
		private String SpType;
		private String Description;

		public String getID() {
			return ID;
		}
		public void setID(String iD) {
			ID = iD;
		}
		public String getExternalUrls() {
			return ExternalUrls;
		}
		public void setExternalUrls(String externalUrls) {
			ExternalUrls = externalUrls;
		}
		public String getSpType() {
			return SpType;
		}
		public void setSpType(String spType) {
			SpType = spType;
		}
		public String getDescription() {
			return Description;
		}
		public void setDescription(String description) {
			Description = description;
		}
	}
}
