/*
 * Form checks: a minimum length of 3 for usernames and 8 for passwords, exact password equality,
 * and an "@" anywhere in an email. A null first argument throws NullPointerException.
 */
package com.app.nexgame.input;

public class InputValidator {

    public boolean isUsernameValid(String username) {
        return (username.length() >= 3);
    }

    public boolean isPasswordValid(String password) {
        return (password.length() >= 8);
    }

    public boolean doPasswordsMatch(String password, String verifyPassword) {
        if (password.equals(verifyPassword)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEmailValid(String email){
        return email.contains("@");
    }


}
