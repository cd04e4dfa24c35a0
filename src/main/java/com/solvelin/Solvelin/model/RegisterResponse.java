/*
 * Describes a registration result: success, or failure with one Cause naming the field or reason.
 */
package com.solvelin.Solvelin.model;

public interface RegisterResponse {
    public boolean isSuccess();

    public static enum Cause{
        InvalidEmail,
        DuplicateEmail,
        Email,
        Password,
        PasswordTooSimple,
        NoCause
    };
    public RegisterResponse.Cause failCause();
}
