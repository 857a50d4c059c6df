package com.example.wac_health_connect;

public final class R {

	private R() {}
}
