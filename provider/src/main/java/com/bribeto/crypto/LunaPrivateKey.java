package com.bribeto.crypto;

/**
 * LunaPrivateKey - Marks the private keys that live on the token.
 */
public interface LunaPrivateKey
{
}
