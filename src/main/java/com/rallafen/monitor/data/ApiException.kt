package com.rallafen.monitor.data

import java.io.IOException

/**
 * A non-2xx answer from the backend; message is the backend's error text.
 */
class ApiException(val statusCode: Int, message: String) : IOException(message)
