package com.nortevia.contactremover.network;

import com.nortevia.contactremover.data.AppConstant.HttpRequestType;

/**
 * Told on the main thread how a RequestTask ended.
 */
public interface RequestTaskDelegate {

	void backgroundActivityComp(String result, HttpRequestType requestType);

	void timeOut();

	void codeError(int code);

	void percentageDownloadCompleted(int percentage, Object result);
}
