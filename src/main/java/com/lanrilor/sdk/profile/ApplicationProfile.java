package com.lanrilor.sdk.profile;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * The LanriLor profile associated with the application.
 */
public class ApplicationProfile {
	
	/**
	 * Use to specify the certificates used by the application.
	 */
	protected List<CertificateDefinition> certificates = null;

}
