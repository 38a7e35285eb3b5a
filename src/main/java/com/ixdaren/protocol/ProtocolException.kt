/*
 * Exception that keeps its reason as a readable property and also uses it as the message.
 */
package com.ixdaren.protocol

class ProtocolException(val reason: String) : Exception(reason)
