package unnamed;

/**
 * Contains fixed point math functions
 */
public class FixedPoint 
{
  /**
	 * Shift value
	 */
	public static final byte SHIFT = 16;

	/**
	 * Multiplies a fixed point number, given as integer part and fraction
	 * in ten-thousandths, by an integer and returns a long
	 */
	public static long make( int multiplicand, int integerFactor, int fracFactor )
	{
	  // Integer part shifts into the top 16 bits and the fraction scales by 65535/10000; for
	  // example (2, 1, 5000) gives (65536 + 32767) * 2 = 196606.
	  return (( integerFactor << SHIFT ) + ( fracFactor * 65535L / 10000L )) * multiplicand;
	}


	/**
	 * Converts a fixed point number to an integer
	 */
	public static int toInt( long value )
	{
		// The arithmetic shift rounds toward negative infinity, so 196606 gives 2 and -32768 gives
		// -1.
		return (int)( value >> SHIFT );
	}


}
