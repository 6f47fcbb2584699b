package com.mellano.msbase.persistence.couchbase.utils;

import java.math.BigInteger;

/**
 * Maps every number of [0, maximumNumber) to another number of that range and never two numbers
 * to the same one: x becomes (a * x + b) mod maximumNumber, a bijection when a and maximumNumber
 * have no common divisor.
 */
public class UniqueObfuscator
{
	private final BigInteger maximumNumber;
	private final BigInteger a;
	private final BigInteger b;

	public UniqueObfuscator(Long maximumNumber, long numericA, long numericB)
	{
		this.maximumNumber = BigInteger.valueOf(maximumNumber);
		this.a = BigInteger.valueOf(numericA).mod(this.maximumNumber);
		this.b = BigInteger.valueOf(numericB).mod(this.maximumNumber);
		if (!this.a.gcd(this.maximumNumber).equals(BigInteger.ONE))
			throw new IllegalArgumentException(String.format("numeric a {%s} must be coprime to {%s}", numericA, maximumNumber));
	}

	/**
	 * @return the obfuscated number, in [0, maximumNumber)
	 */
	public long obfuscate(long x)
	{
		return a.multiply(BigInteger.valueOf(x)).add(b).mod(maximumNumber).longValue();
	}
}
