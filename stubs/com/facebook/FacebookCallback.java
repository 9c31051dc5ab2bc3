package com.facebook;

/**
 * Stand-in for Facebook's callback of one sign-in.
 */
public interface FacebookCallback<T> {

	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
