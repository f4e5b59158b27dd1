/*
 * Maps one row of the ESchedBoard table onto typed fields, each tagged with @DatabaseField and its
 * column name, and exposes every field through a getter and a setter. Instances come from
 * createSchedBoard, or from createInstance, which calls it; either way the object is bound to the
 * writable database from DataService before it is returned. Every setter first passes the column
 * name and the new value to updateValueForEdit in the ModelObject base, and only then assigns the
 * field. Getters simply return the stored field with no conversion.
 */
package com.jalriza.model;

import com.jalriza.serverdata.DataService;

public class ESchedBoard extends ModelObject implements ModelObject.Synchronized {

	/**
	 * Static factory typed as the generic ModelObject. It delegates to createSchedBoard, so code
	 * working with the base type gets the same database-bound instance as code using the concrete
	 * factory.
	 */
	public static ModelObject createInstance(){
		return createSchedBoard();
	}
	
	@Override
	protected String getTableName() {
		// Names the table this type maps to for the ModelObject base. The column names in the
		// field annotations below belong to this table.
		return "ESchedBoard";
	}

	public static ESchedBoard createSchedBoard(){
		// The object is built with the default constructor, so the factory supplies the database
		// itself rather than relying on a constructor to do it.
		ESchedBoard sb = new ESchedBoard();
		// Attaches the writable database from DataService before returning, so the object is ready
		// for the base class's database work as soon as it leaves this factory.
		sb.setDb(DataService.getWritableDatabase());
		return sb;
	}
	
	public long getFollowUpSchedId(){
		return this.followUpSchedId;
	}
	public void setFollowUpSchedId(long followUpSchedID){
		// updateValueForEdit runs before the assignment on the next line, so while it runs the
		// field still holds the previous value.
		this.updateValueForEdit("FollowUpSchedID", followUpSchedID);
		this.followUpSchedId = followUpSchedID;
	}
	
	public int getStatus() {
		return this.status;
	}

	/**
	 * Any int is accepted and stored as given; this class checks no range of status values.
	 */
	public void setStatus(int slotStatus) {
		this.updateValueForEdit("Status", slotStatus);
		this.status = slotStatus;
	}

	/**
	 * Read-only accessor. Its setter, setSvcOrderId, sits further down the class, after
	 * setFollowUpRequired.
	 */
	public long getSvcOrderId(){
		return this.svcOrderId;
	}
	public String getStartTime() {
		return this.startTime;
	}

	/**
	 * Start and end times are plain strings with no parsing or validation. Their format is
	 * whatever the caller or the loaded row supplies.
	 */
	public void setStartTime(String startTime) {
		this.updateValueForEdit("StartTime", startTime);
		this.startTime = startTime;
	}

	public String getEndTime() {
		return this.endTime;
	}

	public void setEndTime(String endTime) {
		this.updateValueForEdit("EndTime", endTime);
		this.endTime = endTime;
	}

	public String getSlotMessage() {
		return this.slotMessage;
	}

	public void setSlotMessage(String slotMsg) {
		this.updateValueForEdit("SlotMessage", slotMsg);
		this.slotMessage = slotMsg;
	}

	public String getTechNote() {
		return this.techNote;
	}

	public void setTechNote(String techNote) {
		this.updateValueForEdit("TechNote", techNote);
		this.techNote = techNote;
	}

	public String getTechList(){
		return this.techList;
	}
	public void setTechList(String techList){
		this.updateValueForEdit("TechList", techList);
		this.techList = techList;
	}
	
	/**
	 * Returns Integer rather than int, so a null sub-status can be held and returned. Callers that
	 * unbox the result to int must check for null first, or the unboxing throws.
	 */
	public Integer getSchedSubStatusId() {
		return this.schedSubStatusId;
	}

	/**
	 * The boxed value, possibly null, goes straight to updateValueForEdit without being converted
	 * to a primitive.
	 */
	public void setSchedSubStatusId(Integer schedSubStatusId) {
		this.updateValueForEdit("SchedSubStatusID", schedSubStatusId);
		this.schedSubStatusId = schedSubStatusId;
	}

	/**
	 * Slot options and the recurrence index below are raw ints, stored and returned unchanged with
	 * no decoding in this class.
	 */
	public int getSlotOptions(){
		return this.slotOptions;
	}
	public void setSlotOptions(int slotOpt){
		this.updateValueForEdit("SlotOptions", slotOpt);
		this.slotOptions = slotOpt;
	}
	public int getSlotRecurrenceIndex(){
		return this.slotRecurrenceIndex;
	}
	public void setSlotRecurrenceIndex(int slotRecurIdx){
		this.updateValueForEdit("SlotRecurrenceIndex", slotRecurIdx);
		this.slotRecurrenceIndex = slotRecurIdx;
	}
	public int getSvcTypeId(){
		return this.svcTypeId;
	}
	public void setSvcTypeId(int svcTypeId){
		this.updateValueForEdit("SvcTypeID", svcTypeId);
		this.svcTypeId = svcTypeId;
	}
	/**
	 * IsInstall is held as an int, not a boolean, and is returned exactly as stored.
	 */
	public int getIsInstall(){
		return this.isInstall;
	}
	public void setIsInstall(int isInstall){
		this.updateValueForEdit("IsInstall", isInstall);
		this.isInstall = isInstall;
	}
	public int getRateTableId(){
		return this.rateTableId;
	}
	public void setRateTableId(int rateTableId){
		this.updateValueForEdit("RateTableID", rateTableId);
		this.rateTableId = rateTableId;
	}
	/**
	 * InRecurrence is stored and returned as a String with no conversion. SalesTax, Post,
	 * DefaultValuesSet, ToBeInvoiced and FollowUpRequired are handled the same way.
	 */
	public String getInRecurrence(){
		return this.inRecurrence;
	}
	public void setInRecurrence(String inRecurrence){
		this.updateValueForEdit("InRecurrence", inRecurrence);
		this.inRecurrence = inRecurrence;
	}
	public String getSalesTax(){
		return this.salesTax;
	}
	public void setSalesTax(String salesTax){
		this.updateValueForEdit("SalesTax", salesTax);
		this.salesTax = salesTax;
	}
	/**
	 * Customer, site, branch and order identifiers are long fields. They hold 0 until they are set
	 * or loaded.
	 */
	public long getCustSiteId(){
		return this.custSiteId;
	}
	public void setCustSiteId(long custSiteId){
		this.updateValueForEdit("CustSiteID", custSiteId);
		this.custSiteId = custSiteId;
	}
	public String getSiteName(){
		return this.siteName;
	}
	public void setSiteName(String siteName){
		this.updateValueForEdit("SiteName", siteName);
		this.siteName = siteName;
	}
	public int getSvcStatus(){
		return this.svcStatus;
	}
	public void setSvcStatus(int svcStatus){
		this.updateValueForEdit("SvcStatus", svcStatus);
		this.svcStatus = svcStatus;
	}
	public String getAddress2(){
		return this.address2;
	}
	public void setAddress2(String addr2){
		this.updateValueForEdit("Address2", addr2);
		this.address2 = addr2;
	}
	public long getCustId(){
		return this.custId;
	}
	public void setCustId(long custId){
		this.updateValueForEdit("CustID", custId);
		this.custId = custId;
	}
	public long getBranchId(){
		return this.branchId;
	}
	public void setBranchId(long branchId){
		this.updateValueForEdit("BranchID", branchId);
		this.branchId = branchId;
	}
	public String getPost(){
		return this.post;
	}
	public void setPost(String post){
		this.updateValueForEdit("Post", post);
		this.post = post;
	}
	public int getChargeCrewTechType(){
		return this.chargeCrewTechType;
	}
	public void setChargeCrewTechType(int chargeCrewTechType){
		this.updateValueForEdit("ChargeCrewTechType", chargeCrewTechType);
		this.chargeCrewTechType = chargeCrewTechType;
	}
	public int getShowInvCrewTechType(){
		return this.showInvCrewTechType;
	}
	public void setShowInvCrewTechType(int showInvCrewTechType){
		this.updateValueForEdit("ShowInvCrewTechType", showInvCrewTechType);
		this.showInvCrewTechType = showInvCrewTechType;
	}
	public String getDefaultValuesSet(){
		return this.defaultValuesSet;
	}
	public void setDefaultValuesSet(String defValSet){
		this.updateValueForEdit("DefaultValuesSet", defValSet);
		this.defaultValuesSet = defValSet;
	}
	public String getToBeInvoiced(){
		return this.toBeInvoiced;
	}
	public void setToBeInvoiced(String toBeInvoiced){
		this.updateValueForEdit("ToBeInvoiced", toBeInvoiced);
		this.toBeInvoiced = toBeInvoiced;
	}
	public String getFollowUpRequired(){
		return this.followUpRequired;
	}
	public void setFollowUpRequired(String followUpReq){
		this.updateValueForEdit("FollowUpRequired", followUpReq);
		this.followUpRequired = followUpReq;
	}
	/**
	 * Setter for the order ID whose getter appears near the top of the class. It follows the same
	 * order as the other setters: update the edit record first, then assign.
	 */
	public void setSvcOrderId(long svcOrderId) {
		this.updateValueForEdit("SvcOrderID", svcOrderId);
		this.svcOrderId = svcOrderId;
	}
	public String getCustName(){
		return custName;
	}
	public void setCustName(String custName){
		this.updateValueForEdit("CustName", custName);
		this.custName = custName;
	}
	public String getCity(){
		return this.city;
	}
	public void setCity(String city){
		this.updateValueForEdit("City", city);
		this.city = city;
	}
	public String getState(){
		return this.state;
	}
	public void setState(String state){
		this.updateValueForEdit("State", state);
		this.state = state;
	}
	public String getZip(){
		return this.zip;
	}
	public void setZip(String zip){
		this.updateValueForEdit("Zip", zip);
		this.zip = zip;
	}
	public String getPhone(){
		return this.phone;
	}
	public void setPhone(String phone){
		this.updateValueForEdit("Phone", phone);
		this.phone = phone;
	}
	public String getResidentName(){
		return this.residentName;
	}
	public void setResidentName(String locName){
		this.updateValueForEdit("ResidentName", locName);
		this.residentName = locName;
	}
	/**
	 * These accessor names end in ID while the fields end in Id. The column strings passed to
	 * updateValueForEdit keep the ID spelling used in the annotations.
	 */
	public long getCustEquipID(){
		return this.custEquipId;
	}
	public void setCustEquipID(long custEquipID){
		this.updateValueForEdit("CustEquipID", custEquipID);
		this.custEquipId = custEquipID;
	}
	public long getRepairCodeID(){
		return this.repairCodeId;
	}
	public void setRepairCodeID(long repairCodeID){
		this.updateValueForEdit("RepairCodeID", repairCodeID);
		this.repairCodeId = repairCodeID;
	}
	public String getRepairDesc(){
		return this.repairDesc;
	}
	public void setRepairDesc(String repairDesc){
		this.updateValueForEdit("RepairDesc", repairDesc);
		this.repairDesc = repairDesc;
	}
	public String getInvoiceDesc(){
		return this.invoiceDesc;
	}
	public void setInvoiceDesc(String invoiceDesc){
		this.updateValueForEdit("InvoiceDesc", invoiceDesc);
		this.invoiceDesc = invoiceDesc;
	}
	public long getFollowUpRepairCodeID(){
		return this.followUpRepairCodeId;
	}
	public void setFollowUpRepairCodeID(long followUpRepairCodeID){
		this.updateValueForEdit("FollowUpRepairCodeID", followUpRepairCodeID);
		this.followUpRepairCodeId = followUpRepairCodeID;
	}
	public String getFollowUpMsg(){
		return this.followUpMsg;
	}
	public void setFollowUpMsg(String followUpMsg){
		this.updateValueForEdit("FollowUpMsg", followUpMsg);
		this.followUpMsg = followUpMsg;
	}
	/**
	 * Priority is an Integer and may be null, unlike the int fields, which read as 0 when never
	 * set.
	 */
	public Integer getPriority(){
		return this.priority;
	}
	public void setPriority(Integer priority){
		this.updateValueForEdit("Priority", priority);
		this.priority = priority;
	}
	public String getShortDesc(){
		return this.shortDesc;
	}
	public void setShortDesc(String shortDesc){
		this.updateValueForEdit("ShortDesc", shortDesc);
		this.shortDesc = shortDesc;
	}
	public long getResidentID(){
		return this.residentId;
	}
	public void setResidentID(long residentId){
		this.updateValueForEdit("ResidentID", residentId);
		this.residentId = residentId;
	}

	/**
	 * Each annotated field from here on is a column of the ESchedBoard row, and the annotation
	 * gives the column name. Under Java defaults, the int and long fields start at 0 and the
	 * String and Integer fields start at null.
	 */
	@DatabaseField(name = "CustName")
	protected String custName;

	@DatabaseField(name = "City")
	protected String city;

	@DatabaseField(name = "State")
	protected String state;

	@DatabaseField(name = "Zip")
	protected String zip;

	@DatabaseField(name = "Phone")
	protected String phone;

	@DatabaseField(name = "ResidentName")
	protected String residentName;

	@DatabaseField(name = "CustEquipID")
	protected long custEquipId;

	@DatabaseField(name = "RepairCodeID")
	protected long repairCodeId;

	@DatabaseField(name = "RepairDesc")
	protected String repairDesc;

	@DatabaseField(name = "InvoiceDesc")
	protected String invoiceDesc;
	
	@DatabaseField(name = "FollowUpRepairCodeID")
	protected long followUpRepairCodeId;
	
	@DatabaseField(name = "FollowUpMsg")
	protected String followUpMsg;
	
	@DatabaseField(name = "Priority")
	protected Integer priority;
	
	@DatabaseField(name = "ShortDesc")
	protected String shortDesc;
	
	@DatabaseField(name = "ResidentID")
	protected long residentId;

	/**
	 * Status is read and written through getStatus and setStatus under the column name Status.
	 */
	@DatabaseField(name = "Status")
	protected int status;

	@DatabaseField(name = "StartTime")
	protected String startTime;
	
	@DatabaseField(name = "EndTime")
	protected String endTime;
	
	@DatabaseField(name = "SlotMessage")
	protected String slotMessage;
	
	@DatabaseField(name = "TechNote")
	protected String techNote;
	
	@DatabaseField(name = "TechList")
	protected String techList;
	
	/**
	 * Only this field and priority are boxed numbers, so they are the only numeric columns here
	 * that can hold null.
	 */
	@DatabaseField(name = "SchedSubStatusID")
	protected Integer schedSubStatusId;
	
	@DatabaseField(name = "SlotOptions")
	protected int slotOptions;
	
	@DatabaseField(name = "SlotRecurrenceIndex")
	protected int slotRecurrenceIndex;

	@DatabaseField(name = "SvcTypeID")
	protected int svcTypeId;
	@DatabaseField(name = "IsInstall")
	protected int isInstall;

	@DatabaseField(name = "RateTableID")
	protected int rateTableId;

	@DatabaseField(name = "InRecurrence")
	protected String inRecurrence;
	
	@DatabaseField(name = "SalesTax")
	protected String salesTax;
	
	@DatabaseField(name = "CustSiteID")
	protected long custSiteId;

	@DatabaseField(name = "SiteName")
	protected String siteName;

	@DatabaseField(name = "SvcStatus")
	protected int svcStatus;

	@DatabaseField(name = "Address2")
	protected String address2;

	@DatabaseField(name = "CustID")
	protected long custId;

	@DatabaseField(name = "BranchID")
	protected long branchId;
	
	@DatabaseField(name = "Post")
	protected String post;
	
	@DatabaseField(name = "ChargeCrewTechType")
	protected int chargeCrewTechType;
	@DatabaseField(name = "ShowInvCrewTechType")
	protected int showInvCrewTechType;
	@DatabaseField(name = "DefaultValuesSet")
	protected String defaultValuesSet;
	
	@DatabaseField(name = "ToBeInvoiced")
	protected String toBeInvoiced;
	
	@DatabaseField(name = "FollowUpRequired")
	protected String followUpRequired;
	
	/**
	 * Both ID fields at the end of the class are long, so they start at 0.
	 */
	@DatabaseField(name = "SvcOrderID")
	protected long svcOrderId;
	
	@DatabaseField(name = "FollowUpSchedID")
	protected long followUpSchedId;
	
}
