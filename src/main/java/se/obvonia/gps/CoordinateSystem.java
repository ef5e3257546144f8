/*
 * Converts between longitude/latitude in degrees and two Swedish grids, RT90 and SWEREF99 TM, each
 * given as easting, northing and height. Each ellipsoid is a CoordinateSystem instance whose
 * constructor derives flattening, eccentricity and the Gauss-Krüger series coefficients from a and
 * 1/f. Static blocks then set the projection constants FN, FE, y0 and k0. RT90 conversions also
 * pass through Earth-centred Cartesian coordinates, moving between the WGS84 and Bessel ellipsoids
 * with a shared rotation and translation, while SWEREF99 TM projects the input directly. All
 * arrays put longitude or easting at index 0, latitude or northing at 1 and height at 2.
 */
package se.obvonia.gps;

import se.obvonia.math.MatrixMultiplication;
import se.obvonia.math.XMath;

/**
 * Instances hold one ellipsoid's derived constants. The public static conversions read the shared
 * constants below rather than taking an instance; only toXYZ is given one as a parameter.
 */
public class CoordinateSystem {

  // Support for conversion between SWEREF99, RT90 and WGS84

  // WGS84 is for GPS

  public static final CoordinateSystem WGS84 =
          new CoordinateSystem(6378137.0d, 298.257222101d);
  // Bessel 1841
  public static final CoordinateSystem Bessel1841 =
          new CoordinateSystem(6377397.155d, 299.1528128d);
  // RT90 Old grid
  public static final CoordinateSystem RT90 = Bessel1841;


  static {
    // RT90 and Bessel1841 are the same object, so these assignments also set the values read
    // through Bessel1841. This block must come after both declarations, because static
    // initialisers run in text order.
    RT90.FN = 000000.0d;
    RT90.FE = 1500000.0d;
    // Central meridian in radians: 15 + 48/60 + 29.8/3600 ≈ 15.8083 degrees.
    RT90.y0 = Math.toRadians(15.0d + 48.0d / 60.0d + 29.8d / 3600.0d);
    RT90.k0 = 1.0d;
  }

  // Translation in meters
  protected static final double RT90_dX = -414.0978567149d;
  protected static final double RT90_dY = -41.3381489658d;
  protected static final double RT90_dZ = -603.0627177516d;
  /**
   * RT90R rotates WGS84 Cartesian vectors before the translation is added, and RT90Rinv undoes it
   * in the reverse direction.
   */
  protected static final double[][] RT90R;
  protected static final double[][] RT90Rinv;

  static {
    // Rotations around the x, y and z axes in degrees
    double rotationX = -0.0002375120642777778d;
    double rotationY = 0.000594818477361111d;
    double rotationZ = -0.001950755819888889d;

    // Rotation matrix

    double Rz[][] = new double[3][3];
    // Each matrix rotates about one axis, with its angle converted from degrees to radians. The
    // sine entries are mirrored with opposite sign, which keeps every matrix orthogonal.
    Rz[0][0] = Math.cos(Math.toRadians(rotationZ));
    Rz[0][1] = Math.sin(Math.toRadians(rotationZ));
    Rz[0][2] = 0.0d;
    Rz[1][0] = -Rz[0][1];
    Rz[1][1] = Rz[0][0];
    Rz[1][2] = 0.0d;
    Rz[2][0] = 0.0d;
    Rz[2][1] = 0.0d;
    Rz[2][2] = 1.0d;

    double Ry[][] = new double[3][3];
    Ry[0][0] = Math.cos(Math.toRadians(rotationY));
    Ry[0][1] = 0.0d;
    Ry[0][2] = -Math.sin(Math.toRadians(rotationY));
    Ry[1][0] = 0.0d;
    Ry[1][1] = 1.0d;
    Ry[1][2] = 0.0d;
    Ry[2][0] = -Ry[0][2];
    Ry[2][1] = 0.0d;
    Ry[2][2] = Ry[0][0];

    double Rx[][] = new double[3][3];
    Rx[0][0] = 1.0d;
    Rx[0][1] = 0.0d;
    Rx[0][2] = 0.0d;
    Rx[1][0] = 0.0d;
    Rx[1][1] = Math.cos(Math.toRadians(rotationX));
    Rx[1][2] = Math.sin(Math.toRadians(rotationX));
    Rx[2][0] = 0.0d;
    Rx[2][1] = -Rx[1][2];
    Rx[2][2] = Rx[1][1];

    // With the product Rz·Ry·Rx applied to a column vector, the vector is rotated about x first,
    // then about y, then about z.
    RT90R = MatrixMultiplication.multiply(MatrixMultiplication.multiply(Rz, Ry), Rx);

    // A product of orthogonal matrices is orthogonal, so its transpose is its inverse and no
    // general matrix inversion is needed.
    RT90Rinv = MatrixMultiplication.transponate(RT90R);
  }


  // SWEREF99
  public static final CoordinateSystem SWEREF99TM =
          new CoordinateSystem(6378137.0d, 298.257222101d);

  static {
    SWEREF99TM.FN = 000000.0d;
    SWEREF99TM.FE = 500000.0d;
    // Central meridian 15 degrees, false easting 500000 m, scale 0.9996. The constructor arguments
    // equal those of WGS84, so all the derived ellipsoid constants match.
    SWEREF99TM.y0 = Math.toRadians(15.0d);
    SWEREF99TM.k0 = 0.9996d;
  }


  // Parameters
  protected double FN, FE, k0, y0;
  // semi major axis
  protected double a;
  // 1/f
  protected double finv;
  // flattening
  protected double f;
  // third flattening
  protected double n;
  // squared eccentricity
  protected double e2;
  // (a/(n+1))(1+0.25n2 +0.015625n4 + 0.0009765625n6 + 0.00006103515625n8)
  protected double atak;
  // Conversion parameters
  protected double A;
  protected double B;
  protected double C;
  protected double D;
  // Forward series
  protected double B1, B2, B3, B4;
  // Inverse series
  protected double q1, q2, q3, q4;
  protected double Astar, Bstar, Cstar, Dstar;

  /**
   * Computes every series coefficient once, so the projections only evaluate polynomials. FN, FE,
   * k0 and y0 stay 0.0 unless they are set afterwards, as WGS84's are never set. For a = 6378137
   * and 1/f = 298.257222101: f ≈ 0.00335281, n ≈ 0.00167922 and e2 ≈ 0.00669438.
   */
  public CoordinateSystem(double a, double finv) {
    super();
    this.a = a;
    this.finv = finv;
    f = 1.0d / finv;
    n = f / (2.0d - f);
    e2 = f * (2.0d - f);

    // Rectifying radius: a/(1+n) multiplied by a short series in n. For the values above it comes
    // to about 6367449 m. Scaled by k0, it turns projected angles into metres.
    atak = a / (n + 1.0d) *
            (1 + n * n / 4.0d + Math.pow(n, 4) / 64.0d +
                    Math.pow(n, 6) / 1024.0d + Math.pow(n, 8) / 16384.0d);

    // A to D form the series that turns geodetic latitude into conformal latitude in both forward
    // projections.
    A = e2;

    B = (5.0d * Math.pow(e2, 2) - Math.pow(e2, 3)) / 6.0d;

    C = (104.0d * Math.pow(e2, 3) - 45.0d * Math.pow(e2, 4)) / 120.0d;

    D = (1237.0d * Math.pow(e2, 4)) / 1260.0d;


    //Forward - Beta
    B1 = 0.5d * n
            - 2.0d / 3.0d * Math.pow(n, 2)
            + 5.0d / 16.0d * Math.pow(n, 3)
            + 41.0d / 180.0d * Math.pow(n, 4);

    B2 = 13.0d / 48.0d * Math.pow(n, 2)
            - 3.0d / 5.0d * Math.pow(n, 3)
            + 557.0d / 1440.0d * Math.pow(n, 4);

    // B1 to B4 multiply the sin/cos terms of 2, 4, 6 and 8 times N. Each higher coefficient starts
    // at a higher power of n, so the terms shrink quickly.
    B3 = 61.0d / 240.0d * Math.pow(n, 3) - 103.0d / 140.0d * Math.pow(n, 4);

    B4 = 49561.0d / 161280.0d * Math.pow(n, 4);


    // Inverter
    q1 = 0.5d * n
            - 2.0d / 3.0d * Math.pow(n, 2)
            + 37.0d / 96.0d * Math.pow(n, 3)
            - 1.0d / 360.0d * Math.pow(n, 4);

    // q1 to q4 are the matching inverse-series terms, subtracted in the grid-to-geographic
    // methods.
    q2 = 1.0d / 48.0d * Math.pow(n, 2)
            + 1.0d / 15.0d * Math.pow(n, 3)
            - 437.0d / 1440.0d * Math.pow(n, 4);

    q3 = 17.0d / 480.0d * Math.pow(n, 3) - 37.0d / 840.0d * Math.pow(n, 4);

    q4 = 4397.0d / 161280.0d * Math.pow(n, 4);

    // Astar to Dstar reverse the A to D latitude series, taking conformal latitude back to
    // geodetic latitude.
    Astar =
            Math.pow(e2, 2)
                    + e2
                    + Math.pow(e2, 3)
                    + Math.pow(e2, 4);

    Bstar = -1.0d / 6.0d *
            (7.0d * Math.pow(e2, 2)
                    + 17.0d * Math.pow(e2, 3)
                    + 30.0d * Math.pow(e2, 4));

    Cstar = 1.0d / 120.0d * (224.0d * Math.pow(e2, 3) + 889.0d * Math.pow(e2, 4));

    Dstar = -1.0d * (4279.0d * Math.pow(e2, 4)) / 1260.0d;


  }


  public double a() {
    return a;
  }

  /**
   * Semi-minor axis b = a(1 - f). For the WGS84 values this is 6378137 - 21384.686 ≈ 6356752.3 m.
   */
  public double b() {
    return a - f * a;
  }

  public double finv() {
    return finv;
  }

  public double f() {
    return f;
  }


  /**
   * Expects longitude at [0] and latitude at [1] in radians, and height in metres at [2]. N is the
   * prime vertical radius of curvature, and Z uses (1 - e2)N because the polar axis is shorter.
   * Longitude 0, latitude 0 and height 0 give (a, 0, 0).
   */
  protected static double[] toXYZ(CoordinateSystem coordinateSys, double[] latlong) {
    // a is the semi major axis, b is the semi minor axis
    // f is flattening  f=(a-b)/a
    // e2 = 1- (b2/a2) = squared eccentricity

    // Geographical system to Cartesian system.
    double latitude = latlong[1];
    double longitude = latlong[0];
    double elevation = latlong[2];

    // Recomputes e2 from f with the same formula the constructor uses, instead of reading the
    // field.
    double e2 = coordinateSys.f() * (2.0d - coordinateSys.f());

    double sinPhi = Math.sin(latitude);
    double cosPhi = Math.cos(latitude);
    double sinLamb = Math.sin(longitude);
    double cosLamb = Math.cos(longitude);


    double N =
            coordinateSys.a() /
                    Math.sqrt(1.0d - e2 * sinPhi * sinPhi);


    double X = (N + elevation) * cosPhi * cosLamb;
    double Y = (N + elevation) * cosPhi * sinLamb;
    double Z = ((1.0d - e2) * N + elevation) * sinPhi;

    return new double[]{X, Y, Z};
  }


  /**
   * Carries a WGS84 point into the RT90 frame: first Cartesian coordinates on WGS84, then rotation
   * by RT90R as a 3x1 column matrix, then addition of the translation.
   */
  protected static double[] toRT90XYZFromLatLong(double[] latlong) {

    double[] xyz = toXYZ(WGS84, latlong);

    double[][] xyzArray = {{xyz[0]},
            {xyz[1]},
            {xyz[2]}};

    // The rotation is applied before the translation, and toXYZFromRT90LatLong undoes the two
    // steps in the opposite order.
    double[][] c = MatrixMultiplication.multiply(RT90R, xyzArray);

    double[] xyzRT90 = new double[3];

    xyzRT90[0] = c[0][0] + RT90_dX;
    xyzRT90[1] = c[1][0] + RT90_dY;
    xyzRT90[2] = c[2][0] + RT90_dZ;

    return xyzRT90;
  }


  /**
   * Reverses toRT90XYZFromLatLong: it builds Bessel Cartesian coordinates, subtracts the
   * translation first, then applies the transposed rotation.
   */
  protected static double[] toXYZFromRT90LatLong(double[] latlongRT90) {

    double[] xyzRT90 = toXYZ(Bessel1841, latlongRT90);

    double[][] t = {{xyzRT90[0] - RT90_dX},
            {xyzRT90[1] - RT90_dY},
            {xyzRT90[2] - RT90_dZ}};

    double[][] c = MatrixMultiplication.multiply(RT90Rinv, t);
    double[] xyz = new double[3];
    xyz[0] = c[0][0];
    xyz[1] = c[1][0];
    xyz[2] = c[2][0];

    return xyz;
  }

  // convert a latlong array (Degrees) to RT90 coordinates (easting, northing, height)
  // convert between Bessel1841 to RT90
  public static double[] toRT90FromLatLong(double[] latlong) {
    // Input is in degrees, and only the two angles are converted to radians. The returned height
    // is the input height unchanged, not a height recovered from the shifted Cartesian point.
    double[] xyzRT90XYZ = null;
    double[] rt90EN = new double[3];
    double height = latlong[2];

    double N, W;
    // step 1 ---------------------
    double[] llrad = {Math.toRadians(latlong[0]), Math.toRadians(latlong[1]), latlong[2]};

    double latitude;
    double longitude;

    xyzRT90XYZ = toRT90XYZFromLatLong(llrad);

    // Geocentric coordinates to latitude, phi prim is used as starting value
    double p = Math.sqrt(xyzRT90XYZ[0] * xyzRT90XYZ[0] + xyzRT90XYZ[1] * xyzRT90XYZ[1]);
    longitude = Math.atan(xyzRT90XYZ[1] / xyzRT90XYZ[0]);
    double phiPrim = Math.atan(xyzRT90XYZ[2] / (Math.sqrt(1.0d - RT90.e2) * p));
    // phi_prim is included to give better start value
    double sinPhiPrim = Math.sin(phiPrim);
    double cosPhiPrim = Math.cos(phiPrim);

    // Bowring's single closed-form step on the Bessel ellipsoid: the parametric latitude phiPrim
    // seeds the cubic correction terms, so no iteration loop is needed.
    latitude = Math.atan((xyzRT90XYZ[2] + RT90.a() *
            RT90.e2 / Math.sqrt(1.0d - RT90.e2) * (sinPhiPrim * sinPhiPrim * sinPhiPrim)) /
            (p - RT90.a() * RT90.e2 *
                    (cosPhiPrim * cosPhiPrim * cosPhiPrim)));

    //Compute the difference in longitude between
    // given coordinates and meridian of central area
    W = longitude - RT90.y0;
    // Replaces geodetic latitude with conformal latitude using the A to D series. The sin·cos
    // factor makes the correction zero at the equator and at the poles.
    latitude = latitude - Math.sin(latitude) * Math.cos(latitude) *
            (RT90.A + RT90.B * Math.pow(Math.sin(latitude), 2) + RT90.C * Math.pow(Math.sin(latitude), 4) + RT90.D * Math.pow(Math.sin(latitude), 6));

    // N and W are coordinates on the conformal sphere relative to the central meridian. W is
    // reused three times: first as the longitude difference, then as eta, then as the easting.
    N = Math.atan(Math.tan(latitude) / Math.cos(W));
    // arctan ranges between  -pi/2 and +pi/2
    W = XMath.atanh(Math.cos(latitude) * Math.sin(W));
    // atanh between -1 and 1

    // step 2

    double northing = RT90.k0 * RT90.atak *
            (N + RT90.B1 * Math.sin(2 * N) * XMath.cosh(2 * W) +
                    RT90.B2 * Math.sin(4 * N) * XMath.cosh(4 * W) +
                    RT90.B3 * Math.sin(6 * N) * XMath.cosh(6 * W) +
                    RT90.B4 * Math.sin(8 * N) * XMath.cosh(8 * W));
    // FN is 0 for RT90, so northing is just the scaled series.
    northing += RT90.FN;

    // Easting uses cos/sinh where northing used sin/cosh. The right-hand side must read the old W
    // (eta) before this assignment replaces it.
    W = RT90.k0 * RT90.atak * (W +
            +RT90.B1 * Math.cos(2 * N) * XMath.sinh(2 * W) +
            RT90.B2 * Math.cos(4 * N) * XMath.sinh(4 * W) +
            RT90.B3 * Math.cos(6 * N) * XMath.sinh(6 * W) +
            RT90.B4 * Math.cos(8 * N) * XMath.sinh(8 * W));
    // Adds the false easting, so a point on the central meridian, where W = 0 and every sinh term
    // vanishes, gets easting exactly 1500000.
    W += RT90.FE;


    rt90EN[0] = W;
    rt90EN[1] = northing;
    rt90EN[2] = height;
    return rt90EN;
  }



  // convert an RT90 (easting, northing, height) array to degrees in a latlong array
  public static double[] toLatLongFromRT90(double[] NE) {
    // convert from RT90 to WGS84
    double latitude;
    double longitude;
    double W, N;
    double[] latlong = new double[3];
    double height = NE[2];

    // Removing the false northing and easting and dividing by k0·atak turns metres back into
    // angles on the conformal sphere. For example, an easting of 1500000 gives W = 0.
    double Nhat = NE[1];
    //North == x
    double What = NE[0];
    //East == y

    //Compute sigma_hat and Khi_hat
    N = (Nhat - RT90.FN) / (RT90.k0 * RT90.atak);
    W = (What - RT90.FE) / (RT90.k0 * RT90.atak);

    // Compute Sigma and Khi
    double Sigma = N - RT90.q1 * Math.sin(2 * N) * XMath.cosh(2 * W) -
            RT90.q2 * Math.sin(4 * N) * XMath.cosh(4 * W) -
            RT90.q3 * Math.sin(6 * N) * XMath.cosh(6 * W) -
            RT90.q4 * Math.sin(8 * N) * XMath.cosh(8 * W);

    // Khi mirrors Sigma with cos/sinh and the same N and W inputs, so neither input may change
    // between the two expressions.
    double Khi = W - RT90.q1 * Math.cos(2 * N) * XMath.sinh(2 * W) -
            RT90.q2 * Math.cos(4 * N) * XMath.sinh(4 * W) -
            RT90.q3 * Math.cos(6 * N) * XMath.sinh(6 * W) -
            RT90.q4 * Math.cos(8 * N) * XMath.sinh(8 * W);

    // Compute Phi_prim
    double phiPrim = Math.asin(Math.sin(Sigma) / XMath.cosh(Khi));


    //Compute deltaLambda (difference in longitude from origo(Grid central meridian))
    double deltaLambda = Math.atan(XMath.sinh(Khi) / Math.cos(Sigma));
    // Compute longitude Lambda= delta lambda + lambda0
    longitude = RT90.y0 + deltaLambda;
    // Compute latitude
    latitude = phiPrim + Math.sin(phiPrim) * Math.cos(phiPrim) *
            (RT90.Astar + RT90.Bstar * Math.pow(Math.sin(phiPrim), 2) +
                    RT90.Cstar * Math.pow(Math.sin(phiPrim), 4) +
                    RT90.Dstar * Math.pow(Math.sin(phiPrim), 6));

    //From Swedish grid system to Earth coord system (geocentric)

    double[] latlongArray = {longitude, latitude, height};

    // At this point latitude and longitude are on the Bessel ellipsoid, in radians. They go
    // through Cartesian coordinates and the inverse datum shift before Bowring's formula is
    // applied with the WGS84 constants.
    double[] xyz = toXYZFromRT90LatLong(latlongArray);

    // Geocentric coordinates to latitude, phi prim is used as starting value
    double p = Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1]);
    longitude = Math.atan(xyz[1] / xyz[0]);
    phiPrim = Math.atan(xyz[2] / (Math.sqrt(1.0d - WGS84.e2) * p));
    // phi_prim is included to give better start value
    double sinPhiPrim = Math.sin(phiPrim);
    double cosPhiPrim = Math.cos(phiPrim);

    latitude = Math.atan((xyz[2] + WGS84.a() *
            WGS84.e2 / Math.sqrt(1.0d - WGS84.e2) * (sinPhiPrim * sinPhiPrim * sinPhiPrim)) /
            (p - WGS84.a() * WGS84.e2 *
                    (cosPhiPrim * cosPhiPrim * cosPhiPrim)));

    // Radians are turned back into degrees only at this step. Height is again passed through from
    // the input.
    latlong[0] = Math.toDegrees(longitude);
    latlong[1] = Math.toDegrees(latitude);
    latlong[2] = height;
    return latlong;
  }



  // convert from latlong (degrees) array to SWEREF99 (easting, northing, height in meters)
  public static double[] toSweRef99TMFromLatLon(double[] latlong) {

    // No Cartesian datum shift is applied here: the degrees are projected directly with the
    // SWEREF99TM constants.
    double elevation = latlong[2];
    double latitude = Math.toRadians(latlong[1]);
    double longitude = Math.toRadians(latlong[0]);
    double W, N;

    //Compute the difference in longitude between
    // given coordinates and meridian of central area
    double deltaLambda = longitude - SWEREF99TM.y0;

    // Calculate latitude
    latitude = latitude - Math.sin(latitude) * Math.cos(latitude) *
            (SWEREF99TM.A + SWEREF99TM.B * Math.pow(Math.sin(latitude), 2) + SWEREF99TM.C * Math.pow(Math.sin(latitude), 4) + SWEREF99TM.D * Math.pow(Math.sin(latitude), 6));

    //Transform to conform sphere
    // Calculate ksi ( N )
    N = Math.atan(Math.tan(latitude) / Math.cos(deltaLambda));
    // Calculate eta ( W )
    W = XMath.atanh(Math.cos(latitude) * Math.sin(deltaLambda));


    //Compute Gauss-Kruger coordinates in meters
    double northing = SWEREF99TM.k0 * SWEREF99TM.atak *
            (N + SWEREF99TM.B1 * Math.sin(2 * N) * XMath.cosh(2 * W) +
                    SWEREF99TM.B2 * Math.sin(4 * N) * XMath.cosh(4 * W) +
                    SWEREF99TM.B3 * Math.sin(6 * N) * XMath.cosh(6 * W) +
                    SWEREF99TM.B4 * Math.sin(8 * N) * XMath.cosh(8 * W));
    // FN is 0 for SWEREF99TM, so the northing equals the scaled series.
    northing = northing + SWEREF99TM.FN;

    W = SWEREF99TM.k0 * SWEREF99TM.atak * (W +
            +SWEREF99TM.B1 * Math.cos(2 * N) * XMath.sinh(2 * W) +
            SWEREF99TM.B2 * Math.cos(4 * N) * XMath.sinh(4 * W) +
            SWEREF99TM.B3 * Math.cos(6 * N) * XMath.sinh(6 * W) +
            SWEREF99TM.B4 * Math.cos(8 * N) * XMath.sinh(8 * W));
    // A point on 15 degrees east has deltaLambda 0 and therefore gets easting 500000.
    W = W + SWEREF99TM.FE;
    // Output order is easting, northing, elevation, the same as toRT90FromLatLong.
    double[] NE = {W, northing, elevation};
    return NE;
  }



  // convert a SWEREF99 (easting, northing, height) array to degrees in a latlong array
  public static double[] toLatLongFromSweRef99(double[] NE) {
    // convert from SWEREF99 to WGS84
    double latitude;
    double longitude;
    double W, N;
    // Uses the same inverse series as toLatLongFromRT90, but with the SWEREF99TM constants and no
    // trip through Cartesian coordinates, because the forward method applies no datum shift.
    double elevation = NE[2];

    double Nhat = NE[1]; //North == x
    double What = NE[0]; //East == y

    //Compute sigma_hat and Khi_hat
    N = (Nhat - SWEREF99TM.FN) / (SWEREF99TM.k0 * SWEREF99TM.atak);
    W = (What - SWEREF99TM.FE) / (SWEREF99TM.k0 * SWEREF99TM.atak);

    // Compute Sigma and Khi
    double Sigma = N - SWEREF99TM.q1 * Math.sin(2 * N) * XMath.cosh(2 * W) -
            SWEREF99TM.q2 * Math.sin(4 * N) * XMath.cosh(4 * W) -
            SWEREF99TM.q3 * Math.sin(6 * N) * XMath.cosh(6 * W) -
            SWEREF99TM.q4 * Math.sin(8 * N) * XMath.cosh(8 * W);

    double Khi = W - SWEREF99TM.q1 * Math.cos(2 * N) * XMath.sinh(2 * W) -
            SWEREF99TM.q2 * Math.cos(4 * N) * XMath.sinh(4 * W) -
            SWEREF99TM.q3 * Math.cos(6 * N) * XMath.sinh(6 * W) -
            SWEREF99TM.q4 * Math.cos(8 * N) * XMath.sinh(8 * W);

    // Compute Phi_prim
    double phiPrim = Math.asin(Math.sin(Sigma) / XMath.cosh(Khi));


    //Compute deltaLambda (difference in longitude from origo(Grid central meridian))
    double deltaLambda = Math.atan(XMath.sinh(Khi) / Math.cos(Sigma));
    // Compute longitude Lambda= delta lambda + lambda0
    longitude = SWEREF99TM.y0 + deltaLambda;
    // Compute latitude
    latitude = phiPrim + Math.sin(phiPrim) * Math.cos(phiPrim) *
            (SWEREF99TM.Astar + SWEREF99TM.Bstar * Math.pow(Math.sin(phiPrim), 2) +
                    SWEREF99TM.Cstar * Math.pow(Math.sin(phiPrim), 4) +
                    SWEREF99TM.Dstar * Math.pow(Math.sin(phiPrim), 6));


    // Elevation is copied through unchanged.
    double[] latlong = new double[3];
    latlong[0] = Math.toDegrees(longitude);
    latlong[1] = Math.toDegrees(latitude);
    latlong[2] = elevation;

    return latlong;
  }


  /**
   * Round-trip check: each sample is projected, converted back and printed beside the original, so
   * any drift shows up directly.
   */
  public static void main(String args[]) {
    double[][] latlonghei = {
            //  lon  lat
            {17.0d, 58.0d, 30},
            {12.75d, 55.0d, 30},
            {14.25d, 55.0d, 30},
            {12.75d, 57.0d, 30},
            {19.5d, 57.0d, 30},
            {11.25d, 59.0d, 30},
            {16.5d, 67.0d, 30}
    };

    // Each RT90 line shows longitude, latitude, easting, northing, then the recovered longitude
    // and latitude.
    for (int i = 0; i < latlonghei.length; i++) {
      double[] rt90 = toRT90FromLatLong(latlonghei[i]);

      double[] backtowgs84 = toLatLongFromRT90(rt90);

      System.out.println(latlonghei[i][0] + " " +
              latlonghei[i][1] + "   " +
              rt90[0] + " " +
              rt90[1] + " <=> " +
              backtowgs84[0] + " " +
              backtowgs84[1]);
    }

    for (int i = 0; i < latlonghei.length; i++) {
      double[] sweref99 = toSweRef99TMFromLatLon(latlonghei[i]);
      double[] backtowgs84 = toLatLongFromSweRef99(sweref99);

      // This loop prints latitude before longitude and northing before easting, the reverse of the
      // first loop's order.
      System.out.println(latlonghei[i][1] + " " +
              latlonghei[i][0] + "   " +
              sweref99[1] + " " +
              sweref99[0] + " <=> " +
              backtowgs84[1] + " " +
              backtowgs84[0]);
    }


    // A fixed SWEREF99 TM point, given as easting, northing and height, is converted to degrees
    // and printed as northing/easting beside latitude/longitude.
    double[] googlegis = {443185.000d, 6416448.000d, 30};
    double[] googlemaps = toLatLongFromSweRef99(googlegis);
    System.out.println(googlegis[1] + " " +
            googlegis[0] + " <=> " +
            googlemaps[1] + " " +
            googlemaps[0]);
  }
}
