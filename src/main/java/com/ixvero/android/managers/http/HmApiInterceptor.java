/*
 * OkHttp interceptor that rebuilds the headers of each outgoing request. It adds the client
 * version, platform and authorization headers first, then an access token header when a stored
 * login has a token, and then the request's own headers.
 */
package com.ixvero.android.managers.http;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.login.HmAccessToken;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HmApiInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        HmAccessToken hmAccessToken = HmApplication.getInstance().getStoreManager().getLogin();

        Request original = chain.request();

        // Request customization: add request headers
        Headers.Builder builder = new Headers.Builder();

        builder.add("X-HTTP-HOMEME-CLIENT-VERSION", HmApplication.getInstance().getResources().getString(R.string.hm_api_version));
        builder.add("X-HTTP-HOMEME-CLIENT-PLATFORM", "android");
        String authHeader = HmHttpManager.getAndroidAuthHeader();

        builder.add("Authorization", authHeader);

        // Skipped when no login is stored or the login has no token.
        if (hmAccessToken != null && hmAccessToken.getAccess_token() != null) {
            builder.add("X-HTTP-HOMEME-ACCESS-TOKEN", hmAccessToken.getAccess_token());
        }

        // The original headers are appended after the added ones, so a header with the same name
        // appears twice rather than being replaced.
        for(int i=0; i<original.headers().size(); i++){
            builder.add(original.headers().name(i), original.headers().value(i));
        }

        Request request = original.newBuilder()
                .headers(builder.build())
                .build();

        return chain.proceed(request);

    }

}
