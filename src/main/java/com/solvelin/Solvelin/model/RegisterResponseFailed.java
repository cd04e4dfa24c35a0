/*
 * Holds a failed registration's field errors, which Gson fills from the "email" and "password"
 * arrays. isSuccess returns false for every instance. failCause derives a Cause by matching the
 * single message exactly or by prefix, and each getter returns only the first message, or null if
 * there is none.
 */
package com.solvelin.Solvelin.model;

import com.google.gson.annotations.SerializedName;

public class RegisterResponseFailed implements RegisterResponse {

    @SerializedName("email")
    private String[] emailError;

    @SerializedName("password")
    private String[] passwordError;

    /**
     * Null when the response had no email errors.
     */
    public String getEmail() {
        return emailError != null && emailError.length > 0 ? emailError[0] : null;
    }

    public String getPassword() {
        return passwordError != null && passwordError.length > 0 ? passwordError[0] : null;
    }

    @Override
    public RegisterResponse.Cause failCause() {
        // Email is checked first, and only a one-message array counts. For example, ["is invalid"]
        // gives InvalidEmail even when a password error exists, while two email messages fall
        // through to the password check.
        if(emailError != null && emailError.length == 1){
            return "has already been taken".equals(emailError[0]) ? Cause.DuplicateEmail : "is invalid".equals(emailError[0]) ? Cause.InvalidEmail : Cause.Email;
        }
        if(passwordError != null && passwordError.length == 1){
            return passwordError[0] != null && passwordError[0].startsWith("is too short") ? Cause.PasswordTooSimple : Cause.Password;
        }
        return Cause.NoCause;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }
}
