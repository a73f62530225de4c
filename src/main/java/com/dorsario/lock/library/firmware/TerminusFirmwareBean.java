/*
 * Holds firmware upgrade data as one string and two string lists, with plain getters and setters.
 * The setters store the given references without checks, and toString prints all three fields.
 */
package com.dorsario.lock.library.firmware;

import java.util.List;

/**
 * 固件升级数据实体类
 */
public class TerminusFirmwareBean {
	private String epCodeStr;
	private List<String> eppList;
	private List<String> codeList;

	public String getEpCodeStr() {
		return epCodeStr;
	}

	public void setEpCodeStr(String epCodeStr) {
		this.epCodeStr = epCodeStr;
	}

	public List<String> getEppList() {
		return eppList;
	}

	public void setEppList(List<String> eppList) {
		this.eppList = eppList;
	}

	public List<String> getCodeList() {
		return codeList;
	}

	public void setCodeList(List<String> codeList) {
		this.codeList = codeList;
	}

	@Override
	public String toString() {
		return "TerminusFirmwareBean [EpCodeStr=" + epCodeStr + ", EppList="
				+ eppList + ", CodeList=" + codeList + "]";
	}
}
