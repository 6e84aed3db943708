package com.pelmevex.android.mdos;

public interface ProxyInterface {
}
