package com.bribeto.crypto;

/**
 * LunaCertificate - Marks the certificates that can live on the token.
 */
public interface LunaCertificate
{
}
