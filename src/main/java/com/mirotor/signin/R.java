package com.mirotor.signin;

public final class R {
	private R() {
	}
}
