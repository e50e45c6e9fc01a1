// Stand-in for the Facebook SDK's request method (com.facebook.HttpMethod).
package com.facebook;

public enum HttpMethod {
    DELETE
}
