/*
 * Implements the challenge-response contract; isValidResponse recomputes the expected digest from
 * the same challenge and password and compares it with the one received.
 */
package com.zalneno.auth;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The challenge is 16 random bytes, the response the SHA-256 digest of the challenge and the
 * password; a null password counts as an empty one.
 */
public class ChallengeResponseFactoryImpl
  implements ChallengeResponseFactory
{
  /**
   * One shared generator serves every instance.
   */
  static final SecureRandom random = new SecureRandom();

  public Serializable createChallenge()
  {
    byte[] challenge = new byte[16];
    random.nextBytes(challenge);
    return challenge;
  }

  public Serializable createResponse(Serializable challenge, String password)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The challenge must be a byte array like the one createChallenge makes; any other
      // Serializable fails the cast.
      digest.update((byte[])challenge);
      if (password != null)
        digest.update(password.getBytes(StandardCharsets.UTF_8));
      return digest.digest();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public boolean isValidResponse(Serializable challenge, Serializable response, String password)
  {
    // A response that is not a byte array is refused before any cast, and arrays of different
    // length never match.
    return response instanceof byte[] && MessageDigest.isEqual((byte[])createResponse(challenge, password), (byte[])response);
  }
}
