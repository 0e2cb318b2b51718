/*
 * Carries a list of ids and a masterTr string for a delete-all request; toString prints both
 * fields.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.List;

public class DeleteAllDTO {

	private List<String> idList;
	private String masterTr;
	
	public List<String> getIdList() {
		return idList;
	}
	public void setIdList(List<String> idList) {
		this.idList = idList;
	}
	public String getMasterTr() {
		return masterTr;
	}
	public void setMasterTr(String masterTr) {
		this.masterTr = masterTr;
	}
	@Override
	public String toString() {
		return "DeleteAllDTO [idList=" + idList + ", masterTr=" + masterTr + "]";
	}
	
	
}
