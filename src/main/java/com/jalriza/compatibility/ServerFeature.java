/*
 * String names of server features, matched against the feature name attributes that
 * CompatibilityManager reads from its versions XML resource.
 */
package com.jalriza.compatibility;

/**
 * Defines constants for server features. For use in compatibility module.
 */
public class ServerFeature {
	/**
	 * Each value must equal a feature name in that XML exactly, since the lookup is a
	 * case-sensitive List.contains.
	 */
	public static final String SCHEDULE_ATTACHMENTS = "ScheduleAttachments";
	public static final String TRAVEL_INFO = "TravelInfo";
	public static final String SEND_SIGNED_WO = "SendSignedWorkOrder";
	public static final String HTTP_SERVICE = "HTTPService";
	public static final String SIGNATURE_SERVICE = "SignatureService";
	public static final String EMPLOYEE_LOCATION = "EmployeeLocation";
	public static final String DIMENSIONS_TYPE = "DimensionsType";
	public static final String TECH_AND_STATUS_FILTER = "TechAndStatusFilter";
}
