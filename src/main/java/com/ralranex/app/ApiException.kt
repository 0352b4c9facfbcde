/*
 * Carries the server's error text or an HTTP status fallback.
 */
package com.ralranex.app

class ApiException(message: String) : Exception(message)
