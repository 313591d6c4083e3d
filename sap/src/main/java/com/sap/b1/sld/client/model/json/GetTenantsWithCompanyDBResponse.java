/*
 * Models a response listing tenants under d.results, each pairing a tenant ID with one CompanyInfo
 * for its company database. Every CompanyInfo field is a String, including the backup times, the
 * backup cron expression and the trusted-connection value. Callers do any parsing, because nothing
 * here converts or validates.
 */
package com.sap.b1.sld.client.model.json;

public class GetTenantsWithCompanyDBResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	/**
	 * results stays null if never set, so callers must check it before iterating.
	 */
	public class TopResult {
		private TenantsInfo[] results;

		public TenantsInfo[] getResults() {
			return results;
		}

		public void setResults(TenantsInfo[] results) {
			this.results = results;
		}
	}

	/**
	 * CompanyDatabase is null when it was never set, so check it before reading any company
	 * fields.
	 */
	public class TenantsInfo {
		private String ID;
		private CompanyInfo CompanyDatabase;

		public String getID() {
			return ID;
		}

		public void setID(String iD) {
			ID = iD;
		}

		public CompanyInfo getCompanyDatabase() {
			return CompanyDatabase;
		}

		public void setCompanyDatabase(CompanyInfo companyDatabase) {
			CompanyDatabase = companyDatabase;
		}
	}

	/**
	 * ID, Name and CompanyName are separate values, and no relation between them is enforced here.
	 */
	public class CompanyInfo {
		private String ID;
		private String Name;
		private String CompanyName;
		private String CredentialLevel;
		private String Localization;
		/**
		 * The backup fields are raw text, and no date or cron format is assumed or checked.
		 */
		private String BackupLastSuccessTime;
		private String BackupStatus;
		private String BackupCron;
		private String BackupStatusTime;
		/**
		 * A String rather than a boolean, so it holds whatever text was set, and callers must
		 * compare the text themselves.
		 */
		private String IsTrustedConnection;
		private String CurrentDkeyID;

		public String getID() {
			return ID;
		}

		public void setID(String iD) {
			ID = iD;
		}

		public String getName() {
			return Name;
		}

		public void setName(String name) {
			Name = name;
		}

		public String getCompanyName() {
			return CompanyName;
		}

		public void setCompanyName(String companyName) {
			CompanyName = companyName;
		}

		public String getCredentialLevel() {
			return CredentialLevel;
		}

		public void setCredentialLevel(String credentialLevel) {
			CredentialLevel = credentialLevel;
		}

		public String getLocalization() {
			return Localization;
		}

		public void setLocalization(String localization) {
			Localization = localization;
		}

		public String getBackupLastSuccessTime() {
			return BackupLastSuccessTime;
		}

		public void setBackupLastSuccessTime(String backupLastSuccessTime) {
			BackupLastSuccessTime = backupLastSuccessTime;
		}

		public String getBackupStatus() {
			return BackupStatus;
		}

		public void setBackupStatus(String backupStatus) {
			BackupStatus = backupStatus;
		}

		public String getBackupCron() {
			return BackupCron;
		}

		public void setBackupCron(String backupCron) {
			BackupCron = backupCron;
		}

		public String getBackupStatusTime() {
			return BackupStatusTime;
		}

		public void setBackupStatusTime(String backupStatusTime) {
			BackupStatusTime = backupStatusTime;
		}

		public String getIsTrustedConnection() {
			return IsTrustedConnection;
		}

		public void setIsTrustedConnection(String isTrustedConnection) {
			IsTrustedConnection = isTrustedConnection;
		}

		public String getCurrentDkeyID() {
			return CurrentDkeyID;
		}

		public void setCurrentDkeyID(String currentDkeyID) {
			CurrentDkeyID = currentDkeyID;
		}
	}
}
