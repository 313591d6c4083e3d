/*
 * Reuses SAML2SPCompatibleContextListener unchanged under another class name.
 */
package com.sap.businessone.saml2.sp.listener;

public class DefaultServletContextListener extends SAML2SPCompatibleContextListener  {}
