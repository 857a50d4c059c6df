package com.teltavio.flutter_web_auth_session;

public final class R {
    private R() { }
}
