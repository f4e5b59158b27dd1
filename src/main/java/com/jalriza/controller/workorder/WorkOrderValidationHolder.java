/*
 * Plain holder of four public fields, defaulting to false or zero.
 */
package com.jalriza.controller.workorder;

public class WorkOrderValidationHolder {
	public boolean isValid = false;
	public int svcStatus = 0;
	public boolean isInstall = false; 
	public int siteId = 0;

}
