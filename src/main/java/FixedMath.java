/**
 * Arithmetic on 10-bit fixed-point numbers: 1.0 is 1 << 10.
 */
public class FixedMath
{
	/** Product of two fixed-point numbers. */
	public static long fixedMul(long a, long b)
	{
		// Example: 1.5 times 2.0 is (1536 * 2048) >> 10 = 3072, which is 3.0.
		return (a * b) >> 10;
	}
	
	/** Quotient of two fixed-point numbers. */
	public static long fixedDiv(long a, long b)
	{
		return (a << 10) / b;
	}
	
	/** Square root of a non-negative fixed-point number, rounded down. */
	public static long fixedSqrt(long a)
	{
		//sqrt(a / 1024) * 1024 = sqrt(a * 1024); the integer root is found bit by bit
		long n = a << 10, root = 0, bit = 1L << 62;
		// Start at the highest power of four that is not above n.
		while (bit > n)
			bit >>= 2;
		while (bit != 0)
		{
			if (n >= root + bit)
			{
				n -= root + bit;
				root = (root >> 1) + bit;
			}
			else
				root >>= 1;
			bit >>= 2;
		}
		// Example: 4.0 is 4096, n is 4194304, and its root 2048 is 2.0.
		return root;
	}
}
