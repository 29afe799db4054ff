// Replacement for the maker's com.altatix.automator.web.SignInException: written from this project's callers.
package com.altatix.automator.web

/** The app's sign-in could not be passed; [message] tells why in a readable way. */
class SignInException(message: String) : Exception(message)
