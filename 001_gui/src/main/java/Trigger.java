/*
 * Console walk-through of a glider design: it reads the wing's edge and chord values and prints
 * its area, aspect ratio and MAC from Calculator. It then suggests horizontal stabiliser area,
 * tail arm and vertical stabiliser area, and finally effective dihedral and spiral stability. Each
 * result feeds later steps through local variables and the two Surface objects, so the prompts
 * must be answered in the order shown. A token that is not a number makes nextDouble throw
 * InputMismatchException and ends the run.
 */
import java.util.Scanner;

import ixbeZo.Calculator;
import ixbeZo.Surface;

public class Trigger {
	public static void main(String args[]){
		
		Surface Wing = new Surface();
		
	Scanner myScanner = new Scanner(System.in);
	System.out.println("Trailing Edge? Root Chord? Leading Edge? Tip Chord? Horz Stab Coefficient?");
	// Values are read in prompt order (trailing edge, root chord, leading edge, tip chord), which
	// differs from the argument order AreaCalculator takes below.
	Wing.TrailingEdge = myScanner.nextDouble();
	Wing.RootChord = myScanner.nextDouble();
	Wing.LeadingEdge = myScanner.nextDouble();
	Wing.TipChord = myScanner.nextDouble();
	double HorzCoefficient = myScanner.nextDouble();

	
	Wing.Area = Calculator.AreaCalculator(Wing.TrailingEdge, Wing.LeadingEdge, Wing.RootChord, Wing.TipChord);
	Wing.AspectRatio = Calculator.AspectRatioCalculator(Wing.TrailingEdge, Wing.Area);
	// The MAC position helpers receive half the trailing and leading edge values, while
	// FindChordatPoint below gets the full values plus the MACx result.
	Wing.MACx = Calculator.MACLocnFinderX(Wing.TrailingEdge/2,Wing.LeadingEdge/2,Wing.RootChord,Wing.TipChord);
	Wing.MACy = Calculator.MACLocnFinderY(Wing.TrailingEdge/2,Wing.LeadingEdge/2,Wing.RootChord,Wing.TipChord);
	Wing.MAC = Calculator.FindChordatPoint(Wing.TrailingEdge,Wing.LeadingEdge,Wing.RootChord,Wing.TipChord,Wing.MACx);
	
	System.out.print("The wing area is: ");
	System.out.println(Wing.Area);
	System.out.print("The wing aspect ratio is: ");
	System.out.println(Wing.AspectRatio);
	System.out.print("The MAC of the wing is: ");
	System.out.println(Wing.MAC);
	

	// Suggested from the wing area and the coefficient read along with the wing values.
	double HorzTargetArea = Calculator.TargetHorzStabArea(HorzCoefficient,Wing.Area);
	System.out.print("The suggested horizontal stabiliser area is: ");
	System.out.println(HorzTargetArea);
	
	Surface HorzStab = new Surface();
	
	Scanner myScanner2 = new Scanner(System.in);
	System.out.println("Trailing Edge? Root Chord? Leading Edge? Tip Chord?");
	HorzStab.TrailingEdge = myScanner2.nextDouble();
	HorzStab.RootChord = myScanner2.nextDouble();
	HorzStab.LeadingEdge = myScanner2.nextDouble();
	HorzStab.TipChord = myScanner2.nextDouble();

	
	HorzStab.Area = Calculator.AreaCalculator(HorzStab.TrailingEdge, HorzStab.LeadingEdge, HorzStab.RootChord, HorzStab.TipChord);
	HorzStab.AspectRatio = Calculator.AspectRatioCalculator(HorzStab.TrailingEdge, HorzStab.Area);
	HorzStab.MACx = Calculator.MACLocnFinderX(HorzStab.TrailingEdge/2,HorzStab.LeadingEdge/2,HorzStab.RootChord,HorzStab.TipChord);
	HorzStab.MACy = Calculator.MACLocnFinderY(HorzStab.TrailingEdge/2,HorzStab.LeadingEdge/2,HorzStab.RootChord,HorzStab.TipChord);
	HorzStab.MAC = Calculator.FindChordatPoint(HorzStab.TrailingEdge,HorzStab.LeadingEdge,HorzStab.RootChord,HorzStab.TipChord,HorzStab.MACx);
	
	System.out.print("The horizontal stabiliser area is: ");
	System.out.println(HorzStab.Area);
	System.out.print("The horizontla stabiliser aspect ratio is: ");
	System.out.println(HorzStab.AspectRatio);
	System.out.print("The MAC of the horizontal stabiliser is: ");
	System.out.println(HorzStab.MAC);
	
	
	Scanner myScanner3 = new Scanner(System.in);
	System.out.println("What tail arm coefficient do you want to use?");
	double TailArmCoefficient = myScanner3.nextDouble();

	// Uses the suggested HorzTargetArea, not HorzStab.Area, so the stabiliser sizes entered above
	// change only the printed stabiliser figures and the two V-tail results.
	double TailArm = Calculator.TailArmFinder(TailArmCoefficient, Wing.MAC, Wing.Area, HorzTargetArea);
	System.out.print("The suggested tail arm is: ");
	System.out.println(TailArm);
	
	Scanner myScanner4 = new Scanner(System.in);
	System.out.println("What vertical stabiliser coefficient do you want to use?");
	double VertCoefficient = myScanner4.nextDouble();
	
	// Needs TailArm, so it must follow the tail arm step.
	double VertTargetArea = Calculator.TargetVertStabArea(VertCoefficient,Wing.TrailingEdge,Wing.Area,TailArm);
	System.out.print("The suggested vertical stabiliser area is: ");
	System.out.println(VertTargetArea);
	
	System.out.println("First panel length? Second panel length? Third panel length? First panel angle? Second Panel Angle? Third panel angle?");
	Scanner myScanner5 = new Scanner(System.in);
	// The six values are read as all three lengths first, then all three angles, matching the
	// prompt.
	double Panel1Length = myScanner5.nextDouble();
	double Panel2Length = myScanner5.nextDouble();
	double Panel3Length = myScanner5.nextDouble();
	double Panel1Angle = myScanner5.nextDouble();
	double Panel2Angle = myScanner5.nextDouble();
	double Panel3Angle = myScanner5.nextDouble();
	
	// Takes the wing's four values plus the three panel lengths and angles.
	double EDA = Calculator.EDA(Wing.TrailingEdge, Wing.LeadingEdge, Wing.RootChord, Wing.TipChord, Panel1Length, Panel2Length, Panel3Length, Panel1Angle, Panel2Angle, Panel3Angle);
	System.out.print("The effective dihedral angle is: ");
	System.out.println(EDA);
	
	double SSF = Calculator.SSF(Wing.TrailingEdge,EDA,TailArm);
	System.out.print("The spiral stability factor is: ");
	System.out.println(SSF);
	
	// Both V-tail results reuse the horizontal stabiliser's values and are printed without a
	// label.
	double VTailVerticalArea = Calculator.VTailVertical(HorzStab.LeadingEdge, HorzStab.TrailingEdge, HorzStab.RootChord, HorzStab.TipChord, 90);
	System.out.println(VTailVerticalArea);
	
	double VTailHorizontalArea = Calculator.VTailHorizontal(HorzStab.LeadingEdge, HorzStab.TrailingEdge, HorzStab.RootChord, HorzStab.TipChord, 90);
	System.out.println(VTailHorizontalArea);
	
	}

}
