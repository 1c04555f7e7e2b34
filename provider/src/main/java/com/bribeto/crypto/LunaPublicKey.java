package com.bribeto.crypto;

/**
 * LunaPublicKey - Marks the public keys that live on the token.
 */
public interface LunaPublicKey
{
}
