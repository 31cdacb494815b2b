/*
 * Holds four inner classes of integer line coordinates for drawing views; nothing here computes
 * them. Only Line1 (and Line4 in WingFront) stores a start point, and later lines store just end
 * points. The classes are non-static, so creating one needs an enclosing Orthographics instance.
 */
package ixbeZo;

/**
 * orthographic method returns dimensions to be used for drawing orthographic views
 */
public class Orthographics
{
	public class SurfacePlan
	{
		
		public int Line1Sx, Line1Sy, Line1Ex, Line1Ey;
		public int Line2Ex, Line2Ey;
		public int Line3Ex, Line3Ey;
		public int Line4Ex, Line4Ey;
		public int Line5Ex, Line5Ey;
		public int Line6Ex, Line6Ey;
		public int Line7Ex, Line7Ey;
	}
	
	
	public class WingFront
	{
		public int Line1Sx, Line1Sy, Line1Ex, Line1Ey;
		public int Line2Ex, Line2Ey;
		public int Line3Ex, Line3Ey;
		public int Line4Sx, Line4Sy, Line4Ex, Line4Ey;
		public int Line5Ex, Line5Ey;
		public int Line6Ex, Line6Ey;
	}

	public class SurfaceSide
	{
		public int Line1Sx, Line1Sy, Line1Ex, Line1Ey;
		public int Line2Ex, Line2Ey;
		public int Line3Ex, Line3Ey;
		public int Line4Ex, Line4Ey;
	}
	
	public class TailFront
	{
		int Line1Sx, Line1Sy, Line1Ex, Line1Ey;
		int Line2Ex, Line2Ey;
	}
}
