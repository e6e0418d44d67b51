package com.ixvetro.cert.cms;

/** thrown to indicate that the signer of a CMS 'signed data' object is not present  */
public class SignerNotFoundException extends Exception
{
	/**
	 * Thrown by SignedData.getSignerInfo when none of its three lookup keys matches a signer.
	 */
	public SignerNotFoundException()
	{
		super();
	}

	public SignerNotFoundException(String s)
	{
		super(s);
	}
}
