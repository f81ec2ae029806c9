/*
 * Pairs a success flag with a text message, as a registration's result.
 */
package io.pelvilin.equation.model;

public record RegistrationResponse(boolean success, String message) {
}
