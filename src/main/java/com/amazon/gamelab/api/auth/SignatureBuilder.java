package com.amazon.gamelab.api.auth;

import android.util.Base64;

import com.amazon.gamelab.api.util.Web;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A utility that creates a Base64-encoded SHA-256 signature for an HTTP
 * request.
 */
public class SignatureBuilder {

	private static final String TAG = "SignatureBuilder";

	public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private String body, fullPath, httpVerb, privateKey, timestamp;

	/**
	 * Joins verb, path, timestamp, body and private key with "\n" in this exact order, so changing
	 * the order or the separator changes every signature. A field left unset joins as the text
	 * "null" and does not fail. getBytes() uses the platform default charset.
	 */
	private byte[] createHash() throws NoSuchAlgorithmException {
		final String inputString = this.httpVerb + "\n"
				+ this.fullPath + "\n" + this.timestamp + "\n"
				+ this.body + "\n" + this.privateKey;
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return md.digest(inputString.getBytes());
	}

	/**
	 * Create the signature based on the current state of the
	 * {@link SignatureBuilder}.
	 * 
	 * @return the string result of the signature
	 * @throws SignatureBuilderException
	 *             thrown if SHA-256 is not available
	 */
	public String createSignature() throws SignatureBuilderException {
		byte[] hash = null;
		try {
			hash = createHash();
			if (null != hash) {
				// NO_WRAP keeps the output on one line with no line breaks. A 32-byte SHA-256
				// digest encodes to 44 characters, ending in one '=' of padding.
				return Base64.encodeToString(hash, Base64.NO_WRAP);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new SignatureBuilderException("SHA-256 unsupported", e);
		}

		return null;
	}

	/**
	 * Sets the body that will be used to create the signature with.
	 * 
	 * @param body
	 *            the string body that will be included in the signature
	 * @return the signature builder that can be chained
	 */
	public SignatureBuilder withBody(String body) {
		this.body = body;
		return this;
	}

	/**
	 * Sets the full path that will be used to create the signature with.
	 * 
	 * @param apiServiceMethod
	 *            the full URL path of the request
	 * @return the signature builder that can be chained
	 */
	public SignatureBuilder withFullPath(String apiServiceMethod) {
		this.fullPath = apiServiceMethod;
		return this;
	}

	/**
	 * Sets the HTTP method that will be used to create the signature with.
	 * 
	 * @param httpMethod
	 *            the HTTP method that will be used to call the API
	 * @return the signature builder that can be chained
	 */
	public SignatureBuilder withHttpMethod(Web.HttpMethod httpMethod) {
		// The enum has no toString override, so this passes the constant name, "GET" or "POST".
		return withHttpVerb(httpMethod.toString());
	}

	/**
	 * Sets the HTTP verb that will be used to create the signature with.
	 * 
	 * @param httpVerb
	 *            the HTTP verb as a string that will be used to call the API
	 * @return the signature builder that can be chained
	 */
	public SignatureBuilder withHttpVerb(String httpVerb) {
		this.httpVerb = httpVerb;
		return this;
	}

	/**
	 * Sets the private key that will be used to create the signature with.
	 * 
	 * @param privateKey
	 *            the private key included in the hashed input
	 * @return the signature builder that can be chained
	 * @throws SignatureBuilderException
	 *             declared for callers; not thrown by this implementation
	 */
	public SignatureBuilder withPrivateKey(String privateKey)
			throws SignatureBuilderException {
		this.privateKey = privateKey;
		return this;
	}

	/**
	 * Sets the formatted timestamp that will be used to create the signature
	 * with.
	 * 
	 * @param timestamp
	 *            the timestamp of the signature; expected in the
	 *            {@link #TIME_FORMAT} date format
	 * @return the signature builder that can be chained
	 */
	public SignatureBuilder withTimestamp(String timestamp) {
		// The value is stored as given and is not checked against TIME_FORMAT. It is hashed
		// exactly as passed, so the caller must send the same string.
		this.timestamp = timestamp;
		return this;
	}

}
