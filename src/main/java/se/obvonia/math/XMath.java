package se.obvonia.math;

import se.obvonia.util.Logger;

public class XMath {
	protected static final Logger logger = new Logger("XMath");
	
	/**
	 * Pi/2
	 */
	public static final double PIDIV2 = Math.PI/2;

	/**
	 * Pi/6
	 */
	public static final double PIDIV6 = 0.5235987755982988;
	
	/**
	 * Pi/8
	 */
	public static final double PIDIV8 = Math.PI/8;

	/**
	 * Pi/4
	 */
	public static final double PIDIV4 = Math.PI/4;
	
	public static final double PIMUL2 = Math.PI*2;
	
	/**
	 * ln(10)=log_e(10)
	 */
	public static final double LOG10 = 2.302585092994046;
	
	/**
	 * ln(1/2)
	 */
	public static final double LOGdiv2  = -0.69314718055994530941723212145818;
	
	/**
	 * SQRT(3)
	 */
	public static final double SQRT3 = 1.7320508075688772;
	
	public XMath() {
	}
	
	/**
	 * Arccos function 
	 * @param x
	 * @return
	 */
	public static double acos(double x) { 
		double a = asin(x);
		return a==Double.NaN?a:(PIDIV2 - a);
	}
	
	/**
	 * Arcsin function
	 * @param x
	 * @return
	 */
	public static double asin(double x) {
		// Inputs outside [-1, 1] give NaN. The endpoints are handled here because x/sqrt(1-x*x)
		// would divide by zero at ±1. Inside the range, asin(x) = atan(x/sqrt(1-x²)).
		if(x<-1.0 || x > 1.0) return Double.NaN;
		if(x==-1.0) return -PIDIV2;
		if(x==1.0) return PIDIV2;		
		return atan(x/Math.sqrt(1.0-x*x));
	}
	
	/**
	 * atan2
	 * @param y
	 * @param x
	 * @return
	 */
	public static double atan2(double y, double x) {
		if(y==0.0&&x==0.0) return 0.0;
		if(x>0.0) return atan(y/x);
		if(x<0.0) {
			if(y<0.0) {
				return -(Math.PI - atan(y/x));
			}
			return Math.PI - atan(-y/x);
		}
		if(y<0.0) return -PIDIV2;
		return PIDIV2;
	}
	
	/**
	 * Exponential function 
	 * @param x
	 * @return
	 */
	public static double exp(double x) {
		// A negative x is computed as 1/e^|x|, so the series below only ever adds positive terms.
		if(x==0.0) return 1.0;
		boolean inverse=x<0.0;
		if(inverse) x = -x;
		// e^x = sum (x^n/n!)
		final int nmax=50;
		int n;
		double ret,term;                                                
	    n = 1; 
	    ret = 1.0;                                                                   
	    term = x/n;                                                            
	                                                                                 
	    // This sums x^n/n!. The term starts as x/1, and each pass adds it and then builds the next
	    // term by multiplying by x/n.
	    for(n=2; n<nmax; ++n) { 
	    	ret += term;
	    	term = term*x/n;
	    }                                                
	    
	    if(inverse) {
	    	ret = 1.0/ret;
	    }		
		return ret;
	}
	
	/**
	 * Natural logarithm function
	 * @param x
	 * @return
	 */
	private static double _log(double x) {
	      if(!(x>0.0)) return Double.NaN;
	      
	      int ret=0,n;
	      
	      // Doubling stops once x exceeds 1, and the halving below brings x back into (0.5, 1]. So
	      // the original value equals x·2^-ret. Example: 0.25 doubles three times to 2.0, then
	      // halves to 1.0 with ret=2, giving ln = 0 + 2·ln(1/2).
	      while(x<=1.0 && x>0.0) {     // Count multiplications by 2
		    ret++; 
		    x *= 2.0;
		  }
		  x /= 2.0;	ret--;
		 
		  // This uses ln(x) = 2·atanh((x-1)/(x+1)), summed over odd powers of y.
		  double y = (x-1.0)/(x+1.0),y2 = y*y;
		  double sum = 0.0;

		  for(n=1;n<50;n+=2) {                               // Calculate ln(x/2^ret)
		    sum += y/n;
		    y *= y2;					
		  }
		  sum *= 2.0;
				  
		  for(n=0;n<ret;n++)
			sum += LOGdiv2;
	      
		  return sum;
	}
	
	/**
	 * Natural logarithm
	 * @param x
	 * @return
	 */
	public static double log(double x) {
		// Values above 1 are inverted, so _log only receives arguments in (0, 1).
		if(!(x>0.0)) return Double.NaN;
		else if (x==1.0) return 0.0;
		else if (x>1.0) return -_log(1.0/x);
		else return _log(x);
	}
	
	/**
	 * Logarithm(base-10)
	 * @param x
	 * @return
	 */
	public static double log10(double x) {
		return log(x)/LOG10;
	}

	/**
	 * Power function
	 * @param x
	 * @param y
	 * @return
	 */
	public static double pow(double x, double y) {
		long n;
		// A zero base returns 0 for every exponent, including 0 and negative ones.
		if(x==0.0) return 0.0;
		if(x==1.0) return 1.0;
		if(y==0.0) return 1.0;
		if(y==1.0) return x;
		n = (long) Math.floor(y);
		// Integer exponents multiply x by itself |y|-1 times and take the reciprocal when y is
		// negative. Other exponents go through exp(y·ln x), which needs a positive base.
		if(y==n) {
			boolean inverse = y<0.0;
			double ret=x;
			for(n=1; n<(inverse?-(long)y:(long)y);++n) {
				ret *=x;
			}
			if(inverse) {				
				ret=1.0/ret;
			}
			return ret;
		} else {
			if(x<=0.0)
				return Double.NaN;
			else
				return exp(y*log(x));
		}
	}
	
	/**
	 * Sine hyberbolic 
	 * @param x
	 * @return
	 */
	public static double sinh(double x) {
		return (exp(x)-exp(-x))/2;
	}

	/**
	 * Cosine hyperbolic 
	 * @param x
	 * @return
	 */
	public static double cosh(double x) {
		return (exp(x)+exp(-x))/2;
	}

	/**
	 * Arctan hyperbolic 
	 * @param x
	 * @return
	 */
	public static double atanh(double x) {
		return 0.5*log((1+x)/(1-x));
	}


	/**
	 * Distance between two points
	 */
	public static double dist(float x1, float y1, float x2, float y2) {
		double dx = x2-x1, dy = y2-y1;
		return Math.sqrt(( dx*dx + dy*dy ));
	}

	/**
	 * Angle of the line from (x,y) to (X,Y), in radians 0..2*Pi
	 */

	public static double angle(double x, double y, double X, double Y) {
		double at = atan((Y-y)/(X-x));
		// atan yields (-π/2, π/2). Adding π for a leftward line, or 2π for a rightward downward
		// one, maps the result into 0..2π. Example: dx=1, dy=-1 gives -π/4 + 2π = 7π/4.
		return (X-x)<0? (at+Math.PI) : (Y-y)<0? (at+Math.PI*2) : at; 
	}
	
	public static double diffrad(double a, double b) {
		final double r2pi = Math.PI*2;
		double ad = Math.abs(a-b);
		// This is the shorter way round between two angles in 0..2π. Example: a=0.1, b=6.2 gives
		// ad=6.1, and |6.1-2π| ≈ 0.18 is returned.
		return Math.min(ad, Math.abs(ad-r2pi));
	}


	public static double atan(double x) {
		boolean mInverted=false;
		boolean mMinus=false;
		if(x<0.0) {
			x = -x;
			mMinus = true;
		}
		// For x > 1, atan(x) = π/2 - atan(1/x), so the rest of the method works on [0, 1].
		if(x>1.0) {
			x = 1.0/x;
			mInverted = true;
		}
		
		// This threshold is π/12.
		final double PIDIV12 = 0.2617993877991494;
		
	    int n=0;
	    // Each step uses atan(x) = π/6 + atan((x√3-1)/(x+√3)). The π/6 removed here is counted in
	    // n and added back after the approximation.
	    while(x>PIDIV12) {
	    	++n;
	    	x = (x*SQRT3 - 1)*(1.0/(x + SQRT3));
	    }
	    
	    double sq = x*x;	    
	    // Rational approximation of atan on the reduced range
	    x = (0.55913709/(1.4087812+sq) + 0.60310579 - sq*0.05160454) * x;
	    
	    for(;n>0;n--) x += PIDIV6;
	    if(mInverted) x = PIDIV2 - x;
	    return mMinus?-x:x;
	}
	
}
