/*
 * Draws random values below n and random values coprime to n; main prints one of each for
 * Long.MAX_VALUE.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.repository.utils.ISecureRandomHolder;
import com.mellano.msbase.repository.utils.implementation.SecureRandomHolder;

public class RandomParamGenerator
{

	ISecureRandomHolder random = new SecureRandomHolder();

	public long randomModulo(long n)
	{
		return Math.abs(random.getSecureRandom().nextLong() % n);
	}

	public long randomForeign(long n)
	{
		long m;
		do
		{
			m = randomModulo(n);
		}
		while (gcd(n, m) != 1);
		return m;
	}

	private static long gcd(long n, long m)
	{
		if (n == 0)
			return m;
		if (m == 0)
			return n;
		// Euclid's step; for example, gcd(12, 8) goes to gcd(8, 4), then to gcd(4, 0), which
		// returns 4.
		return gcd(m, n % m);
	}

	public static void main(String args[])
	{
		RandomParamGenerator g = new RandomParamGenerator();
		System.out.println("a=" + g.randomForeign(Long.MAX_VALUE));
		System.out.println("b=" + g.randomModulo(Long.MAX_VALUE));
	}

}
