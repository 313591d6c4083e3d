/*
 * Models a response whose d object lists DetailInformation entries. Each entry has an ID, a
 * description, the external URLs as a single string and the SP type as a string. TopResult and
 * DetailInformation are inner classes, so creating one needs an enclosing instance.
 */
package com.sap.b1.sld.client.model.json;

public class GetSLDDetailResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {
		private DetailInformation[] results;

		public DetailInformation[] getResults() {
			return results;
		}

		public void setResults(DetailInformation[] results) {
			this.results = results;
		}
	}

	public class DetailInformation {
		private String ID;
		private String Description;
		private String ExternalUrls;
		private String SpType;

		/**
		 * An entry is valid only when ID and ExternalUrls are both non-null. Description and
		 * SpType may be missing.
		 */
		public boolean isValid() {
			if (this.ID != null && this.ExternalUrls != null) {
				return true;
			}
			return false;
		}

		public String getID() {
			return ID;
		}

		public void setID(String iD) {
			ID = iD;
		}

		public String getDescription() {
			return Description;
		}

		public void setDescription(String description) {
			Description = description;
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
	}

}
