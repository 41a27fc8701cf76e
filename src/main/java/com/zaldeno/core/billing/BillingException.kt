/*
 * Exception for billing failures that carries a code alongside its message.
 */
package com.zaldeno.core.billing

class BillingException(val code: String, message: String) : Exception(message)
