/*
 * Single callback that receives a success flag and the raw response text.
 */
package com.valronix.day.app.http;

public interface CustomCallback {
	public void onResponseResult(boolean isSuccess, String res);
}
