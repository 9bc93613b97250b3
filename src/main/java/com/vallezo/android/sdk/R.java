package com.vallezo.android.sdk;

public final class R {
}
