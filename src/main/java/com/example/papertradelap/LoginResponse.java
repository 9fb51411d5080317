/*
 * Carries the login reply; callers treat only status "success" as a login.
 */
package com.example.papertradelap;

public class LoginResponse {

    public String status;
    public String username;
    public String token;

}
