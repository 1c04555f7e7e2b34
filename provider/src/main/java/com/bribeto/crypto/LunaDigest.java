package com.bribeto.crypto;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/**
 * LunaDigest - Abstract class for hashing engines
 */
public abstract class LunaDigest extends MessageDigestSpi
{
    /** Mechanism type used for the digest operation */
    protected long mMechType;
    protected boolean mOperationActive;

    /** Accumulator: can hold 1k of bytes at a time. */
    protected int mAccumulatorSize;
    protected byte[] mAccumulator;

    protected int mKeyHandle;
    protected byte[] mByteArray;

    public LunaDigest(long mechType) throws LunaException
    {
        super();

        mMechType = mechType;
        mOperationActive = false;
        mAccumulatorSize = 0;
        mAccumulator = new byte[1024];
        mByteArray = new byte[0];
    }

    /** Reset the digest by running and discarding a digest operation. */
    protected void engineReset()
    {
        // A reset costs a full token digest over the buffered bytes. engineDigest is what empties
        // the buffer, and its result is dropped.
        engineDigest();
        return;
    }

    /** Update the digest with the input byte. */
    protected void engineUpdate(byte input)
    {
        byte[] oneByte = new byte[1];
        oneByte[0] = input;
        engineUpdate(oneByte,0,1);

        return;
    }

    /** Update the digest with the input bytes; they are buffered until the digest is computed. */
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        // All input stays in memory until engineDigest. Each call copies the whole buffer into a
        // new array that is len bytes longer, and len 0 leaves the content unchanged.
        byte[] grownArray = new byte[len + mByteArray.length];

        if ( mByteArray.length > 0 ) {
            System.arraycopy( mByteArray, 0, grownArray, 0, mByteArray.length );
            System.arraycopy( input, offset, grownArray, mByteArray.length, len );
        }
        else {
            System.arraycopy( input, offset, grownArray, 0, len );
        }

        mByteArray = grownArray;

        return;
    }

    /** Digest the buffered bytes on the token in chunks of up to 1024 bytes and return the result. */
    protected byte[] engineDigest()
    {

        // A fresh session is opened for each digest, so no token state is held between updates.
        LunaSession objSession = LunaSession.GetNewInstance();
        LunaAPI objAPI = LunaTokenManager.getInstance().GetLunaAPI();

        byte [] result;
        try {
        objAPI.DigestInit(objSession.GetSessionHandle(),mMechType);
        int currentbyte = 0;

        // For example, 2500 buffered bytes are sent as 1024, 1024 and 452. An empty buffer sends
        // only init and final.
        while ( currentbyte < mByteArray.length ) {
            if ( (mByteArray.length-currentbyte) > 1024 ) {
                objAPI.DigestUpdate(objSession.GetSessionHandle(),mByteArray,currentbyte,1024);
                currentbyte = currentbyte + 1024;
            }
            else {
                objAPI.DigestUpdate(objSession.GetSessionHandle(),mByteArray,currentbyte, mByteArray.length - currentbyte);
                currentbyte = currentbyte + mByteArray.length - currentbyte;
            }
        }

        result = objAPI.DigestFinal(objSession.GetSessionHandle()); 
        } finally {
        objSession.Free();
        }
        objSession = null;

        // Start the next digest with an empty buffer
        mByteArray = new byte[0];

        return result;
    }

    /** Completes the hash computation by performing final operations such as padding.
     *
     */
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException
    {

        // Only the buffer length is checked against engineGetDigestLength(). The copy uses the
        // length the token returned.
        if (len < engineGetDigestLength()) {
            throw new DigestException("buffer too small");
        }

        byte[] hash = engineDigest();
        System.arraycopy(hash,0,buf,offset,hash.length);
        return hash.length;
    }

    protected abstract int engineGetDigestLength();

    public Object clone() throws CloneNotSupportedException
    {
        // Cloning is refused, so MessageDigest.clone on this engine throws
        // CloneNotSupportedException.
        throw new CloneNotSupportedException();
    }

}
