package com.example.healthfit;

public final class R {

	private R() {}
}
