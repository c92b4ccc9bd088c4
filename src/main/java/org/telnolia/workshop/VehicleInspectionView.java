/*
 * The five views of the vehicle inspection sketch, in the order the work-order PDF lays them out
 * (front and rear take one column, the others two). Each view names its key in the inspection
 * JSON ("views"), its printed label and the vehicle outline drawn under the strokes, on the same
 * 640×360 canvas with a top-left origin. The right side is the left outline mirrored.
 */
package org.telnolia.workshop;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

enum VehicleInspectionView {
	FRONT("front", "Frontal", false),
	REAR("rear", "Trasera", false),
	LEFT("left", "Lateral izquierdo", false),
	RIGHT("right", "Lateral derecho", true),
	TOP("top", "Superior", false);

	private final String key;
	private final String label;
	private final boolean mirrored;

	VehicleInspectionView(final String key, final String label, final boolean mirrored) {
		this.key = key;
		this.label = label;
		this.mirrored = mirrored;
	}

	String key() {
		return key;
	}

	String label() {
		return label;
	}

	boolean mirrored() {
		return mirrored;
	}

	/** Outline of the vehicle for this view, in canvas coordinates. */
	Shape outline() {
		final Path2D.Float path = new Path2D.Float();
		switch (this) {
			case FRONT:
			case REAR:
				// Body, glass, bumper and the two wheels seen end-on.
				path.append(new RoundRectangle2D.Float(150, 150, 340, 130, 30, 30), false);
				path.moveTo(200, 150);
				path.lineTo(240, 70);
				path.lineTo(400, 70);
				path.lineTo(440, 150);
				path.append(new RoundRectangle2D.Float(170, 250, 300, 24, 10, 10), false);
				path.append(new RoundRectangle2D.Float(165, 280, 50, 40, 8, 8), false);
				path.append(new RoundRectangle2D.Float(425, 280, 50, 40, 8, 8), false);
				if (this == FRONT) {
					path.append(new Ellipse2D.Float(175, 175, 55, 35), false);
					path.append(new Ellipse2D.Float(410, 175, 55, 35), false);
				} else {
					path.append(new RoundRectangle2D.Float(170, 175, 60, 30, 6, 6), false);
					path.append(new RoundRectangle2D.Float(410, 175, 60, 30, 6, 6), false);
				}
				break;
			case LEFT:
			case RIGHT:
				// Side profile facing left: hood, cabin, boot and two wheels.
				path.moveTo(60, 250);
				path.lineTo(70, 190);
				path.lineTo(190, 170);
				path.lineTo(250, 100);
				path.lineTo(430, 100);
				path.lineTo(500, 170);
				path.lineTo(580, 185);
				path.lineTo(585, 250);
				path.closePath();
				path.moveTo(260, 170);
				path.lineTo(290, 115);
				path.lineTo(420, 115);
				path.lineTo(470, 170);
				path.closePath();
				path.append(new Ellipse2D.Float(110, 210, 90, 90), false);
				path.append(new Ellipse2D.Float(440, 210, 90, 90), false);
				break;
			default:
				// Seen from above: body, windscreen, roof and rear window.
				path.append(new RoundRectangle2D.Float(60, 90, 520, 180, 80, 80), false);
				path.append(new RoundRectangle2D.Float(220, 110, 200, 140, 30, 30), false);
				path.moveTo(170, 105);
				path.lineTo(220, 125);
				path.lineTo(220, 235);
				path.lineTo(170, 255);
				path.moveTo(470, 110);
				path.lineTo(420, 125);
				path.lineTo(420, 235);
				path.lineTo(470, 250);
				break;
		}
		return path;
	}
}
