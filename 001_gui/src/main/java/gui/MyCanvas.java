/*
 * Draws a three-view outline of an aircraft (plan, front and side) from dimensions typed into
 * MainFrame's static text fields. paint parses the wing, three dihedral panels, the tail arm, and
 * either a conventional or a V tail, chosen by which tail panel is visible. It derives projected
 * spans and heights with trigonometry and picks one scale so the whole layout fits
 * MainFrame.myCanvas1. It then fills Orthographics.SurfacePlan, WingFront and SurfaceSide holders
 * with integer end points and chains g.drawLine calls through them. filled gates all of this on
 * the fields holding text, and main shows the canvas alone in a 400 by 400 frame.
 */
package gui;

import java.awt.Canvas;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JTextField;

import ixbeZo.Calculator;
import ixbeZo.Orthographics;

/**
 * A Canvas whose whole output comes from paint; it keeps no drawing state of its own, so every
 * repaint re-reads and re-parses the fields.
 */
public class MyCanvas extends Canvas {


	/**
	 * Fixed version id for Java serialization, which Canvas inherits through Component.
	 */
	private static final long serialVersionUID = -1272374349075895164L;

	/**
	 * AWT calls this whenever the canvas needs repainting. Nothing is cached between calls, so
	 * each repaint recomputes every coordinate, and nothing is drawn while a required field is
	 * empty.
	 */
	public void paint(Graphics g)  {


		// Every field read below goes straight to Double.parseDouble, so paint draws only once
		// the wing, the tail arm, the three panels and the shown tail's fields all hold text. A
		// non-numeric value still throws NumberFormatException out of paint. Surrounding
		// whitespace is accepted, since parseDouble ignores it.
		if (filled(MainFrame.TrailingEdge, MainFrame.LeadingEdge, MainFrame.RootChord, MainFrame.TipChord, MainFrame.TailArm)
				&& filled(MainFrame.Panel1Length, MainFrame.Panel1Angle, MainFrame.Panel2Length, MainFrame.Panel2Angle, MainFrame.Panel3Length, MainFrame.Panel3Angle)
				&& (MainFrame.jPanelConventionalTailHorizontal.isVisible()
						? filled(MainFrame.HorzStabTrailingEdge, MainFrame.HorzStabLeadingEdge, MainFrame.HorzStabTipChord, MainFrame.HorzStabRootChord,
								MainFrame.VertStabTrailingEdge, MainFrame.VertStabLeadingEdge, MainFrame.VertStabTipChord, MainFrame.VertStabRootChord)
						: filled(MainFrame.VTailTrailingEdge, MainFrame.VTailAngle, MainFrame.VTailLeadingEdge, MainFrame.VTailTipChord, MainFrame.VTailRootChord))) {


			// Ortho serves only as the enclosing instance for the inner-class holders created
			// below; none of its own members are read here.
			Orthographics Ortho = new Orthographics();

			Orthographics.SurfacePlan
			WingSurfacePlan = Ortho.new SurfacePlan();
			Orthographics.SurfacePlan
			HorzSurfacePlan = Ortho.new SurfacePlan();
			Orthographics.WingFront
			WingFrontView = Ortho.new WingFront();
			Orthographics.SurfaceSide
			WingSide = Ortho.new SurfaceSide();
			Orthographics.SurfaceSide
			VertSide = Ortho.new SurfaceSide();
			
			
			// Get all values from screen

			double doubleTailArm;
			// Starts at 0, but both tail branches below replace it with the larger of the wing tip
			// height and the fin height, and it then sizes and spaces the whole layout.
			double doubleHighestTailPoint=0;
			double doublePanel1Length;
			double doublePanel1Angle;
			double doublePanel2Length;
			double doublePanel2Angle;
			double doublePanel3Length;
			double doublePanel3Angle;
			double doubleWingLeadingEdge;
			double doubleWingTrailingEdge;
			double doubleTipHeight;
			double doubleApparenttrailingedge;
			double doubleLETipHeight;
			double doubleWingTipChord;
			double doubleWingRootChord;
			double doubleHorzStabTrailingEdge;
			double doubleHorzStabLeadingEdge;
			double doubleApparentLeadingEdge;
			double doubleHorzTipChord;
			double doubleHorzRootChord;

			// All values are lengths in one unit except the panel angles, which are degrees and
			// pass through Math.toRadians before each sin or cos.
			doubleTailArm = Double.parseDouble(MainFrame.TailArm.getText());
			doublePanel1Length = Double.parseDouble(MainFrame.Panel1Length.getText());
			doublePanel1Angle = Double.parseDouble(MainFrame.Panel1Angle.getText());
			doublePanel2Length = Double.parseDouble(MainFrame.Panel2Length.getText());
			doublePanel2Angle = Double.parseDouble(MainFrame.Panel2Angle.getText());
			doublePanel3Length = Double.parseDouble(MainFrame.Panel3Length.getText());
			doublePanel3Angle = Double.parseDouble(MainFrame.Panel3Angle.getText());
			doubleWingLeadingEdge = Double.parseDouble(MainFrame.LeadingEdge.getText());
			doubleWingTrailingEdge = Double.parseDouble(MainFrame.TrailingEdge.getText());

			// Calculate derived dimensions for 3 view details.

			doubleTipHeight =  doublePanel1Length * Math.sin(Math.toRadians(doublePanel1Angle))
					+ doublePanel2Length * Math.sin(Math.toRadians(doublePanel2Angle))
					+ doublePanel3Length * Math.sin(Math.toRadians(doublePanel3Angle));
			// The tip height above sums each panel's rise, its length times the sine of its angle.
			// This line doubles the summed horizontal reach to cover both wing halves. Example:
			// panels of 10 at 0°, 5 at 30° and 0 give a tip height of 2.5 and an apparent trailing
			// edge of 2*(10+4.33) = 28.66.
			doubleApparenttrailingedge = 2 * (doublePanel1Length * Math.cos(Math.toRadians(doublePanel1Angle))
					+ doublePanel2Length * Math.cos(Math.toRadians(doublePanel2Angle))
					+ doublePanel3Length * Math.cos(Math.toRadians(doublePanel3Angle)));


			// Calculate the apparent LE using trig.
			
			//  Check for panel one being bigger than half the LE
			
			if (doublePanel1Length >= doubleWingLeadingEdge/2){
				// Half the leading edge ends within panel 1, so only panel 1's angle projects it.
				// For example, LE 24 with panel 1 of 12 at 10° gives 2*12*cos 10° ≈ 23.63.
				doubleApparentLeadingEdge=2*((doubleWingLeadingEdge/2)*Math.cos(Math.toRadians(doublePanel1Angle)));
			}
			
			// Else, check for panel two.
			
			else if (doublePanel1Length+doublePanel2Length>=doubleWingLeadingEdge/2){
				double doublePanel1Section;
				double doublePanel2Section;
				doublePanel1Section=doublePanel1Length*Math.cos(Math.toRadians(doublePanel1Angle));
				// The part of half the leading edge beyond panel 1 lies on panel 2. With LE 24,
				// panel 1 of 10 at 0° and panel 2 of 5 at 30°, this gives 10 + 2*cos 30° = 11.73,
				// doubled to 23.46.
				doublePanel2Section=((doubleWingLeadingEdge/2)-doublePanel1Length)*Math.cos(Math.toRadians(doublePanel2Angle));
				doubleApparentLeadingEdge=2*(doublePanel1Section+doublePanel2Section);
			}
			
			// Else go ahead with the default
			
			else {
				double doublePanel1Section;
				double doublePanel2Section;
				double doublePanel3Section;
				doublePanel1Section=doublePanel1Length*Math.cos(Math.toRadians(doublePanel1Angle));
				doublePanel2Section=doublePanel2Length*Math.cos(Math.toRadians(doublePanel2Angle));
				// Whatever remains after panels 1 and 2 is projected at panel 3's angle. It is not
				// capped at panel 3's length, so a longer leading edge keeps extending along that
				// angle.
				doublePanel3Section=((doubleWingLeadingEdge/2)-doublePanel1Length-doublePanel2Length)*Math.cos(Math.toRadians(doublePanel3Angle));
				doubleApparentLeadingEdge=2*(doublePanel1Section+doublePanel2Section+doublePanel3Section);
						
			}

			// Calculate tip layup from the 'special' leading edge

			//  Check for panel one being bigger than half the LE
			
			if (doublePanel1Length >= doubleWingLeadingEdge/2){
				// This is the same walk along the panels as the apparent leading edge, using sine
				// to get the rise at the leading-edge tip. The factor 2 is halved again where the
				// side view uses it.
				doubleLETipHeight=2*((doubleWingLeadingEdge/2)*Math.sin(Math.toRadians(doublePanel1Angle)));
			}
			
			// Else, check for panel two.
			
			else if (doublePanel1Length+doublePanel2Length>=doubleWingLeadingEdge/2){
				double doublePanel1Section;
				double doublePanel2Section;
				doublePanel1Section=doublePanel1Length*Math.sin(Math.toRadians(doublePanel1Angle));
				// With the earlier numbers this gives 10*sin 0° + 2*sin 30° = 1, doubled to 2.
				doublePanel2Section=((doubleWingLeadingEdge/2)-doublePanel1Length)*Math.sin(Math.toRadians(doublePanel2Angle));
				doubleLETipHeight=2*(doublePanel1Section+doublePanel2Section);
			}
			
			// Else go ahead with the default
			
			else {
				double doublePanel1Section;
				double doublePanel2Section;
				double doublePanel3Section;
				doublePanel1Section=doublePanel1Length*Math.sin(Math.toRadians(doublePanel1Angle));
				doublePanel2Section=doublePanel2Length*Math.sin(Math.toRadians(doublePanel2Angle));
				doublePanel3Section=((doubleWingLeadingEdge/2)-doublePanel1Length-doublePanel2Length)*Math.sin(Math.toRadians(doublePanel3Angle));
				doubleLETipHeight=2*(doublePanel1Section+doublePanel2Section+doublePanel3Section);
						
			}
			
			
			
			// Select either the horizontal or the vtail details for TV view

			if (MainFrame.jPanelConventionalTailHorizontal.isVisible()) {

				// Derived values of 3 view for conventional horizontal stabilizer
				if (doubleTipHeight < Double.parseDouble(MainFrame.VertStabTrailingEdge.getText()))
				{doubleHighestTailPoint=Double.parseDouble(MainFrame.VertStabTrailingEdge.getText());}
				else{doubleHighestTailPoint=doubleTipHeight;}
				// The conventional branch takes the tail plan dimensions straight from the
				// horizontal stabilizer fields. Just above, the highest tail point became the
				// larger of the wing tip height and the fin trailing edge.
				doubleHorzStabTrailingEdge = Double.parseDouble(MainFrame.HorzStabTrailingEdge.getText());
				doubleHorzStabLeadingEdge = Double.parseDouble(MainFrame.HorzStabLeadingEdge.getText());
				doubleHorzTipChord = Double.parseDouble(MainFrame.HorzStabTipChord.getText());
				doubleHorzRootChord = Double.parseDouble(MainFrame.HorzStabRootChord.getText());
			} else {

				// Derived values of 3 view for V tail
				double doubleTailLength;
				double doubleTailAngle;
				double VTailApparenttrailingedgeVert;
				double VTailApparenttrailingedgeHorz;
				double VTailApparentleadingedgeHorz;

				doubleTailLength = Double.parseDouble(MainFrame.VTailTrailingEdge.getText());
				doubleTailAngle = Double.parseDouble(MainFrame.VTailAngle.getText());

				// Each V-tail half leans from vertical by half the included angle, so its height
				// is length times the cosine and the plan span of both halves is twice the sine.
				// For example, 90° and 10 give a height of 7.07 and a span of 14.14.
				VTailApparenttrailingedgeVert =Math.cos(Math.toRadians(doubleTailAngle/2))* doubleTailLength;
				VTailApparenttrailingedgeHorz =2* Math.sin(Math.toRadians(doubleTailAngle/2))*doubleTailLength;

				VTailApparentleadingedgeHorz =2* Math.sin(Math.toRadians(doubleTailAngle/2))* Double.parseDouble(MainFrame.VTailLeadingEdge.getText());
				if (doubleTipHeight < VTailApparenttrailingedgeVert){doubleHighestTailPoint=VTailApparenttrailingedgeVert;}
				else{doubleHighestTailPoint=doubleTipHeight;}
				// The V tail's projected span and leading edge stand in for the stabilizer's
				// values, so the tail plan code below draws either tail type without change.
				doubleHorzStabTrailingEdge = VTailApparenttrailingedgeHorz;
				doubleHorzStabLeadingEdge = VTailApparentleadingedgeHorz;
				doubleHorzTipChord = Double.parseDouble(MainFrame.VTailTipChord.getText());
				doubleHorzRootChord = Double.parseDouble(MainFrame.VTailRootChord.getText());



			}

			doubleWingTipChord = Double.parseDouble(MainFrame.TipChord.getText());
			doubleWingRootChord = Double.parseDouble(MainFrame.RootChord.getText());

			// Scaling of the drawings to the window

			double HorzDimension;
			double VertDimension;
			double HorzScaleOption;
			double VertScaleOption;
			double CanvasScale;

			// Calculate the position of the wing based on the height of the tail surfaces

			// Horizontal dimension allows for two tails with a gap and a gap of 5 between the wings and tails

			HorzDimension = 2.5 * doubleTailArm + doubleHighestTailPoint +5;
			// HorzDimension above reserves width for the front view (highest tail point), a gap of
			// 5, 1.5 tail arms ahead of the wing trailing edge, and one more tail arm to the tail.
			// VertDimension allows 1.5 entered trailing edges plus the tail height for the plan
			// stacked over the side view.
			VertDimension = 1.5 * doubleWingTrailingEdge + doubleHighestTailPoint;



			// The scale comes from MainFrame.myCanvas1's size rather than this instance's. A
			// 400-pixel width over a HorzDimension of 60 gives 6.67 pixels per unit, and a zero
			// dimension yields Infinity rather than an exception.
			HorzScaleOption = MainFrame.myCanvas1.getWidth()/ HorzDimension;
			VertScaleOption = MainFrame.myCanvas1.getHeight()/ VertDimension;


			// The smaller ratio wins so both directions fit. With 400 pixels over a VertDimension
			// of 48 (8.33) against 6.67, the scale is 6.67.
			if (HorzScaleOption < VertScaleOption) {
				CanvasScale = HorzScaleOption;
			} else {CanvasScale =VertScaleOption;}



			// Get all the bounding co-ordinates for the wing surface drawing.  Each line goes TE Root, TE tip, TE LE
			// then LE and leading edge panel kinks back to the root.  Then, down the TE Tip and back to the TE tip

			WingSurfacePlan.Line1Sx = (int) (CanvasScale * (1.5 * doubleTailArm + doubleHighestTailPoint +5));
			WingSurfacePlan.Line1Sy = (int) (CanvasScale * (0.6 * doubleApparenttrailingedge));
			WingSurfacePlan.Line1Ex = WingSurfacePlan.Line1Sx;
			// Line1 runs from the centre line down to one tip, covering half the apparent span.
			WingSurfacePlan.Line1Ey = (int) (WingSurfacePlan.Line1Sy + CanvasScale * (0.5 * doubleApparenttrailingedge));

			// Line2 moves left, toward the leading edge, by the tip chord. drawLine chains each
			// segment from the previous end, so only Line1 needs a start point.
			WingSurfacePlan.Line2Ex = (int) (WingSurfacePlan.Line1Ex -  CanvasScale * doubleWingTipChord);
			WingSurfacePlan.Line2Ey = WingSurfacePlan.Line1Ey;

			WingSurfacePlan.Line3Ex = (int) (WingSurfacePlan.Line2Ex - CanvasScale * (doubleWingRootChord - doubleWingTipChord));
			// Climbing by half of (apparent trailing minus apparent leading edge) places the
			// leading edge's two ends symmetrically about the centre line.
			WingSurfacePlan.Line3Ey = (int) (WingSurfacePlan.Line2Ey- CanvasScale * (0.5 * (doubleApparenttrailingedge - doubleApparentLeadingEdge)));

			WingSurfacePlan.Line4Ex = WingSurfacePlan.Line3Ex;
			WingSurfacePlan.Line4Ey = (int) (WingSurfacePlan.Line3Ey - CanvasScale * doubleApparentLeadingEdge );

			WingSurfacePlan.Line5Ex = WingSurfacePlan.Line2Ex;
			// The steps of half the difference, the full leading edge, and half the difference
			// again total the apparent trailing edge. So this point lands half a span above the
			// centre line, mirroring Line1Ey apart from truncation.
			WingSurfacePlan.Line5Ey = (int) (WingSurfacePlan.Line4Ey - CanvasScale * (0.5 * (doubleApparenttrailingedge - doubleApparentLeadingEdge)));

			// Line6 and Line7 return along the far tip and then the root trailing edge to the
			// start point, closing the outline.
			WingSurfacePlan.Line6Ex = WingSurfacePlan.Line1Sx;
			WingSurfacePlan.Line6Ey = WingSurfacePlan.Line5Ey;

			WingSurfacePlan.Line7Ex = WingSurfacePlan.Line1Sx;
			WingSurfacePlan.Line7Ey = WingSurfacePlan.Line1Sy;



			// Panel kink lines in plan view



			int WingSurfacePlanPanel1Line1Sx ;
			int WingSurfacePlanPanel1Line1Sy;
			int WingSurfacePlanPanel1Line1Ex;
			int WingSurfacePlanPanel1Line1Ey;

			int WingSurfacePlanPanel1Line2Sx;
			int WingSurfacePlanPanel1Line2Sy;
			int WingSurfacePlanPanel1Line2Ex;
			int WingSurfacePlanPanel1Line2Ey;

			int WingSurfacePlanPanel2Line1Sx;
			int WingSurfacePlanPanel2Line1Sy;
			int WingSurfacePlanPanel2Line1Ex;
			int WingSurfacePlanPanel2Line1Ey;

			int WingSurfacePlanPanel2Line2Sx;
			int WingSurfacePlanPanel2Line2Sy;
			int WingSurfacePlanPanel2Line2Ex;
			int WingSurfacePlanPanel2Line2Ey;




			// First Panel
			WingSurfacePlanPanel1Line1Sx = WingSurfacePlan.Line1Sx;
			// Each panel-1 kink sits at panel 1's horizontal reach on either side of the centre
			// line. It runs left from the trailing edge by the chord that
			// Calculator.FindChordatPoint returns for the wing dimensions at panel 1's length.
			WingSurfacePlanPanel1Line1Sy = (int) (WingSurfacePlan.Line1Sy + CanvasScale * (doublePanel1Length * Math.cos(Math.toRadians(doublePanel1Angle))));
			WingSurfacePlanPanel1Line1Ex = (int) (WingSurfacePlanPanel1Line1Sx- CanvasScale * Calculator.FindChordatPoint(doubleWingTrailingEdge, doubleWingLeadingEdge, doubleWingRootChord,  doubleWingTipChord,  doublePanel1Length)); 
			WingSurfacePlanPanel1Line1Ey = WingSurfacePlanPanel1Line1Sy;

			WingSurfacePlanPanel1Line2Sx = WingSurfacePlan.Line1Sx;
			WingSurfacePlanPanel1Line2Sy = (int) (WingSurfacePlan.Line1Sy - CanvasScale * (doublePanel1Length * Math.cos(Math.toRadians(doublePanel1Angle))));
			WingSurfacePlanPanel1Line2Ex = (int) (WingSurfacePlanPanel1Line2Sx- CanvasScale * Calculator.FindChordatPoint(doubleWingTrailingEdge, doubleWingLeadingEdge, doubleWingRootChord,  doubleWingTipChord,  doublePanel1Length)); 
			WingSurfacePlanPanel1Line2Ey = WingSurfacePlanPanel1Line2Sy;

			// Second Panel

			WingSurfacePlanPanel2Line1Sx = WingSurfacePlan.Line1Sx;
			// Panel 2's kink is offset from panel 1's kink by panel 2's reach, and its chord is
			// requested at the summed length of panels 1 and 2.
			WingSurfacePlanPanel2Line1Sy = (int) (WingSurfacePlanPanel1Line1Sy + CanvasScale * (doublePanel2Length * Math.cos(Math.toRadians(doublePanel2Angle))));
			WingSurfacePlanPanel2Line1Ex = (int) (WingSurfacePlanPanel2Line1Sx- CanvasScale * Calculator.FindChordatPoint(doubleWingTrailingEdge, doubleWingLeadingEdge, doubleWingRootChord,  doubleWingTipChord,  doublePanel1Length+doublePanel2Length)); 
			WingSurfacePlanPanel2Line1Ey = WingSurfacePlanPanel2Line1Sy;

			WingSurfacePlanPanel2Line2Sx = WingSurfacePlan.Line1Sx;
			WingSurfacePlanPanel2Line2Sy = (int) (WingSurfacePlanPanel1Line2Sy - CanvasScale * (doublePanel2Length * Math.cos(Math.toRadians(doublePanel2Angle))));
			WingSurfacePlanPanel2Line2Ex = (int) (WingSurfacePlanPanel2Line2Sx- CanvasScale * Calculator.FindChordatPoint(doubleWingTrailingEdge, doubleWingLeadingEdge, doubleWingRootChord,  doubleWingTipChord,  doublePanel1Length+doublePanel2Length)); 
			WingSurfacePlanPanel2Line2Ey = WingSurfacePlanPanel2Line2Sy;

			int FuseStartx;
			int FuseEndx;

			// Data for horizontal surface plan view

			FuseStartx = (int) (WingSurfacePlan.Line1Sx + CanvasScale * doubleTailArm);
			// The fuselage reaches one tail arm either side of the wing root trailing edge, so its
			// right end coincides with the tail trailing-edge x set next.
			FuseEndx = (int) (WingSurfacePlan.Line1Sx - CanvasScale * doubleTailArm);

			// The tail plan repeats the wing's seven-step outline with tail values, anchored one
			// tail arm to the right on the same centre line.
			HorzSurfacePlan.Line1Sx = (int) (CanvasScale * doubleTailArm + WingSurfacePlan.Line1Sx);
			HorzSurfacePlan.Line1Sy = WingSurfacePlan.Line1Sy;
			HorzSurfacePlan.Line1Ex = HorzSurfacePlan.Line1Sx;
			HorzSurfacePlan.Line1Ey = (int) (HorzSurfacePlan.Line1Sy + CanvasScale * (0.5 * doubleHorzStabTrailingEdge));

			HorzSurfacePlan.Line2Ex = (int) (HorzSurfacePlan.Line1Ex -  CanvasScale * doubleHorzTipChord);
			HorzSurfacePlan.Line2Ey = HorzSurfacePlan.Line1Ey;

			HorzSurfacePlan.Line3Ex = (int) (HorzSurfacePlan.Line2Ex - CanvasScale * (doubleHorzRootChord - doubleHorzTipChord));
			HorzSurfacePlan.Line3Ey = (int) (HorzSurfacePlan.Line2Ey- CanvasScale * (0.5 * (doubleHorzStabTrailingEdge - doubleHorzStabLeadingEdge)));

			HorzSurfacePlan.Line4Ex = HorzSurfacePlan.Line3Ex;
			HorzSurfacePlan.Line4Ey = (int) (HorzSurfacePlan.Line3Ey - CanvasScale * doubleHorzStabLeadingEdge );

			HorzSurfacePlan.Line5Ex = HorzSurfacePlan.Line2Ex;
			HorzSurfacePlan.Line5Ey = (int) (HorzSurfacePlan.Line4Ey - CanvasScale * (0.5 * (doubleHorzStabTrailingEdge - doubleHorzStabLeadingEdge)));

			HorzSurfacePlan.Line6Ex = HorzSurfacePlan.Line1Sx;
			HorzSurfacePlan.Line6Ey = HorzSurfacePlan.Line5Ey;

			HorzSurfacePlan.Line7Ex = HorzSurfacePlan.Line1Sx;
			HorzSurfacePlan.Line7Ey = HorzSurfacePlan.Line1Sy;



			// Horizontal surface plan view complete

			// Data for front view of main wing

			WingFrontView.Line1Sx = (int) (WingSurfacePlan.Line1Sx - CanvasScale * (1.5 * doubleTailArm + 5 + doubleHighestTailPoint));
			// Line1Sx above subtracts the very expression that placed the wing, so the front view
			// starts near x = 0. The view is drawn turned on its side: each panel's rise (sine)
			// runs along x and its reach (cosine) along y, so its span lines up with the plan
			// view.
			WingFrontView.Line1Sy = WingSurfacePlan.Line1Sy;
			WingFrontView.Line1Ex = (int) (WingFrontView.Line1Sx + CanvasScale * doublePanel1Length * Math.sin(Math.toRadians(doublePanel1Angle)));
			WingFrontView.Line1Ey = (int) (WingFrontView.Line1Sy + CanvasScale * doublePanel1Length * Math.cos(Math.toRadians(doublePanel1Angle)));
			WingFrontView.Line2Ex = (int) (WingFrontView.Line1Ex + CanvasScale * doublePanel2Length * Math.sin(Math.toRadians(doublePanel2Angle)));
			WingFrontView.Line2Ey = (int) (WingFrontView.Line1Ey + CanvasScale * doublePanel2Length * Math.cos(Math.toRadians(doublePanel2Angle)));
			WingFrontView.Line3Ex = (int) (WingFrontView.Line2Ex + CanvasScale * doublePanel3Length * Math.sin(Math.toRadians(doublePanel3Angle)));
			WingFrontView.Line3Ey = (int) (WingFrontView.Line2Ey + CanvasScale * doublePanel3Length * Math.cos(Math.toRadians(doublePanel3Angle)));

			// Line4 through Line6 mirror the first three segments onto the other wing half by
			// subtracting the cosine reach instead of adding it.
			WingFrontView.Line4Sx = WingFrontView.Line1Sx;
			WingFrontView.Line4Sy = WingFrontView.Line1Sy;
			WingFrontView.Line4Ex = (int) (WingFrontView.Line4Sx + CanvasScale * doublePanel1Length * Math.sin(Math.toRadians(doublePanel1Angle)));
			WingFrontView.Line4Ey = (int) (WingFrontView.Line4Sy - CanvasScale * doublePanel1Length * Math.cos(Math.toRadians(doublePanel1Angle)));
			WingFrontView.Line5Ex = (int) (WingFrontView.Line4Ex + CanvasScale * doublePanel2Length * Math.sin(Math.toRadians(doublePanel2Angle)));
			WingFrontView.Line5Ey = (int) (WingFrontView.Line4Ey - CanvasScale * doublePanel2Length * Math.cos(Math.toRadians(doublePanel2Angle)));
			WingFrontView.Line6Ex = (int) (WingFrontView.Line5Ex + CanvasScale * doublePanel3Length * Math.sin(Math.toRadians(doublePanel3Angle)));
			WingFrontView.Line6Ey = (int) (WingFrontView.Line5Ey - CanvasScale * doublePanel3Length * Math.cos(Math.toRadians(doublePanel3Angle)));

			// Both tail branches below overwrite all four values before they are drawn.
			int TailFrontLine1Ex = 0;
			int TailFrontLine1Ey = 0;
			int TailFrontLine2Ex = 0;
			int TailFrontLine2Ey = 0;

			// Fuselage

			int FuseSideStarty ;

			// The side-view baseline sits below the plan's centre line by 1.25 times (half the
			// entered trailing edge plus the highest tail point), which keeps the plan's lower
			// half clear.
			FuseSideStarty = (int) (WingSurfacePlan.Line1Sy +  CanvasScale * 1.25 * ((double) doubleWingTrailingEdge/2+(double) doubleHighestTailPoint));
			WingSide.Line1Sx=WingSurfacePlan.Line1Sx;
			WingSide.Line1Sy=FuseSideStarty;
			WingSide.Line1Ex=WingSide.Line1Sx;
			// The side view shares the plan's x positions. Line1 rises at the root trailing edge
			// by the tip height, Line2 moves left by the tip chord, Line3 drops to the root-chord
			// x at half of doubleLETipHeight, and Line4 returns to the baseline.
			WingSide.Line1Ey=(int) (WingSide.Line1Sy-doubleTipHeight*CanvasScale);
			WingSide.Line2Ex=(int) (WingSide.Line1Ex-doubleWingTipChord*CanvasScale);
			WingSide.Line2Ey=WingSide.Line1Ey;
			WingSide.Line3Ex=(int)(WingSide.Line1Sx-doubleWingRootChord*CanvasScale);
			WingSide.Line3Ey=(int)(WingSide.Line1Sy-0.5*doubleLETipHeight*CanvasScale);
			WingSide.Line4Ex=WingSide.Line3Ex;
			WingSide.Line4Ey=WingSide.Line1Sy;
			int WingSidePanel1Sx=WingSide.Line1Sx;
			// The side-view kinks sit at each panel's accumulated rise above the baseline and
			// reach left by the same chords used for the plan kinks.
			int WingSidePanel1Sy=(int)(WingSide.Line1Sy-CanvasScale*doublePanel1Length*Math.sin(Math.toRadians(doublePanel1Angle)));
			int WingSidePanel1Ex=(int)(WingSidePanel1Sx-CanvasScale*Calculator.FindChordatPoint(doubleWingTrailingEdge, doubleWingLeadingEdge, doubleWingRootChord, doubleWingTipChord, doublePanel1Length));
			int WingSidePanel1Ey=WingSidePanel1Sy;
			int WingSidePanel2Sx=WingSide.Line1Sx;
			int WingSidePanel2Sy=(int)(WingSidePanel1Sy-CanvasScale*doublePanel2Length*Math.sin(Math.toRadians(doublePanel2Angle)));
			int WingSidePanel2Ex=(int)(WingSidePanel2Sx-CanvasScale*Calculator.FindChordatPoint(doubleWingTrailingEdge, doubleWingLeadingEdge, doubleWingRootChord, doubleWingTipChord, doublePanel1Length+doublePanel2Length));
			int WingSidePanel2Ey=WingSidePanel2Sy;
			

			
			
			
			// The conventional fin outline is built from its own four fields at the tail
			// trailing-edge x, in the same four-segment shape as the wing side view.
			if (MainFrame.ConventionalTailVert.isVisible()){
				
				double doubleVertTrailingEdge;
				double doubleVertLeadingEdge;
				double doubleVertTipChord;
				double doubleVertRootChord;
				
				doubleVertTrailingEdge=Double.parseDouble(MainFrame.VertStabTrailingEdge.getText());
				doubleVertLeadingEdge=Double.parseDouble(MainFrame.VertStabLeadingEdge.getText());
				doubleVertTipChord=Double.parseDouble(MainFrame.VertStabTipChord.getText());
				doubleVertRootChord=Double.parseDouble(MainFrame.VertStabRootChord.getText());

			VertSide.Line1Sx=HorzSurfacePlan.Line1Sx;
			VertSide.Line1Sy=FuseSideStarty;
			VertSide.Line1Ex=VertSide.Line1Sx;
			VertSide.Line1Ey=(int) (VertSide.Line1Sy-doubleVertTrailingEdge*CanvasScale);
			VertSide.Line2Ex=(int) (VertSide.Line1Ex-doubleVertTipChord*CanvasScale);
			VertSide.Line2Ey=VertSide.Line1Ey;
			VertSide.Line3Ex=(int)(VertSide.Line1Sx-doubleVertRootChord*CanvasScale);
			VertSide.Line3Ey=(int)(VertSide.Line1Sy-doubleVertLeadingEdge*CanvasScale);
			VertSide.Line4Ex=VertSide.Line3Ex;
			VertSide.Line4Ey=VertSide.Line1Sy;

			}
			else {
				double doubleTailAngle;
				double doubleTailLength;
				double VTailApparenttrailingedgeVert;
				double VTailApparentleadingedgeVert;

				doubleTailAngle = Double.parseDouble(MainFrame.VTailAngle.getText());
				doubleTailLength = Double.parseDouble(MainFrame.VTailTrailingEdge.getText());
				// The side view shows each V-tail half's height, so both edge lengths are scaled
				// by the cosine of half the included angle, while the chords are used as entered.
				VTailApparenttrailingedgeVert =Math.cos(Math.toRadians(doubleTailAngle/2))* doubleTailLength;
				VTailApparentleadingedgeVert =Math.cos(Math.toRadians(doubleTailAngle/2))* Double.parseDouble(MainFrame.VTailLeadingEdge.getText());

				VertSide.Line1Sx=HorzSurfacePlan.Line1Sx;
				VertSide.Line1Sy=FuseSideStarty;
				VertSide.Line1Ex=VertSide.Line1Sx;
				VertSide.Line1Ey=(int) (VertSide.Line1Sy-VTailApparenttrailingedgeVert*CanvasScale);
				VertSide.Line2Ex=(int) (VertSide.Line1Ex-Double.parseDouble(MainFrame.VTailTipChord.getText())*CanvasScale);
				VertSide.Line2Ey=VertSide.Line1Ey;
				VertSide.Line3Ex=(int)(VertSide.Line1Sx-Double.parseDouble(MainFrame.VTailRootChord.getText())*CanvasScale);
				VertSide.Line3Ey=(int)(VertSide.Line1Sy-VTailApparentleadingedgeVert*CanvasScale);
				VertSide.Line4Ex=VertSide.Line3Ex;
				VertSide.Line4Ey=VertSide.Line1Sy;
				
			}


			// Horizontal tail

			int HorzFrontLine1Sx;
			int HorzFrontLine1Sy;
			int HorzFrontLine1Ex;
			int HorzFrontLine1Ey;

			// swap data depending on whether we are doing a conventional tail or a V tail

			// Conventional tail 
			if (MainFrame.ConventionalTailVert.isVisible()){

				// In the conventional front view both fin lines are the same line of fin-height
				// length from the root point, since height runs along x here. The stabilizer is a
				// line of its full span centred on that point.
				TailFrontLine1Ex=(int) (WingFrontView.Line1Sx+CanvasScale*Double.parseDouble(MainFrame.VertStabTrailingEdge.getText()));
				TailFrontLine1Ey=WingFrontView.Line1Sy;
				TailFrontLine2Ex=(int) (WingFrontView.Line1Sx+CanvasScale*Double.parseDouble(MainFrame.VertStabTrailingEdge.getText()));
				TailFrontLine2Ey=WingFrontView.Line1Sy;
				HorzFrontLine1Sx=WingFrontView.Line1Sx;
				HorzFrontLine1Sy=(int) (WingFrontView.Line1Sy-CanvasScale*0.5*doubleHorzStabTrailingEdge);
				HorzFrontLine1Ex=WingFrontView.Line1Sx;
				HorzFrontLine1Ey=(int) (HorzFrontLine1Sy+CanvasScale*doubleHorzStabTrailingEdge);
			}
			else{
				// Vee tail
				double doubleTailAngle;
				double doubleTailLength;
				double VTailApparenttrailingedgeVert;

				doubleTailAngle = Double.parseDouble(MainFrame.VTailAngle.getText());
				doubleTailLength = Double.parseDouble(MainFrame.VTailTrailingEdge.getText());
				VTailApparenttrailingedgeVert =Math.cos(Math.toRadians(doubleTailAngle/2))* doubleTailLength;

				// In the V-tail front view the halves fan out to ±length·sin(half angle) across
				// the span, at height length·cos(half angle). For example, 90° and 10 give ±7.07
				// at a height of 7.07. HorzFrontLine repeats the first half's line.
				TailFrontLine1Ex=(int) (WingFrontView.Line1Sx+CanvasScale*VTailApparenttrailingedgeVert);
				TailFrontLine1Ey=(int) (WingFrontView.Line1Sy+CanvasScale*(doubleTailLength * Math.sin(Math.toRadians(doubleTailAngle/2))));
				TailFrontLine2Ex=(int) (WingFrontView.Line1Sx+CanvasScale*VTailApparenttrailingedgeVert);
				TailFrontLine2Ey=(int) (WingFrontView.Line1Sy-CanvasScale*(doubleTailLength * Math.sin(Math.toRadians(doubleTailAngle/2))));
				HorzFrontLine1Sx=WingFrontView.Line1Sx;
				HorzFrontLine1Sy=WingFrontView.Line1Sy;
				HorzFrontLine1Ex=(int) (WingFrontView.Line1Sx+CanvasScale*VTailApparenttrailingedgeVert);
				HorzFrontLine1Ey=(int) (WingFrontView.Line1Sy+CanvasScale*(doubleTailLength * Math.sin(Math.toRadians(doubleTailAngle/2))));


			}



			// Echo the main wing surfaces on the screen
			// Start at the TE and work up the plan view

			g.drawLine(WingSurfacePlan.Line1Sx,WingSurfacePlan.Line1Sy, WingSurfacePlan.Line1Ex, WingSurfacePlan.Line1Ey);
			g.drawLine(WingSurfacePlan.Line1Ex,WingSurfacePlan.Line1Ey, WingSurfacePlan.Line2Ex, WingSurfacePlan.Line2Ey);
			g.drawLine(WingSurfacePlan.Line2Ex,WingSurfacePlan.Line2Ey, WingSurfacePlan.Line3Ex, WingSurfacePlan.Line3Ey);
			g.drawLine(WingSurfacePlan.Line3Ex,WingSurfacePlan.Line3Ey, WingSurfacePlan.Line4Ex, WingSurfacePlan.Line4Ey);
			g.drawLine(WingSurfacePlan.Line4Ex,WingSurfacePlan.Line4Ey, WingSurfacePlan.Line5Ex, WingSurfacePlan.Line5Ey);
			g.drawLine(WingSurfacePlan.Line5Ex,WingSurfacePlan.Line5Ey, WingSurfacePlan.Line6Ex, WingSurfacePlan.Line6Ey);
			g.drawLine(WingSurfacePlan.Line6Ex,WingSurfacePlan.Line6Ey, WingSurfacePlan.Line7Ex, WingSurfacePlan.Line7Ey);

			// A panel-1 kink exists only where another panel follows, so it is drawn only when
			// panel 2 has positive length.
			if (Double.parseDouble(MainFrame.Panel2Length.getText()) >0){
				g.drawLine(WingSurfacePlanPanel1Line1Sx,WingSurfacePlanPanel1Line1Sy, WingSurfacePlanPanel1Line1Ex, WingSurfacePlanPanel1Line1Ey);
				g.drawLine(WingSurfacePlanPanel1Line2Sx,WingSurfacePlanPanel1Line2Sy, WingSurfacePlanPanel1Line2Ex, WingSurfacePlanPanel1Line2Ey);
			}

			// Likewise, the panel-2 kink is drawn only when panel 3 has positive length.
			if (Double.parseDouble(MainFrame.Panel3Length.getText()) >0){
				g.drawLine(WingSurfacePlanPanel2Line1Sx,WingSurfacePlanPanel2Line1Sy, WingSurfacePlanPanel2Line1Ex, WingSurfacePlanPanel2Line1Ey);
				g.drawLine(WingSurfacePlanPanel2Line2Sx,WingSurfacePlanPanel2Line2Sy, WingSurfacePlanPanel2Line2Ex, WingSurfacePlanPanel2Line2Ey);
			}
			// Fuselage
			g.drawLine(FuseStartx,WingSurfacePlan.Line1Sy,FuseEndx,WingSurfacePlan.Line1Sy);

			//	Horizontal plan view

			g.drawLine(HorzSurfacePlan.Line1Sx,HorzSurfacePlan.Line1Sy, HorzSurfacePlan.Line1Ex, HorzSurfacePlan.Line1Ey);
			g.drawLine(HorzSurfacePlan.Line1Ex,HorzSurfacePlan.Line1Ey, HorzSurfacePlan.Line2Ex, HorzSurfacePlan.Line2Ey);
			g.drawLine(HorzSurfacePlan.Line2Ex,HorzSurfacePlan.Line2Ey, HorzSurfacePlan.Line3Ex, HorzSurfacePlan.Line3Ey);
			g.drawLine(HorzSurfacePlan.Line3Ex,HorzSurfacePlan.Line3Ey, HorzSurfacePlan.Line4Ex, HorzSurfacePlan.Line4Ey);
			g.drawLine(HorzSurfacePlan.Line4Ex,HorzSurfacePlan.Line4Ey, HorzSurfacePlan.Line5Ex, HorzSurfacePlan.Line5Ey);
			g.drawLine(HorzSurfacePlan.Line5Ex,HorzSurfacePlan.Line5Ey, HorzSurfacePlan.Line6Ex, HorzSurfacePlan.Line6Ey);
			g.drawLine(HorzSurfacePlan.Line6Ex,HorzSurfacePlan.Line6Ey, HorzSurfacePlan.Line7Ex, HorzSurfacePlan.Line7Ey);

			//Front View of the main wing surfaces 

			g.drawLine(WingFrontView.Line1Sx,WingFrontView.Line1Sy, WingFrontView.Line1Ex, WingFrontView.Line1Ey);
			g.drawLine(WingFrontView.Line1Ex,WingFrontView.Line1Ey, WingFrontView.Line2Ex, WingFrontView.Line2Ey);
			g.drawLine(WingFrontView.Line2Ex,WingFrontView.Line2Ey, WingFrontView.Line3Ex, WingFrontView.Line3Ey);
			g.drawLine(WingFrontView.Line4Sx,WingFrontView.Line4Sy, WingFrontView.Line4Ex, WingFrontView.Line4Ey);
			g.drawLine(WingFrontView.Line4Ex,WingFrontView.Line4Ey, WingFrontView.Line5Ex, WingFrontView.Line5Ey);
			g.drawLine(WingFrontView.Line5Ex,WingFrontView.Line5Ey, WingFrontView.Line6Ex, WingFrontView.Line6Ey);

			// Both tail lines start at the front view's root point; for a conventional tail they
			// coincide.
			g.drawLine(WingFrontView.Line1Sx,WingFrontView.Line1Sy, TailFrontLine1Ex,TailFrontLine1Ey);
			g.drawLine(WingFrontView.Line1Sx,WingFrontView.Line1Sy, TailFrontLine2Ex,TailFrontLine2Ey);
			g.drawLine(HorzFrontLine1Sx,HorzFrontLine1Sy, HorzFrontLine1Ex,HorzFrontLine1Ey);

			// Side Plan View

			g.drawLine(FuseStartx,FuseSideStarty,FuseEndx,FuseSideStarty);
			// The baseline drawn just above spans the same x range as the plan-view fuselage.
			g.drawLine(WingSide.Line1Sx,WingSide.Line1Sy,WingSide.Line1Ex,WingSide.Line1Ey);
			g.drawLine(WingSide.Line1Ex,WingSide.Line1Ey,WingSide.Line2Ex,WingSide.Line2Ey);
			g.drawLine(WingSide.Line2Ex,WingSide.Line2Ey,WingSide.Line3Ex,WingSide.Line3Ey);
			g.drawLine(WingSide.Line3Ex,WingSide.Line3Ey,WingSide.Line4Ex,WingSide.Line4Ey);
			g.drawLine(WingSidePanel1Sx,WingSidePanel1Sy,WingSidePanel1Ex,WingSidePanel1Ey);
			// The panel-2 kink follows the plan view's rule and is drawn only when panel 3 has
			// length.
			if (doublePanel3Length >0){g.drawLine(WingSidePanel2Sx,WingSidePanel2Sy,WingSidePanel2Ex,WingSidePanel2Ey);}
			// VertSide was filled by whichever tail branch ran, so these four segments draw either
			// the fin or the V tail's side outline.
			g.drawLine(VertSide.Line1Sx,VertSide.Line1Sy,VertSide.Line1Ex,VertSide.Line1Ey);
			g.drawLine(VertSide.Line1Ex,VertSide.Line1Ey,VertSide.Line2Ex,VertSide.Line2Ey);
			g.drawLine(VertSide.Line2Ex,VertSide.Line2Ey,VertSide.Line3Ex,VertSide.Line3Ey);
			g.drawLine(VertSide.Line3Ex,VertSide.Line3Ey,VertSide.Line4Ex,VertSide.Line4Ey);




		}

	}

	/** True when each field holds some text. */
	private static boolean filled(JTextField... fields) {
		// Trimming makes whitespace-only text count as empty, and a call with no fields returns
		// true.
		for (JTextField field : fields) {
			if (field.getText().trim().length() == 0) return false;
		}
		return true;
	}

	public static void main(String[] args) {



		// The canvas is shown on its own here, but paint still reads MainFrame's static fields and
		// scales to MainFrame.myCanvas1's size, not this frame's.
		MyCanvas canvas = new MyCanvas();


		JFrame frame = new JFrame();
		frame.setSize(400,400);
		// Closing this window ends the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


		frame.getContentPane().add(canvas);
		frame.setVisible(true);
	}
}
