/*
 * Static helpers that compute planform numbers for a tapered half panel and use them to size tail
 * surfaces. Area and the mean-chord centroid come from splitting the panel into two rectangles and
 * a triangle. FindChordatPoint interpolates the chord along the span. EDA chains FindChordatPoint,
 * AreaCalculator and MACLocnFinderX over up to three spanwise panels, and its result can feed SSF
 * together with a tail arm from TailArmFinder. No state is shared, so calls can come in any order.
 */
package ixbeZo;

/**
 * This Calc class does very basic calculations using wing dimensions
 */
public class Calculator
{
	//Calculating area for wing trapezoidal half panel
	public static double AreaCalculator(double TrailingEdge, double LeadingEdge, double RootChord, double TipChord) 
	{
		double Area;
		// The area is the rectangle TrailingEdge by RootChord minus the triangle with legs
		// (TrailingEdge-LeadingEdge) and (RootChord-TipChord); for example, 10, 4, 6 and 2 give 60
		// - 0.5*6*4 = 48.
		Area = ((TrailingEdge*RootChord) - (0.5*(TrailingEdge-LeadingEdge)*(RootChord-TipChord)));
		return (Area);
	}

	//Calculating aspect ratio for wing trapezoidal half panel
	public static double AspectRatioCalculator(double TrailingEdge, double Area) 
	{
		double AspectRatio;
		// The aspect ratio is the squared length divided by the area, so an Area of zero yields
		// infinity or NaN.
		AspectRatio = (  (TrailingEdge * TrailingEdge) / Area)  ;
		return (AspectRatio);
	}
	
	//finding target area for horizontal stabiliser
	public static double TargetHorzStabArea (double Coefficient, double Areaw) 
	{
    	double TargetAreaHorz;
    	TargetAreaHorz = Coefficient * Areaw ;
    	return (TargetAreaHorz);
	}

	//finding horizontal tail arm
	public static double TailArmFinder(double Ctv, double MACw, double Areaw, double Areah) 
	{
		double TailArm;
		TailArm = ((Ctv*MACw*Areaw)/Areah);
		return (TailArm);
	}
	
	//finding target vert stab area
	public static double TargetVertStabArea (double Coefficient, double Spanw, double Areaw, double TailArm) 
	{
    	double TargetAreaVert;
    	// The span times wing area times the coefficient is divided by twice the tail arm, so a
    	// zero TailArm makes the result infinite.
    	TargetAreaVert = (Coefficient * Spanw *  Areaw ) / (2*TailArm);
    	return (TargetAreaVert);
	}
	
	//finds MAC location (x coordinate)
	public static double MACLocnFinderX(double TrailingEdge, double LeadingEdge, double RootChord, double TipChord) 
	{
		double MACx;
		double ax, A, bx, B, cx, C;
		
		// The x centroid is area-weighted over a root rectangle A (centred at LeadingEdge/2), a
		// tip rectangle B (centred midway along the tapered part) and a triangle C (centroid one
		// third along it); with 10, 4, 6 and 2, A=24, B=12 and C=12 give (48+84+72)/48 = 4.25.
		A = RootChord*LeadingEdge;
		B = TipChord*(TrailingEdge-LeadingEdge);
		C = (RootChord - TipChord)*(TrailingEdge-LeadingEdge)*0.5;
		ax = LeadingEdge/2;
		bx = ((TrailingEdge-LeadingEdge)/2) + LeadingEdge;
		cx = ((TrailingEdge-LeadingEdge)/3) + LeadingEdge;

		MACx = ((A*ax) + (B*bx) + (C*cx)) / (A + B + C);

		return (MACx);
	}
	
	//finds MAC location (y coordinate)
	public static double MACLocnFinderY(double TrailingEdge, double LeadingEdge, double RootChord, double TipChord) 
	{

    	
		double MACy;
		double ay, A, by, B, cy, C;
		
		// Each weight is half its x counterpart, so the ratio is unchanged; the centroids sit at
		// half of each piece's chord, and the triangle's centroid sits one third up from TipChord;
		// with 10, 4, 6 and 2 the result is 62/24, about 2.58.
		A = RootChord*(LeadingEdge/2);
		B = TipChord*((TrailingEdge - LeadingEdge)/2);
		C = (RootChord - TipChord)*((TrailingEdge - LeadingEdge)/4);
		ay = RootChord/2;
		by = TipChord/2;
		cy = ((RootChord - TipChord)/3) + TipChord;

		MACy = ((A*ay) + (B*by) + (C*cy)) / (A + B + C);

		return (MACy);
	}
	
	public static double FindChordatPoint(double TrailingEdge, double LeadingEdge, double RootChord, double TipChord, double Position)
	{
		double Chord;
		// The chord stays RootChord up to LeadingEdge/2 and then falls linearly, reaching TipChord
		// at TrailingEdge/2; with 10, 4, 6 and 2, Position 4 gives 6 - (8/6)*2, about 3.33, and
		// positions past TrailingEdge/2 extrapolate below TipChord.
		if (Position > (LeadingEdge/2)) Chord = RootChord - ((2*(RootChord-TipChord)/(TrailingEdge - LeadingEdge)) * (Position - (LeadingEdge/2)));
		else Chord = RootChord;
		return (Chord);
	}
		
	public static double EDA (double TrailingEdge, double LeadingEdge, double RootChord, double TipChord, double Panel1Length, double Panel2Length, double Panel3Length, double Panel1Angle, double Panel2Angle, double Panel3Angle)
	{
		double EDA, Panel1LeadingEdge, Panel1RootChord, Panel1TipChord, AreaPanel1, Panel1MACx, Panel1MomentArm, Panel1Moment;
		double Panel2LeadingEdge, Panel2RootChord, Panel2TipChord, AreaPanel2, Panel2MACx, Panel2MomentArm, Panel2Moment;
		double Panel3LeadingEdge, Panel3RootChord, Panel3TipChord, AreaPanel3, Panel3MACx, Panel3MomentArm, Panel3Moment;
		double WingMoment, Panel1MomentProportion, Panel2MomentProportion, Panel3MomentProportion;
        //If panel 1 occurs before leading edge taper (i.e. if its leading edge is parallel with centreline)
        if (Panel1Length >= LeadingEdge/2) Panel1LeadingEdge = (LeadingEdge/2);
        else Panel1LeadingEdge = Panel1Length;
        //If panel 2 occurs before leading edge taper (i.e. if its leading edge is parallel with centreline)
        if ((Panel1Length + Panel2Length) == (LeadingEdge/2)) Panel2LeadingEdge = Panel2Length;
        else 
        {
        	// Panel 2's straight part is whatever of LeadingEdge/2 remains after panel 1, or zero
        	// once panel 1 already passes it.
        	if ((Panel1Length <= LeadingEdge/2)) Panel2LeadingEdge = (LeadingEdge/2) - Panel1Length;
        	else Panel2LeadingEdge = 0;
        }
        //If panel 3 occurs before leading edge taper (i.e. if its leading edge is parallel with centreline)
        if ((Panel1Length + Panel2Length + Panel3Length) == (LeadingEdge/2)) Panel3LeadingEdge = Panel3Length;
        else 
        {
        	// Panel 3's straight part works like panel 2's, with panels 1 and 2 taken together.
        	if ((Panel1Length + Panel2Length <= LeadingEdge/2)) Panel3LeadingEdge = (LeadingEdge/2) - Panel1Length - Panel2Length;
        	else Panel3LeadingEdge = 0;
        }
        
		// Each panel's root chord equals the previous panel's tip chord, so the chords stay
		// continuous, and panel 3 always ends at TipChord.
		Panel1RootChord = RootChord;
		Panel1TipChord = FindChordatPoint(TrailingEdge, LeadingEdge, RootChord, TipChord, Panel1Length);
		Panel2RootChord = Panel1TipChord;
		Panel2TipChord = FindChordatPoint(TrailingEdge, LeadingEdge, RootChord, TipChord, Panel1Length + Panel2Length);
		Panel3RootChord = Panel2TipChord;
		Panel3TipChord = TipChord;
	
		AreaPanel1 = AreaCalculator(Panel1Length, Panel1LeadingEdge, Panel1RootChord, Panel1TipChord);
		AreaPanel2 = AreaCalculator(Panel2Length, Panel2LeadingEdge, Panel2RootChord, Panel2TipChord);
		AreaPanel3 = AreaCalculator(Panel3Length, Panel3LeadingEdge, Panel3RootChord, Panel3TipChord);

		Panel1MACx = MACLocnFinderX(Panel1Length, Panel1LeadingEdge, Panel1RootChord, Panel1TipChord);
		Panel2MACx = MACLocnFinderX(Panel2Length, Panel2LeadingEdge, Panel2RootChord, Panel2TipChord);
		Panel3MACx = MACLocnFinderX(Panel3Length, Panel3LeadingEdge, Panel3RootChord, Panel3TipChord);

		Panel1MomentArm = Panel1MACx;
		// Later panels are offset by the lengths inboard of them; a zero-length panel gets arm 0
		// and therefore contributes no moment.
		if (Panel2Length > 0) Panel2MomentArm = Panel1Length + Panel2MACx;
		else Panel2MomentArm = 0;
		if (Panel3Length > 0) Panel3MomentArm = Panel1Length + Panel2Length + Panel3MACx;
		else Panel3MomentArm = 0;
		
		Panel1Moment = AreaPanel1*Panel1MomentArm;
		Panel2Moment = AreaPanel2*Panel2MomentArm;
		Panel3Moment = AreaPanel3*Panel3MomentArm;
		WingMoment = Panel1Moment + Panel2Moment + Panel3Moment;
		
		// The angles are weighted by each panel's share of the total moment; moments of 30, 10 and
		// 0 with angles 0, 8 and 0 give 0.25*8 = 2, while a total moment of zero gives NaN.
		Panel1MomentProportion = Panel1Moment/WingMoment;
		Panel2MomentProportion = Panel2Moment/WingMoment;
		Panel3MomentProportion = Panel3Moment/WingMoment;
		

		EDA = (Panel1MomentProportion*Panel1Angle) + (Panel2MomentProportion*Panel2Angle) + (Panel3MomentProportion*Panel3Angle); 
		return(EDA);
	}
	
	public static double SSF (double TrailingEdge, double EDA, double TailArm)  
	{
		double SSF;
		// For example, TailArm 20, EDA 2 and TrailingEdge 10 give 1.7*20*2/10 = 6.8.
		SSF = 1.7 * TailArm * EDA / TrailingEdge;
		return(SSF);
	}
	
	public static double VTailVertical(double TrailingEdge, double LeadingEdge, double RootChord, double TipChord, double Angle)
	{
		double VTailApparentArea, VTailApparentLeadingEdge, VTailApparentTrailingEdge;
		// Angle is in degrees; only the spanwise lengths are scaled by cos(Angle/2), so at 90
		// degrees they shrink to about 0.707 while the chords stay unchanged.
		VTailApparentTrailingEdge = Math.cos(Math.toRadians(Angle/2))*(TrailingEdge);
		VTailApparentLeadingEdge = Math.cos(Math.toRadians(Angle/2))*(LeadingEdge);
		VTailApparentArea = AreaCalculator(VTailApparentTrailingEdge, VTailApparentLeadingEdge, RootChord, TipChord);
		return (VTailApparentArea);
	}

	public static double VTailHorizontal(double TrailingEdge, double LeadingEdge, double RootChord, double TipChord, double Angle)
	{
		double VTailApparentArea, VTailApparentLeadingEdge, VTailApparentTrailingEdge;
		// The spanwise lengths are scaled by sin(Angle/2), and the result is doubled to count both
		// halves.
		VTailApparentTrailingEdge = Math.sin(Math.toRadians(Angle/2))*(TrailingEdge);
		VTailApparentLeadingEdge = Math.sin(Math.toRadians(Angle/2))*(LeadingEdge);
		VTailApparentArea = 2*(AreaCalculator(VTailApparentTrailingEdge, VTailApparentLeadingEdge, RootChord, TipChord));
		return (VTailApparentArea);
	}
}
