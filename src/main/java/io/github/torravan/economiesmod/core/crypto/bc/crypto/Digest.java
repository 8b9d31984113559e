/*
 * Contract for a hashing engine that takes bytes through update and writes its result with
 * doFinal.
 */
package io.github.torravan.economiesmod.core.crypto.bc.crypto;

public interface Digest
{
 
    String getAlgorithmName();

   
    int getDigestSize();

   
    void update(byte in);

   
    void update(byte[] in, int inOff, int len);

   
    int doFinal(byte[] out, int outOff);

   
    void reset();
}
