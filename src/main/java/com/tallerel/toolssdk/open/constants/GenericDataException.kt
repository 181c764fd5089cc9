/*
 * Exception with no message or cause, identified only by its type.
 */
package com.tallerel.toolssdk.open.constants

class GenericDataException : Exception()
