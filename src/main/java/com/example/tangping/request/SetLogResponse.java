/*
 * Empty Gson target: any data object maps to an instance that holds nothing, which leaves callers
 * only errcode, errMsg and now.
 */
package com.example.tangping.request;

public class SetLogResponse {
}
