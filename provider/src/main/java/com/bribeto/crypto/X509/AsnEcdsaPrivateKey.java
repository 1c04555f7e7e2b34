/*
 * Holds an ECDSA private key as an ASN.1 octet string plus the algorithm parameters given at
 * construction; decoding requires those parameters to be an object identifier.
 */
package com.bribeto.crypto.X509;

import com.bribeto.crypto.LunaPrivateKeyECDsa14;

import java.security.PrivateKey;

public class AsnEcdsaPrivateKey extends AsnOctetString
{
  AsnBase parameters;
  PrivateKey key;

  public AsnEcdsaPrivateKey(byte[] data, int offset, int length, AsnBase parameters)
  {
    super(data, offset, length);
    this.parameters = parameters;
  }

  public PrivateKey GetKey()
  {
    return key;
  }

  @Override
  protected void EncodeValue()
  {
  }

  @Override
  protected void DecodeValue(byte[] data, AsnBase contentClass)
  {
    // Decodes with the stored parameters instead of contentClass, so the OID check below runs only
    // after decoding succeeds.
    super.DecodeValue(data, this.parameters);
      if (!(this.parameters instanceof AsnOID))
          throw new AsnDecodingException("Invalid parameters for ECDSA algorithm identifier");
  }

  public String toString()
  {
      // A non-null key must be a LunaPrivateKeyECDsa14, or the cast throws ClassCastException.
      return "AsnEcdsaPrivateKey(S=" + (key == null ? null : ((LunaPrivateKeyECDsa14)key).getS()) + ")";
  }

}
