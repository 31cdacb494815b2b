package ixbeZo;

//class for wing or tailplane half panels.  Always tapered
public class Surface
{
	public double TrailingEdge;    //tip span / 2
	public double LeadingEdge;     //Trailing edge - c4 throw
	public double RootChord;
	public double TipChord;
	/**
	 * These derived fields are not updated when the dimensions change.
	 */
	public double Area;
	public double AspectRatio;	
	public double MACx;
	public double MACy;
	public double MAC;
}
