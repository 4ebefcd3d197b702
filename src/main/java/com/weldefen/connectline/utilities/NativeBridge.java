package com.weldefen.connectline.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class NativeBridge
{
	public final byte[] process(byte[] buffer_aux, byte[] buffer_in,
			byte[] buffer_out)
	{
		return sessionKey(buffer_aux, buffer_in, buffer_out);
	}

	/**
	 * buffer_aux is the app's challenge, buffer_in the streamer's nonce and buffer_out the
	 * streamer's answer. The answer must be the MD5 digest of the challenge; the session key is
	 * the MD5 digest of the nonce followed by the challenge. Returns null for a wrong answer.
	 */
	private byte[] sessionKey(byte[] buffer_aux, byte[] buffer_in,
			byte[] buffer_out)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (!MessageDigest.isEqual(md.digest(buffer_aux), buffer_out)) {
				return null;
			}
			md.update(buffer_in);
			md.update(buffer_aux);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	public final byte[] getBytes() 
	{
		return newChallenge();
	}
	
	/**
	 * A fresh 16-byte challenge for the streamer.
	 */
	private byte[] newChallenge()
	{
		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		return challenge;
	}

}
