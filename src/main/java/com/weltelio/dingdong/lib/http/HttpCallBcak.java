/*
 * Callback interface with four hooks: raw response, transport failure, error code with message,
 * and success body.
 */
package com.weltelio.dingdong.lib.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface HttpCallBcak {
    void onResponse(Call call, Response response);

    void onFailure(Call call, IOException e);

    void onError(int code, String msg);

    void onSuccess(String body);
}
