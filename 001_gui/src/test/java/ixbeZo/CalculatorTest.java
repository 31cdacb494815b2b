package ixbeZo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatorTest {

	@Test
	public void areaAndAspectRatioOfAHalfPanel() {
		assertEquals(24, Calculator.AreaCalculator(10, 4, 3, 1), 1e-9);
		// untapered: a plain rectangle
		assertEquals(30, Calculator.AreaCalculator(10, 10, 3, 3), 1e-9);
		assertEquals(100.0 / 24, Calculator.AspectRatioCalculator(10, 24), 1e-9);
	}

	@Test
	public void macLiesAtTheAreaWeightedCentreOfTheHalfPanel() {
		// rectangle 3 by 2 at 1.5, tip strip 1 by 3 at 0.5, triangle 2 by 3 / 2 at 5/3: 15.5 / 12
		assertEquals(15.5 / 12, Calculator.MACLocnFinderY(10, 4, 3, 1), 1e-9);
	}

	@Test
	public void chordIsRootChordInsideTheStraightPartAndTapersToTheTip() {
		assertEquals(3, Calculator.FindChordatPoint(10, 4, 3, 1, 2), 1e-9);
		assertEquals(3, Calculator.FindChordatPoint(10, 4, 3, 1, 0), 1e-9);
		assertEquals(1, Calculator.FindChordatPoint(10, 4, 3, 1, 5), 1e-9);
		assertEquals(2, Calculator.FindChordatPoint(10, 4, 3, 1, 3.5), 1e-9);
	}

	@Test
	public void edaWeightsEachPanelAngleByItsMoment() {
		// a single panel carries all the moment
		assertEquals(6, Calculator.EDA(10, 4, 3, 1, 5, 0, 0, 6, 9, 12), 1e-9);
		// two rectangular panels 0..1 and 1..2 of chord 1: moments 0.5 and 1.5, so 1:3
		assertEquals(7, Calculator.EDA(4, 4, 1, 1, 1, 1, 0, 4, 8, 0), 1e-9);
	}

	@Test
	public void spiralStabilityFactor() {
		assertEquals(17, Calculator.SSF(10, 5, 20), 1e-9);
	}
}
