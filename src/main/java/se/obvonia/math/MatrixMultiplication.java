/*
 * Multiplies and transposes rectangular double matrices, always returning new arrays and leaving
 * the inputs unchanged.
 */
package se.obvonia.math;

/** Plain matrix helpers on double[rows][columns].
 */
public class MatrixMultiplication
{
	/** @return a * b, where the column count of a equals the row count of b */
	public static double[][] multiply (final double[][] a, final double[][] b)
	{
		// Reads a[0] and b[0], so empty matrices throw; a 2x3 times a 3x1 gives a 2x1.
		if (a[0].length != b.length)
			throw new IllegalArgumentException ("Matrix sizes do not match");

		final double[][] r = new double [a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b[0].length; j++)
			{
				double sum = 0;
				for (int k = 0; k < b.length; k++)
					sum += a[i][k] * b[k][j];
				r[i][j] = sum;
			}

		return r;
	}

	/** @return the transpose of a */
	public static double[][] transponate (final double[][] a)
	{
		// A 2x3 input gives a 3x2 result with r[j][i] = a[i][j].
		final double[][] r = new double [a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[0].length; j++)
				r[j][i] = a[i][j];

		return r;
	}

	private MatrixMultiplication ()
	{
	}
}
