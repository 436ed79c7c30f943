package com.bribeno.signage.data.api

import android.util.Log
import com.bribeno.signage.util.SessionManager
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

@Singleton
class AuthInterceptor @Inject constructor(
    private val sessionManager: SessionManager,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // If the server returns 401 on an authenticated request the token is
        // no longer accepted. Clear the session.
        if (response.code == 401 && request.header("Authorization") != null) {
            Log.w("AuthInterceptor", "401 on authenticated request → logging out")
            // Only requests that carried an Authorization header clear the session, so a 401 from
            // the unauthenticated pairing calls does not log out. The response is still returned
            // to the caller.
            sessionManager.logout()
        }

        return response
    }
}
