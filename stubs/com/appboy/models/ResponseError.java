/*
 * Stand-in for the Appboy SDK's server error model: an error answer from Appboy's servers, which
 * this stand-in never talks to.
 */
package com.appboy.models;

public class ResponseError {
}
