package kd.hr.bree.business.model;

/**
 * 名册条件: one roster condition of RuleRosterConditionInfo.
 */
public class RosterInfo {
}
