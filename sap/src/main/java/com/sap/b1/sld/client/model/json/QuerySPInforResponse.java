/*
 * Models a query response whose d.results array lists ServerInfo entries, each holding ID, access
 * URL, status, name, URL and metadata strings. Unlike GetSPInforResponse, it has no link and no
 * ServerDetail for each server.
 */
package com.sap.b1.sld.client.model.json;

public class QuerySPInforResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {
		private ServerInfo[] results;

		public ServerInfo[] getResults() {
			return results;
		}

		public void setResults(ServerInfo[] results) {
			this.results = results;
		}
	}

	/**
	 * Every field is null until set, and the setters do no checking. Status is plain text that
	 * nothing here compares or defaults.
	 */
	public class ServerInfo {
		private String ID;
		private String AccessURL;
		private String Status;
		private String Name;
		private String URL;
		private String MetaData;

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
	}
}
