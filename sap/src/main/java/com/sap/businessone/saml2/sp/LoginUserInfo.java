/*
 * Holds a logged-in user's name, role and assigned service units, and answers access checks.
 * Administrators pass every check. Other roles pass only when some assigned unit map carries the
 * requested value under the "DB_Name", "Name" or "ID" key, compared case-insensitively. The role
 * stays Administrator until setUserType changes it.
 */
package com.sap.businessone.saml2.sp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginUserInfo {
	enum UserType{
		Administrator,
		Reseller, 
		SBOUser
	}

	//BEGIN =============== private member variables	
	private String userName; 

	/**
	 * Because of this default, a user whose type is never set passes every permission check.
	 */
	private UserType userType = UserType.Administrator; 
	/**
	 * Each map is one service unit, keyed by attribute name; the list only grows.
	 */
	private List<Map<String, String>> resellerServiceUnits = new ArrayList<Map<String, String>>();
	//END =============== private member variables

	//----------------------------------------------------------------------------------------------------
	
	boolean isReseller() {
		if (userType  == UserType.Reseller) {
			return true; 
		}else {
			return false; 
		}		
	}
	//----------------------------------------------------------------------------------------------------
	
	String getUserName() {
		return this.userName; 
	}
	//----------------------------------------------------------------------------------------------------
	
	void setUserName(String userName) {
		this.userName = userName; 
	}
	//----------------------------------------------------------------------------------------------------
	
	boolean hasPermission4DBInstance(String dbName) {
		if (userType == UserType.Administrator) {
			return true; 
		}
		
		return isMatch("DB_Name", dbName);
	}
	//----------------------------------------------------------------------------------------------------
	
	private boolean isMatch(String attributeName, String targetValue) {
		//matches if any assigned service unit has the attribute value (case-insensitive)
		for (Map<String, String> suObj : this.resellerServiceUnits) {
			String value = suObj.get(attributeName);
			// Calling equalsIgnoreCase on the target means a unit lacking the attribute (null
			// value) never matches; a null target throws NullPointerException once any unit is
			// assigned.
			if (targetValue.equalsIgnoreCase(value)) {
				return true; 
			}
		}
		
		return false; 
	}
	
	//----------------------------------------------------------------------------------------------------	
	
	boolean hasPermission4ServiceUnit(String suName) {
		if (userType == UserType.Administrator) {
			return true; 
		}
		
		return isMatch("Name", suName);
	}	
	//----------------------------------------------------------------------------------------------------
	boolean hasPermission4ServiceUnit(Integer suID) {

		if (userType == UserType.Administrator) {
			return true;
		}

		// For example 42 becomes "42" and matches a unit whose ID is "42"; a null suID becomes the
		// text "null".
		String suIDStr = String.valueOf(suID);
		return isMatch("ID", suIDStr);
	}
	//----------------------------------------------------------------------------------------------------

	void setServiceUnits(List<Map<String, String>> suList) {
		// Appends rather than replaces, so repeated calls accumulate units, duplicates included; a
		// null list throws NullPointerException.
		for (Map<String, String> suObj : suList) {
			this.resellerServiceUnits.add(suObj);
		}
	}
	//----------------------------------------------------------------------------------------------------	

	void setUserType(UserType userType) {
		this.userType = userType; 
	}
	//----------------------------------------------------------------------------------------------------
	
	String getUserType() {
		// Returns the enum constant's name, for example "SBOUser".
		return this.userType.toString();
	}
}
