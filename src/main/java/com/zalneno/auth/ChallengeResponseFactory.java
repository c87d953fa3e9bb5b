/*
 * Defines the three steps of a challenge-response login; challenge and response are Serializable
 * so they can travel inside messages.
 */
package com.zalneno.auth;

import java.io.Serializable;

/**
 * Login by challenge and response: the router sends a fresh challenge, the client answers with the
 * response for its password, the router checks it against the user's password.
 */
public interface ChallengeResponseFactory
{
  public Serializable createChallenge();

  public Serializable createResponse(Serializable challenge, String password);

  public boolean isValidResponse(Serializable challenge, Serializable response, String password);
}
