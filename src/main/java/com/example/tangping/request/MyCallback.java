/*
 * Receives the result of NetworkManager.sendRequest; both methods run on an OkHttp background
 * thread.
 */
package com.example.tangping.request;

public interface MyCallback<T> {
    void onSuccess(T response);
    void onError(String errorMessage);
}
