/*
 * Declares the login call: a form-encoded POST of username and password fields, parsed into
 * LoginResponse.
 */
package com.example.papertradelap;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {

    @FormUrlEncoded
    @POST("api/login")
    Call<LoginResponse> login(@Field("username") String username, @Field("password") String password);

}
