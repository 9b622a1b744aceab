/*
 * Base for config tasks that request by package name and version: genReq sends both as parameters,
 * and getTaskInfo appends the package to the parent's info.
 */
package com.mirino.tasks;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * 更新 配置
 */
public abstract class UpdateCfgTask extends AuthHeaderTask {
	public String mPackage;
	public String mVersion;

	public Request genReq(String url) {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("packageName", mPackage);
		params.put("version", mVersion);
		return genReq(url, params, null);
	}

	@Override
	public String getTaskInfo() {
		return super.getTaskInfo() + ", " + mPackage;
	}
}
