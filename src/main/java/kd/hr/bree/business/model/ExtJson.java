/*
 * Plain bean carrying a rule's policy ID, policy mode and rule number; each getter and setter
 * reads or writes its field directly, with no checks or defaults.
 */
package kd.hr.bree.business.model;

public class ExtJson {
	/** 规则ID */
	private Long policyId;
	/** 规则来源*/
	private String policyMode;
	/** 规则编号*/
	private String ruleNumber;
	public Long getPolicyId() {
		return policyId;
	}
	public void setPolicyId(Long policyId) {
		this.policyId = policyId;
	}
	public String getPolicyMode() {
		return policyMode;
	}
	public void setPolicyMode(String policyMode) {
		this.policyMode = policyMode;
	}
	public String getRuleNumber() {
		return ruleNumber;
	}
	public void setRuleNumber(String ruleNumber) {
		this.ruleNumber = ruleNumber;
	}
}
